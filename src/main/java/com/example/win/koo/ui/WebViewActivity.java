/*
 * Opens one URL in a WebView with a cookie carrying the current user's id, and switches three
 * views around each load: the animated loading image while a page loads, the page when it
 * finishes, and a retry text when loading fails. startWebView is the single entry for loading,
 * used both on create and when the retry text is tapped. The optional share text builds a web link
 * from share-url and the user id, then opens the share panel. That panel's listener reports
 * success, failure or cancel in a toast.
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
import android.widget.Toast;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.OnClick;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.Users;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.util.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Shows a web page opened from a page or the search box: extras "loadUrl", "title", "share"
 * ("1" shows the share text) and "share-url".
 */
@ContentView(R.layout.activity_webview)
public class WebViewActivity extends BaseActivity {

    @ViewInject(R.id.txtTitle)
    private TextView _txtTitle;
    @ViewInject(R.id.txtRight)
    private TextView _txtRight;
    @ViewInject(R.id.webView)
    private WebView _webView;
    @ViewInject(R.id.imgViewLoad)
    private ImageView _imgViewLoad;
    @ViewInject(R.id.txtLoadFailed)
    private TextView _txtLoadFailed;

    private AnimationDrawable _animationDrawable;
    private String _loadUrl;
    private String _title;
    private String _shareUrl;

    @Override
    protected void preOnCreate() {
        // requestWindowFeature only takes effect before the content view is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        _loadUrl = getIntent().getStringExtra("loadUrl");
        _title = getIntent().getStringExtra("title");
        _shareUrl = getIntent().getStringExtra("share-url");
        _txtTitle.setText(_title);
        // Comparing from the literal keeps a missing "share" extra from throwing; any value but
        // "1" hides the share text.
        _txtRight.setVisibility("1".equals(getIntent().getStringExtra("share")) ? View.VISIBLE : View.GONE);

        // The loading image's background must be an AnimationDrawable, or this cast throws.
        _animationDrawable = (AnimationDrawable) _imgViewLoad.getBackground();
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        // Every load goes to the network, so a retry after a failure never shows a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Lets the page's viewport meta tag decide the layout width.
        settings.setUseWideViewPort(true);
        // Setting a client keeps link navigation inside this WebView and routes page events to
        // WebViewDelegate.
        _webView.setWebViewClient(new WebViewDelegate());
        startWebView();
    }

    @OnClick({R.id.txtBack, R.id.txtRight, R.id.txtLoadFailed})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtBack:
                backtoActivity();
                break;
            case R.id.txtRight:
                share();
                break;
            case R.id.txtLoadFailed:
                startWebView();
                break;
        }
    }

    private void startWebView() {
        // The cookie is set again before every load, so a retry also carries the current user id.
        AndroidUtil.addWebviewUrlCookie(_loadUrl, Config.COMM_COOKIE_KEY, Users.getInstance().getMd5_user_id());
        _webView.loadUrl(_loadUrl);
    }

    /**
     * Shares share-url with the title, as BaseFragment.share does.
     */
    private void share() {
        UMImage image = new UMImage(this, R.drawable.share_image);
        // The link carries the user id as an id query parameter after the share-url path.
        UMWeb web = new UMWeb("https://www.bookstore.example" + _shareUrl + "?id=" + Users.getInstance().getMd5_user_id());
        web.setTitle(_title);
        web.setThumb(image);
        new ShareAction(this).withMedia(web)
                .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.QZONE)
                .setCallback(_shareListener).open();
    }

    private UMShareListener _shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(WebViewActivity.this, R.string.player_share_success, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(WebViewActivity.this, getString(R.string.player_share_failed) + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(WebViewActivity.this, R.string.player_share_cancel, Toast.LENGTH_LONG).show();
        }
    };

    private class WebViewDelegate extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every new load, including a retry, shows the spinner and hides the failure text.
            _imgViewLoad.setVisibility(View.VISIBLE);
            _animationDrawable.start();
            _txtLoadFailed.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            _webView.setVisibility(View.VISIBLE);
            _animationDrawable.stop();
            _imgViewLoad.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            _imgViewLoad.setVisibility(View.GONE);
            _animationDrawable.stop();
            // The failure text stays until it is tapped, which reloads the URL through
            // startWebView.
            _txtLoadFailed.setVisibility(View.VISIBLE);
        }
    }
}
