/*
 * Drives a video feed screen. On start it fetches a remote config-and-category document, fills the
 * navigation drawer with category entries, and then loads the default post feed into the list.
 * Feed pages come from two places: postLoaded replaces the list and installs a fresh adapter, and
 * moreVideoLoaded appends the next page when the adapter asks for more. The two share models,
 * nexturl and preurl: each page's "next" entry sets nexturl, and preurl remembers the last page
 * requested so the same page is not fetched twice. Drawer selections, search submits and search
 * collapse all restart the feed through postLoaded.
 */
package com.valriria.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    AdView adView;
    /**
     * Filled from the config's adconfig block and shared as statics; here adFlag decides whether
     * an ad placeholder row follows a loaded page.
     */
    public static boolean adFlag = false;
    public static boolean adShare = false;
    public static boolean adDownload = false;
    public static boolean adPlay = false;
    /**
     * Set from the config's social entry; true adds the Facebook action item to the options menu.
     */
    public static boolean isfb = false;
    /**
     * Version text and number from the config, shown together in the header icon's dialog.
     */
    private String message;
    private String version_number;
    FloatingActionButton fab;
    RelativeLayout fLoad;
    /**
     * Scratch map for the drawer entry being built; each one is appended to hashMaps.
     */
    HashMap<String, String> hashMap;
    Toolbar toolbar;
    ImageView headerIcon;
    RelativeLayout nodata;
    ArrayList<VideoModel> models = new ArrayList<>();
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * One entry per drawer sub-item, in the order the items were added, holding TITLE, SUB and
     * URL; the list index equals that item's menu id.
     */
    ArrayList<HashMap<String, String>> hashMaps;
    /**
     * Search mode from the config: "web" opens search_url in a browser, and any other value loads
     * results into the feed.
     */
    private String serch_type;
    private String search_url;
    /**
     * Options menu saved in onCreateOptionsMenu so the config handler can add the Facebook item to
     * it.
     */
    private Menu main_menu;
    private String fbUrl;
    private CardView custom_card_name;
    private TextView custom_name;


    RecyclerView rv_video;
    /**
     * Next menu id for a drawer sub-item; it grows in step with hashMaps so ids match list
     * positions.
     */
    int subitem = 0;
    VideoAdapter adapter;
    /**
     * Count of videos parsed by postLoaded, passed to each new adapter; reset before a fresh feed
     * from the drawer or search.
     */
    private int apiCount = 0;
    /**
     * URL of the last page moreVideoLoaded requested; compared with nexturl so one page is not
     * requested twice, and cleared on error or when a new feed is chosen.
     */
    private String preurl = "";
    private String categoryUrl = "http://api-v1.videostatus.example/v6/category.php";
    private String postUrl = "http://api-v1.videostatus.example/v6/post.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        custom_card_name = findViewById(R.id.card_custom);
        custom_name = findViewById(R.id.custom_ad_title);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner ad request is sent as soon as the view is bound.
        adView.loadAd(adRequest);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this, "user will upload from this Button", Toast.LENGTH_LONG).show();
            }
        });

        fLoad = findViewById(R.id.fLoad);
        nodata = findViewById(R.id.no_data_found);
        drawerLayout = findViewById(R.id.drawerlayout);
        navigationView = findViewById(R.id.navbar);
        navigationView.setNavigationItemSelectedListener(this);
        // The toggle links the toolbar's home button to the drawer; syncState shows the indicator
        // that matches the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        toggle.syncState();
        drawerLayout.addDrawerListener(toggle);

        View headerView = navigationView.getHeaderView(0);
        headerIcon = headerView.findViewById(R.id.header_icon);


        headerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Built from message and version_number as they stand when the icon is tapped, so
                // it shows the config values only after categoriesLoaded has parsed them.
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(message + " " + version_number)
                        .setPositiveButton("Ok", null)
                        .create();
                // The dialog's buttons are available once it is shown, so the positive button is
                // recolored in the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setTextColor(Color.parseColor("#1bbd36"));
                    }
                });
                dialog.show();

            }
        });


        // Started before the list view is set up; Volley delivers the response later on the main
        // thread, by which time rv_video is bound.
        categoriesLoaded();

        rv_video = findViewById(R.id.recyclerview);
        rv_video.setLayoutManager(new LinearLayoutManager(this));
        rv_video.setNestedScrollingEnabled(false);
        rv_video.setHasFixedSize(true);


    }

    /**
     * Requests the category document and shows the loading view until it is parsed. On success it
     * starts the default feed at once, then reads the config block and builds one drawer submenu
     * per category, with one item per subcategory. On failure it shows a non-cancelable dialog:
     * the positive button retries this method and the negative button closes the activity.
     */
    private void categoriesLoaded() {

        final Menu menu = navigationView.getMenu();
        fLoad.setVisibility(View.VISIBLE);
        hashMaps = new ArrayList<>();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, categoryUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The feed request is queued before parsing, so it is sent even if the config
                // parse below fails.
                postLoaded(postUrl);
                fab.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    JSONObject config = jsonObject.getJSONObject("config");
                    Iterator<String> configKeys = config.keys();
                    while (configKeys.hasNext()) {
                        String key = configKeys.next();
                        // Keys not listed here are ignored; each case reads only its own nested
                        // object.
                        switch (key) {
                            case "version":
                                JSONObject version = config.getJSONObject(key);
                                message = version.getString("text");
                                version_number = version.getString("number");
                                break;
                            case "social":
                                JSONObject fb = config.getJSONObject(key).getJSONObject("fb");
                                fbUrl = fb.getString("url");
                                isfb = fb.getBoolean("visibility");
                                if (isfb) {
                                    // Id 10 is the id onOptionsItemSelected checks before opening
                                    // fbUrl.
                                    main_menu.add(10, 10, 10, "Facebook").setIcon(R.drawable.ic_fb).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                }
                                break;
                            case "search":
                                JSONObject search = config.getJSONObject(key);
                                serch_type = search.getString("type");
                                search_url = search.getString("web_url");
                                break;
                            case "ad":
                                final JSONObject ad = config.getJSONObject(key);
                                if (ad.getBoolean("visibility")) {
                                    custom_card_name.setVisibility(View.VISIBLE);
                                    custom_name.setText(ad.getString("text"));
                                    // The ad object is captured as final, so the click reads its
                                    // web_url when the card is tapped.
                                    custom_card_name.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Util.openURL(MainActivity.this, ad.getString("web_url"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    custom_card_name.setVisibility(View.GONE);

                                }
                                break;
                            case "adconfig":
                                JSONObject adconfig = config.getJSONObject(key);
                                adFlag = adconfig.getBoolean("feed_ad");
                                adDownload = adconfig.getBoolean("download_ad");
                                adShare = adconfig.getBoolean("share_ad");
                                adPlay = adconfig.getBoolean("play_ad");
                                break;
                        }
                        // Runs after every config key, so an adapter that already shows rows
                        // redraws with the new ad flags.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    JSONObject category = jsonObject.getJSONObject("category");
                    Iterator<String> categoryKeys = category.keys();
                    while (categoryKeys.hasNext()) {
                        String key = categoryKeys.next();
                        SubMenu subMenu = menu.addSubMenu(key);
                        JSONObject categoryData = category.getJSONObject(key);
                        Iterator<String> subCategoryKeys = categoryData.keys();
                        while (subCategoryKeys.hasNext()) {
                            // A new map per subcategory, so each hashMaps entry is a distinct
                            // object.
                            hashMap = new HashMap<>();
                            hashMap.put("TITLE", key);
                            String title = subCategoryKeys.next();
                            JSONObject dataJsonObject = categoryData.getJSONObject(title);
                            // The menu id subitem equals the hashMaps index of the entry added
                            // below: categories A (x, y) and B (z) give ids 0, 1, 2 for positions
                            // 0, 1, 2.
                            subMenu.add(0, subitem, 0, "    " + title);
                            subitem++;
                            hashMap.put("SUB", "    " + title);
                            // Spaces in the URL are percent-encoded, so "a b" becomes "a%20b".
                            hashMap.put("URL", dataJsonObject.getString("url").replaceAll(" ", "%20"));
                            hashMaps.add(hashMap);
                        }
                        MenuItem subMenuItem = menu.getItem(menu.size() - 1);
                        subMenuItem.setTitle(subMenuItem.getTitle());
                    }

                    // Hidden only after a full parse; if a JSONException is thrown, this line is
                    // skipped.
                    fLoad.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                new AlertDialog.Builder(MainActivity.this)
                        .setCancelable(false)
                        .setTitle("Please Connect to Internet")
                        .setMessage("You need to have Mobile data or wifi to access this.")
                        .setPositiveButton("I have started.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                categoriesLoaded();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        });
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Loads a fresh feed page from url, replacing models and building a new adapter. The post
     * object's keys are read in order until one contains "next". Earlier keys become VideoModel
     * rows, and the "next" value becomes nexturl. The adapter's load-more callback then appends
     * further pages through moreVideoLoaded.
     */
    private void postLoaded(String url) {
        fLoad.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so even an empty or unparsable response leaves no rows
                // from the previous feed.
                models.clear();
                fLoad.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject postData = jsonObject.getJSONObject("post");
                    Iterator<String> keys = postData.keys();

                    // A post object with a single entry shows the no-data view and stops; the
                    // cleared list is redrawn through the old adapter if there is one.
                    if (postData.length() == 1) {
                        nodata.setVisibility(View.VISIBLE);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        nodata.setVisibility(View.GONE);
                    }
                    while (keys.hasNext()) {
                        String key = keys.next();

                        // Any key containing "next" ends the page; keys after it are not read.
                        if (!key.contains("next")) {
                            JSONObject rawdata = postData.getJSONObject(key);

                            String title = rawdata.getString("title");
                            String type = rawdata.getString("type");
                            String featuredImg = rawdata.getString("featuredImage");
                            String src = rawdata.getString("src");
                            String share = rawdata.getString("share");
                            String download = rawdata.getString("download");

                            models.add(new VideoModel(key, title, type, featuredImg, src, share, download));
                            apiCount++;
                        } else {
                            if (adFlag) {
                                // The ad placeholder is appended only when ads are on and at least
                                // two videos are in the list.
                                if (models.size() > 1) {
                                    models.add(new VideoModel("ADS"));

                                }
                            }
                            nexturl = postData.getString(key).replaceAll(" ", "%20");
                            break;
                        }
                    }
                    // A new adapter for each feed, given the list and the running video count.
                    adapter = new VideoAdapter(MainActivity.this,rv_video, models, apiCount);
                    rv_video.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // A post object with exactly two entries, such as one video and the next link,
                    // is reported as the end of the feed.
                    if (postData.length() == 2) {
                        Toast.makeText(MainActivity.this, "Reached The End", Toast.LENGTH_SHORT).show();
                    }
                    adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // null entry shows the loading row
                            models.add(null);
                            // The loading row's index is the size minus one: with 10 videos, the
                            // null sits at index 10.
                            adapter.notifyItemInserted(models.size() - 1);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 100 ms the loading row is removed; the size after
                                    // removal equals its old index, so 11 rows become 10 and row
                                    // 10 is reported as removed.
                                    models.remove(models.size() - 1);
                                    adapter.notifyItemRemoved(models.size());
                                    // Skips the request when preurl already contains nexturl, so
                                    // repeated scroll events do not fetch the same page twice.
                                    if (!preurl.contains(nexturl)) {
                                        moreVideoLoaded(nexturl);

                                    }
                                }

                            }, 100);


                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The old rows were cleared in onResponse only, so on a network error the previous
                // list stays and only a toast is shown.
                fLoad.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Fetches the page at url and appends its videos to models, using the same key walk as
     * postLoaded. preurl is set before sending, so the load-more check sees the page as already
     * requested. On a network error preurl is cleared so the same page can be retried. setLoaded
     * is called after a parsed page or a network error, letting the adapter ask for more again.
     */
    public void moreVideoLoaded(String url) {

        preurl = url;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                             @Override
                             public void onResponse(String response) {
                                 try {
                                     JSONObject jsonObject = new JSONObject(response);
                                     JSONObject postData = jsonObject.getJSONObject("post");
                                     Iterator<String> keys = postData.keys();
                                     // A single-entry post object is reported as the end, but its
                                     // entries are still walked below.
                                     if (postData.length() == 1) {
                                         Toast.makeText(MainActivity.this, "Reached The End", Toast.LENGTH_SHORT).show();
                                     }
                                     while (keys.hasNext()) {
                                         String key = keys.next();
                                         if (!key.contains("next")) {
                                             JSONObject rawdata = postData.getJSONObject(key);

                                             String title = rawdata.getString("title");
                                             String type = rawdata.getString("type");
                                             String featuredImg = rawdata.getString("featuredImage");
                                             String src = rawdata.getString("src");
                                             String share = rawdata.getString("share");
                                             String download = rawdata.getString("download");
                                             models.add(new VideoModel(key, title, type, featuredImg, src, share, download));



                                         } else {


                                             if (adFlag) {
                                                 // Here the ad placeholder depends on the page's
                                                 // entry count, not on the list size as in
                                                 // postLoaded.
                                                 if (postData.length() > 1) {

                                                     models.add(new VideoModel("ADS"));
                                                 }
                                             }
                                             // nexturl now points at the following page, which the
                                             // next load-more compares with preurl.
                                             nexturl = postData.getString(key).replaceAll(" ", "%20");
                                             break;
                                         }
                                     }
                                     adapter.notifyDataSetChanged();
                                     adapter.setLoaded();


                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }

                             }
                         },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        preurl = "";
                        adapter.setLoaded();
                    }
                });
        AppController.getInstance().addToRequestQueue(stringRequest);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Resets the count and preurl so the chosen category starts as a new feed; the item's id
        // indexes hashMaps directly.
        apiCount = 0;
        preurl = "";
        postLoaded(hashMaps.get(item.getItemId()).get("URL"));
        drawerLayout.closeDrawers();
        return true;
    }

    String nexturl;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search, menu);
        main_menu = menu;
        MenuItem searchItem = menu.findItem(R.id.search);

        // The SearchView is built in code with the action bar's themed context and set as the
        // search item's collapsible action view.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Search");

        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // In web mode the encoded query is appended to search_url and opened. Otherwise
                // only the first word is searched, so "funny cats" loads results for "funny".
                if ("web".equals(serch_type)) {
                    Util.openURL(MainActivity.this, search_url + Uri.encode(query));
                } else {
                    apiCount = 0;
                    postLoaded(" http://i.videosearch.example/v5/search.php?q=" + Uri.encode(query.split(" ")[0]));
                }


                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search in app mode drops the results and reloads the default feed;
                // returning true lets the collapse go ahead.
                if ("app".equals(serch_type)) {
                    apiCount = 0;
                    models.clear();
                    postLoaded(postUrl);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 10 is the id the config handler gives the Facebook item.
        if (item.getItemId() == 10) {
            Util.openURL(this, fbUrl);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // rate_Dialog returns true while the rate prompt is still due, so back opens the prompt
        // instead of leaving.
        if (!Util.rate_Dialog(this)) {
            super.onBackPressed();
        }
    }

}
