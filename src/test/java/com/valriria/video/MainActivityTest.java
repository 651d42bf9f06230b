/*
 * Drives MainActivity against the local API replacement that AppTest starts, letting the main
 * looper deliver its answers and checking the drawer, feed, search, dialogs and toasts. Feed
 * counts follow from the replacement's four-post pages and the six posts counted in the
 * switched-off test: the home feed is four posts, an ad row, two posts and a second ad row, eight
 * rows in all. Tests that cut the network point http.proxyPort at port 1, and AppTest's setup sets
 * the real port again before the next test. The search helper at the end expands the toolbar's
 * search action and submits a query.
 */
package com.valriria.video;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsLoadingThenFillsTheDrawerFromCategories() throws Exception {
        // start() holds the server's lock through setup, and handle() takes the same lock, so no
        // answer has arrived yet and the loading overlay must still be up.
        start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fLoad).getVisibility());

        Menu menu = activity.navigationView.getMenu();
        // The drawer gains one item per category group; waiting for both lets the sub-menu checks
        // run on a complete menu.
        waitFor(() -> menu.size() == 2);
        assertEquals("Mood", menu.getItem(0).getTitle().toString());
        assertEquals("    Love Songs", menu.getItem(0).getSubMenu().getItem(2).getTitle().toString());
        assertEquals("    New Year", menu.getItem(1).getSubMenu().getItem(1).getTitle().toString());
        // Checked after categories fill the menu; before that the fab still answers clicks, as the
        // last test shows.
        assertEquals(View.GONE, activity.fab.getVisibility());
        waitFor(() -> activity.fLoad.getVisibility() == View.GONE);
    }

    @Test
    public void homeFeedListsThePostsThenAnAdRow() throws Exception {
        launch();
        // Index 3 is the fourth post, the last of page one, so the ad row follows at index 4.
        assertEquals("Love Quote", activity.models.get(3).getTitle());
        assertEquals("ADS", activity.models.get(4).getAds());
        View row = row(0);
        assertEquals("Sunset Dance", ((TextView) row.findViewById(R.id.title_video)).getText().toString());
        // Row 0 is a video post, so its placeholder shows; the image post's row hides it, as the
        // sub-category test shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.placehoder).getVisibility());
        ImageView thumbnail = row.findViewById(R.id.thumnails);
        // The thumbnail is set only once its download is delivered, so it is awaited rather than
        // asserted.
        waitFor(() -> thumbnail.getDrawable() != null);

        // A holder that showed the picture (type 2), rebound to a video, offers play again.
        RecyclerView.ViewHolder holder = activity.adapter.createViewHolder(activity.rv_video, 0);
        activity.adapter.bindViewHolder(holder, 3);
        activity.adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.placehoder).getVisibility());
        assertTrue(holder.itemView.isClickable());
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPageOnce() throws Exception {
        launch();
        // Page two adds the last two posts at 5 and 6 and its own ad row at 7.
        assertEquals("Birthday Wishes", activity.models.get(5).getTitle());
        assertEquals("ADS", activity.models.get(7).getAds());

        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens there: the next page fails
        // This scroll reaches the load-more point and asks for page 3, whose request fails;
        // meanwhile a null entry sits at index 8.
        activity.rv_video.scrollBy(0, 1000);
        assertNull(activity.models.get(8));
        // Lets the failing request run off the main thread, then delivers its error on the main
        // looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        System.setProperty("http.proxyPort", port);
        // With the real port back, a small scroll asks again; page 3 starts at post (3-1)*4 = 8,
        // past six posts, so the answer is empty, its next link points at page 3 itself, and the
        // app toasts the end.
        activity.rv_video.scrollBy(0, -50);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> ShadowToast.showedToast("Reached The End"));

        // A further scroll must neither ask again nor add rows: one toast in total, and eight rows
        // means the null entry was removed.
        activity.rv_video.scrollBy(0, -50);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(8, activity.models.size());
    }

    @Test
    public void pickingASubCategoryLoadsItsFeedAndClosesTheDrawer() throws Exception {
        launch();
        // Opened without animation, so that picking an item has an open drawer to close.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        // Picks the item with id 2, a sub-category whose feed holds a single image post.
        activity.navigationView.getMenu().performIdentifierAction(2, 0);
        waitFor(() -> ShadowToast.showedToast("Reached The End"));
        assertEquals(1, activity.models.size());
        // The only post is the image one, so its row hides the video placeholder.
        assertEquals(View.GONE, row(0).findViewById(R.id.placehoder).getVisibility());
        assertEquals("Love Quote", activity.models.get(0).getTitle());
        // Sixty 16 ms steps give the close animation about one second of looper time.
        for (int frame = 0; frame < 60; frame++) {
            // Robolectric draws no frames: settle the drawer as each frame's draw does.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.drawerLayout.computeScroll();
        }
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void aFeedThatFailsToLoadDropsTheLoadingOverlayAndSaysSo() throws Exception {
        launch();
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        activity.navigationView.getMenu().performIdentifierAction(2, 0);
        // The overlay goes up at once and must be dropped again when the category request fails.
        assertEquals(View.VISIBLE, activity.fLoad.getVisibility());
        waitFor(() -> activity.fLoad.getVisibility() == View.GONE);
        assertEquals("Please Connect to Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchLoadsTheFirstWordsResultsAndCollapsingReloadsTheHomeFeed() throws Exception {
        launch();
        // The replacement keeps titles containing the whole q, so "rainy days" finding "Rainy
        // Night" shows that only the first word is sent.
        MenuItem search = search("rainy days");
        waitFor(() -> activity.models.size() == 1);
        assertEquals("Rainy Night", activity.models.get(0).getTitle());

        search.collapseActionView();
        // At least four, since page one alone holds four posts before any ad row or later page
        // arrives.
        waitFor(() -> activity.models.size() >= 4);
        assertEquals("Sunset Dance", activity.models.get(0).getTitle());
    }

    @Test
    public void anEmptyFeedShowsNoDataFound() throws Exception {
        launch();
        // Makes sure the home feed is laid out before the search replaces it.
        row(1);
        // No title contains "zebra", so page 1 comes back empty with a next link pointing at page
        // 1.
        search("zebra");
        // Only the empty answer runs: a fling may scroll the list before its next layout.
        for (int i = 0; i < 1000 && activity.nodata.getVisibility() != View.VISIBLE; i++) {
            if (shadowOf(getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
        // With no rows, even a long scroll lays out no child.
        activity.rv_video.scrollBy(0, 1000);
        assertEquals(0, activity.rv_video.getChildCount());
        assertEquals(View.VISIBLE, activity.nodata.getVisibility());
    }

    @Test
    public void webSearchOpensAChooserForTheWebUrl() throws Exception {
        // Switches the search mode in config.json before launch reads it.
        config("\"type\": \"app\"", "\"type\": \"web\"");
        launch();
        search("cats");
        assertEquals("http://search.example/?q=cats", chosen().getDataString());
    }

    @Test
    public void headerIconShowsTheVersion() throws Exception {
        launch();
        // Clicking the drawer header's icon opens an about dialog.
        activity.headerIcon.performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Valriria Video", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }

    @Test
    public void facebookActionOpensTheFacebookPage() throws Exception {
        launch();
        // The item with id 10 is present here and absent once every config switch is false, as the
        // switched-off test shows.
        assertEquals("Facebook", activity.toolbar.getMenu().findItem(10).getTitle().toString());
        activity.toolbar.getMenu().performIdentifierAction(10, 0);
        assertEquals("http://social.example/valriria.video", chosen().getDataString());
    }

    @Test
    public void customAdCardShowsItsTextAndOpensItsPage() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_custom).getVisibility());
        assertEquals("Make your own status video", ((TextView) activity.findViewById(R.id.custom_ad_title)).getText().toString());
        activity.findViewById(R.id.card_custom).performClick();
        assertEquals("http://shop.example/", chosen().getDataString());
    }

    @Test
    public void configSwitchedOffHidesFacebookTheCardAndEveryAd() throws Exception {
        // String.replace swaps every "true" in config.json, so all its switches turn off at once.
        config("true", "false");
        // Granted up front so the download tap below gets past the permission request to whatever
        // else it triggers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertNull(activity.toolbar.getMenu().findItem(10));
        assertEquals(View.GONE, activity.findViewById(R.id.card_custom).getVisibility());
        // Six rows: the six posts with no ad rows between them.
        assertEquals(6, activity.models.size());
        row(0).findViewById(R.id.download_video).performClick();
        row(0).findViewById(R.id.wa_video).performClick();
        row(0).performClick();
        // logged matches by prefix, so this rules out any interstitial load or show from the three
        // taps.
        assertFalse(VideoAdapterTest.logged("InterstitialAd"));
    }

    @Test
    public void offlineDialogRetriesAndCancelFinishes() throws Exception {
        // With the server stopped, every request to the proxy port is refused, which the app
        // reports as offline.
        server.stop();
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Connect to Internet", shadowOf(offline).getTitle().toString());
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry fails again and must show a fresh dialog, a different object from the first.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offline);

        // Cancel on the second dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A new instance on a free port, so that stopServer after the test has a running server to
        // stop.
        server.start(0);
    }

    @Test
    public void backAsksForARatingAndLaterFinishes() throws Exception {
        start();
        // Back right after start, with no feed awaited, brings up the rating dialog.
        activity.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Valriria Video", shadowOf(rate).getTitle().toString());
        // The neutral button is the later choice: it finishes the activity.
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateNowOpensTheMarketAndTheNextBackLeaves() throws Exception {
        start();
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The market URI names the app's own package.
        assertEquals("market://details?id=com.valriria.video", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        // Clearing the last dialog lets assertNull prove that the second back shows none.
        ShadowAlertDialog.reset();
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void beforeCategoriesLoadFabToastsTheUploadHintAndSearchRuns() {
        // start() does not wait, so categories have not arrived; the test passes as long as the
        // fab click and the search then collapse throw nothing.
        start();
        activity.fab.performClick();
        assertEquals("user will upload from this Button", ShadowToast.getTextOfLatestToast());
        search("rainy").collapseActionView();
    }

    /** Types the query into the toolbar's search action and submits it. */
    MenuItem search(String query) {
        // setQuery with submit true fires the query-submit listener, as pressing enter would.
        MenuItem search = activity.toolbar.getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, true);
        return search;
    }
}
