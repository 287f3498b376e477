/*
 * Shows the web service's login page at Config.LOGIN_PATH in a WebView. A WebViewClient drives the
 * load indicator: page start shows the animated image and hides the failure text, page finish
 * shows the WebView and hides the image, and an error hides the image and shows the failure text.
 * Tapping that text loads the page again; the back text closes the screen.
 */
package com.example.win.koo.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.OnClick;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.util.Config;

/**
 * Sign-in screen: the web service's login page in a WebView.
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.webView)
    private WebView _webView;
    @ViewInject(R.id.imgViewLoad)
    private ImageView _imgViewLoad;
    @ViewInject(R.id.txtLoadFailed)
    private TextView _txtLoadFailed;

    private AnimationDrawable _animationDrawable;

    @Override
    protected void preOnCreate() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        // The layout must give the image view an AnimationDrawable background, or this cast throws
        // when the screen opens.
        _animationDrawable = (AnimationDrawable) _imgViewLoad.getBackground();
        WebSettings settings = _webView.getSettings();
        // JavaScript is on for the page; form data is not saved, and LOAD_NO_CACHE makes every
        // load go to the network.
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        _webView.setWebViewClient(new WebViewDelegate());
        _webView.loadUrl(Config.LOGIN_PATH);
    }

    @OnClick({R.id.txtBack, R.id.txtLoadFailed})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtBack:
                backtoActivity();
                break;
            case R.id.txtLoadFailed:
                // A retry takes the same path as the first load, so onPageStarted hides this text
                // again.
                _webView.loadUrl(Config.LOGIN_PATH);
                break;
        }
    }

    private class WebViewDelegate extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            _imgViewLoad.setVisibility(View.VISIBLE);
            _animationDrawable.start();
            _txtLoadFailed.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This is the only place the code makes the WebView visible.
            _webView.setVisibility(View.VISIBLE);
            _animationDrawable.stop();
            _imgViewLoad.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView's visibility is left as it is; only the indicator and the failure text
            // change.
            _imgViewLoad.setVisibility(View.GONE);
            _animationDrawable.stop();
            _txtLoadFailed.setVisibility(View.VISIBLE);
        }
    }
}
