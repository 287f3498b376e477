package com.example.win.koo.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.Users;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.ui.LoginActivity;
import com.example.win.koo.ui.MainActivity;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.util.SDCard;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 *   我的页面
 *
 */
@ContentView(R.layout.fragment_myself)
public class MyselfFragment extends BaseFragment {

    @ViewInject(R.id.webView)
    private WebView webView;
    @ViewInject(R.id.txtRight)
    private TextView txtRight;
    @ViewInject(R.id.imgViewLoad)
    private ImageView imgViewLoad;
    @ViewInject(R.id.txtLoadFailed)
    private TextView txtLoadFailed;

    private AnimationDrawable animationDrawable;
    private String loadUrl = "https://www.app-host.example/client/home/index.html";

    @Override
    protected void initViewOnce(View view) {
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText("个人");
        TextView txtRight = (TextView) view.findViewById(R.id.txtRight);
        txtRight.setText("退出");
        // Tapping the title bar's right text (退出) logs the user out at once, with no confirmation
        // step.
        txtRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logoutUser();
            }
        });

        // The background of imgViewLoad must be an AnimationDrawable; the delegate starts and
        // stops it.
        animationDrawable = (AnimationDrawable) imgViewLoad.getBackground();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        // No cache, so each visit and each retry fetches the page fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setBuiltInZoomControls(false); // 不能缩放
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewDelegate());
        // Loads without the cookie step in startWebView; the retry tap below does the same.
        webView.loadUrl(loadUrl);
        txtLoadFailed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.loadUrl(loadUrl);
            }
        });
    }

    @Override
    protected void initViewAlways(View view) {
    }

    public void stopWebView() {
        // Swaps in an empty page, stopping the current content but leaving the WebView usable.
        webView.loadData("<html><body><font color='black'></font></body></html>", "text/html", "UTF-8");
    }

    public void startWebView() {
        // The md5 user id is set as the token cookie before loading, so the request carries it.
        AndroidUtil.addWebviewUrlCookie(loadUrl, "token", Users.getInstance().getMd5_user_id());

        if (webView != null) {
            webView.loadUrl(loadUrl);
        }
    }

    /**
     * 注销用户
     */
    private void logoutUser() {
        // User, book and chapter rows are all deleted, so nothing from the previous session
        // remains in the local database.
        BookDBManager dbManager = new BookDBManager(getActivity());
        dbManager.deleteUser();
        dbManager.deleteBook();
        dbManager.deleteBookChapter();
        // Both folders sit under the storage path that SDCard reports.
        String path = SDCard.getInstance(getActivity()).path();
        File fileCache = new File(path + "/indaa/Cache//");
        File fileTmp = new File(path + "/indaa/Tmp//");
        // The Tmp folder goes through AQUtility.cleanCache with zero for both size arguments, and
        // FileUtils then empties it below.
        AQUtility.cleanCache(fileTmp, 0L, 0L);
        // Each folder is cleaned in its own try, so an IOException on Cache does not skip Tmp;
        // cleanDirectory removes a folder's contents but keeps the folder.
        try {
            FileUtils.cleanDirectory(fileCache);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileUtils.cleanDirectory(fileTmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        AndroidUtil.clearCookies(getActivity());
        ((MainActivity) getActivity()).stopDownloadAndAudioPlay();
        // LoginActivity is started before this activity finishes, so the user lands on login and
        // back does not return to the logged-out screens.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        // Must come right after startActivity for the fade animations to apply to this switch.
        getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        getActivity().finish();
    }

    private class WebViewDelegate extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            if (url.startsWith("clientjs://")) {
                gotoNextWebViewActivity(webView, url);
                ret = true;
            } else {
                ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            imgViewLoad.setVisibility(View.VISIBLE);
            animationDrawable.start();
            txtLoadFailed.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            animationDrawable.stop();
            imgViewLoad.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Shows txtLoadFailed in place of the spinner; tapping it reloads loadUrl.
            imgViewLoad.setVisibility(View.GONE);
            animationDrawable.stop();
            txtLoadFailed.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Blanks the page after super.onDestroy so it stops once the fragment is gone.
        stopWebView();
    }
}
