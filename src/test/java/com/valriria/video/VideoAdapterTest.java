/*
 * Exercises the feed rows' actions against the API replacement: playing a post in VideoScreen,
 * downloading through DownloadManager, sharing to WhatsApp and loading ads. Robolectric's shadows
 * record what the app asked of the system, so started intents, download requests, installed
 * packages, toasts and logs are read back from them. The ad classes in use log each call under the
 * tag "Ads", which logged searches by prefix.
 */
package com.valriria.video;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoAdapterTest extends AppTest {

    static final String FILES = "http://api-v1.videostatus.example/v6/files/";

    @Test
    public void tappingARowPlaysItsVideoUntilHomeClosesTheScreen() throws Exception {
        launch();
        row(0).performClick();
        // Robolectric records the intent without starting the activity, so it is replayed into a
        // fresh VideoScreen.
        Intent play = shadowOf(activity).getNextStartedActivity();
        VideoScreen screen = Robolectric.buildActivity(VideoScreen.class, play).setup().get();
        assertEquals("Sunset Dance", screen.getSupportActionBar().getTitle().toString());
        // The screen plays the post's src through an HTML video tag loaded into its WebView.
        assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("<source src=\"" + FILES + "sunset.mp4\""));

        // The up button finishes the screen and destroys its WebView.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen.webView).wasDestroyCalled());
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesCountsAndToastsCompletion() throws Exception {
        ShadowDownloadManager.reset(); // the first download's id is 0 again
        launch();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        row(0).findViewById(R.id.download_video).performClick();
        // Without the storage permission the tap only asks for it and enqueues nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(0).findViewById(R.id.download_video).performClick();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(FILES + "sunset.mp4", request.getUri().toString());
        assertEquals("video/*", request.getMimeType().toString());
        File saved = new File(request.getDestination().getPath());
        // A video post is saved in the public Downloads folder with an .mp4 name.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
        // download.php counts per post id in a map that is fresh for each test, since each test
        // builds a new server, so the first download answers 1.
        waitFor(() -> ShadowLog.getLogsForTag("DEBUG").stream().anyMatch(log -> log.msg.equals("onResponse: Done 1")));

        // Id 0 is the request just enqueued, so its completion toasts success.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(getMainLooper()).idle();
        assertEquals("Download Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImageDownloadsAsJpgAndOnlyItsOwnCompletionToasts() throws Exception {
        ShadowDownloadManager.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // Scrolled first so that row 3, the image post, gets laid out.
        activity.rv_video.scrollToPosition(3);
        row(3).findViewById(R.id.download_video).performClick();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(FILES + "quote.jpg", request.getUri().toString());
        assertEquals("image/*", request.getMimeType().toString());
        assertTrue(request.getDestination().getPath().endsWith(".jpg"));

        // Id 7 was never enqueued, so no success toast appears and the latest toast is still the
        // start one.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(getMainLooper()).idle();
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersThePostsShareTextWhenWhatsAppIsInstalled() throws Exception {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        launch();
        // Installed after launch but before the tap, so the WhatsApp check sees it.
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        row(0).findViewById(R.id.wa_video).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share On", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share field is title, a space and src, as the replacement builds it.
        assertEquals("Sunset Dance " + FILES + "sunset.mp4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithoutWhatsAppShowsASnackbar() throws Exception {
        launch();
        row(0).findViewById(R.id.wa_video).performClick();
        // The snackbar's text view exists only once the snackbar is shown.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.whatsapp_not_installed), snackbar.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adsLoadInTheBannerTheFeedAndOnTaps() throws Exception {
        launch();
        row(0).performClick();
        // The interstitial used here reports loaded as soon as it loads, so one tap both loads and
        // shows it.
        assertTrue(logged("InterstitialAd.loadAd") && logged("InterstitialAd.show"));
        activity.rv_video.scrollToPosition(4);
        assertTrue(row(4) instanceof AdView);
        // Two banner loads are logged by the time row 4 is laid out as an AdView.
        assertEquals(2, ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals("AdView.loadAd")).count());
    }

    static boolean logged(String message) {
        // Prefix match: interstitial log lines add the ad unit id after the call name, so
        // "InterstitialAd.loadAd" matches "InterstitialAd.loadAd " plus the id.
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith(message));
    }
}
