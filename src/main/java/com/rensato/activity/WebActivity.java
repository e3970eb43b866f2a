/*
 * Shows a URL in an embedded WebView with JavaScript and zoom, an optional titled header and a
 * progress bar. create passes the url and title as extras; onCreate reads them, finishing when
 * there are none, and configures the view, while onStart loads the url on every start. Links open
 * inside the same view through WebScreenViewClient. Back steps through the page history, then
 * stops an unfinished load, then closes the screen.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.rensato.impl.LogService;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

public class WebActivity extends BaseActivity {

    /**
     * When null, the header is hidden and no back action is set on it.
     */
    public String title;
    public String url;

    private WebView mWebView;

    private ProgressBar mWebViewProgress;
    /**
     * Last progress reported by the chrome client; 100 means idle, and dispatchKeyEvent uses it to
     * choose between stopping a load and finishing.
     */
    private int mProgress = 0;

    public static void create(Context ctx, String url, String title) {
        Intent intent = new Intent(ctx, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        tryStartActivity(ctx, intent, WebActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        url = extras.getString("url");
        title = extras.getString("title");
        setContentView(R.layout.web);
        track("web_view_url", "url", url);
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WebScreenViewClient());
        mWebView.requestFocus(View.FOCUS_DOWN);
        // On touch down or up the view takes focus if it lacks it; returning false leaves the
        // touch itself to the WebView.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        mWebViewProgress = (ProgressBar) findViewById(R.id.webview_progressbar);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                mWebViewProgress.setProgress(progress);
                // The bar is visible only while progress is below 100.
                mWebViewProgress.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                mProgress = progress;
            }
        });

        ScreenHeader header = (ScreenHeader) findViewById(R.id.webview_title);
        if (title == null) {
            header.setVisibility(View.GONE);
        } else {
            header.setText(title);
            header.showBackIcon(true);
            header.showLogoIcon(true);
            header.setBackAction(new Runnable() {
                @Override
                public void run() {
                    // The header's back action sends a synthetic back key-up, so it follows the
                    // same history, stop and finish order as the hardware key.
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart reloads the url each time the screen returns to the foreground.
        mWebView.loadUrl(url);
    }

    // ----------------------------------
    // overrides
    private class WebScreenViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every link is loaded in this same WebView, and returning true tells WebView the load
            // was handled here.
            webView.loadUrl(url);
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Order is history first, then stopping a load; stopping sets mProgress to 100, so
                // a first back during a load stops it and a second back finishes the screen.
                if (mWebView.canGoBack()) {
                    LogService.d(TAG, "goBack");
                    mWebView.goBack();
                } else {
                    LogService.d(TAG, "stop loading");
                    if (mProgress != 100) {
                        mWebView.stopLoading();
                        mProgress = 100;
                    } else {
                        finish();
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
