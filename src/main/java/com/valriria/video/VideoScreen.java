/*
 * Plays one video in a WebView. onCreate reads the TITLE and URL extras that VideoAdapter puts in
 * the intent, shows the title in the action bar, and loads a small HTML page whose video element
 * points at that URL. ClientBrowser shows the loading overlay while the page loads and hides it
 * when loading finishes. The WebView is destroyed both on back and in onDestroy.
 */
package com.valriria.video;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class VideoScreen extends AppCompatActivity {

    WebView webView;
    RelativeLayout loading;
    String html = null, videoTitle, videoUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoscreen);

        webView = findViewById(R.id.webview);
        loading = findViewById(R.id.videoLoad);

        videoTitle = getIntent().getStringExtra("TITLE");
        videoUrl = getIntent().getStringExtra("URL");
        // Requires a theme that provides an action bar; otherwise getSupportActionBar returns null
        // and this line throws.
        getSupportActionBar().setTitle(videoTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The URL is escaped so it cannot break out of the src attribute
        html = "<html><body style='background-color:black;margin:0px;'><video width='100%' autobuffer controls controlsList='nodownload'>"+
                "<source src=\""+TextUtils.htmlEncode(String.valueOf(videoUrl))+"\" type=\"video/mp4\" />"+
                "</video></body></html>";

        webView.setWebViewClient(new ClientBrowser());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes drag events, so the page cannot be scrolled or dragged,
                // while taps (down and up) still reach the video controls.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

        }

        // Returns true for every item, so any menu selection counts as handled, not only the home
        // button.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Destroying the WebView stops playback at once on the back path, including the home
        // button, which routes here; onDestroy releases it on every other path.
        webView.destroy();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, while the activity still owns the view.
        webView.destroy();
        super.onDestroy();
    }

    private class ClientBrowser extends WebViewClient {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.e("DEBUG", "onPageStarted: "+url );
            loading.setVisibility(View.VISIBLE);

        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.e("DEBUG", "onPageFinished: "+url );
            loading.setVisibility(View.GONE);

        }
    }

}
