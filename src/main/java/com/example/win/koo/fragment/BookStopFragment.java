/*
 * Hosts the store tab: a ViewPager with a single page, BookStopFirstFragment, linked to a
 * PagerSlidingTabStrip, plus a search box whose query opens WebViewActivity on a search URL.
 * initViewOnce sets up the pager, the tabs and the search click handler once per view. The tab
 * strip styling reads the shared user, so user must be assigned before it runs. The page fragment
 * is kept in firstFragment and created lazily by whichever comes first, the adapter or
 * stopWebView/startWebView, so outside callers and the pager work on the same instance.
 */
package com.example.win.koo.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.Users;
import com.example.win.koo.ui.WebViewActivity;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.weight.PagerSlidingTabStrip;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

/**
 *   书城
 *
 */
@ContentView(R.layout.fragment_bookstop)
public class BookStopFragment extends BaseFragment {

    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;
    @ViewInject(R.id.etSearch)
    private EditText etSearch;
    @ViewInject(R.id.btSearch)
    private Button btSearch;
    @ViewInject(R.id.tabs)
    private PagerSlidingTabStrip tabs;

    /**
     * The single page instance; getItem, stopWebView and startWebView each create it on first need
     * and reuse it afterwards.
     */
    private BookStopFirstFragment firstFragment;
    private Users user;
    /**
     * The last search URL built by the click handler, overwritten on every search.
     */
    private String searchString;

    @Override
    protected void initViewOnce(View view) {
        // Must be assigned before setTabsValue below, which reads user.isAdmin().
        user = Users.getInstance();
        this.setOverflowShowingAlways();
        viewPager.setAdapter(new TabAdapter(getChildFragmentManager()));
        // The strip takes its titles and count from the adapter, so the adapter has to be set on
        // the pager first.
        tabs.setViewPager(viewPager);
        setTabsValue(tabs);

        //搜索
        btSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String search = etSearch.getText().toString().trim();
                // Because of trim(), input made only of spaces counts as empty and shows the
                // toast.
                if (TextUtils.isEmpty(search)) {
                    showToast("请输入搜索内容");
                } else {
                    try {
                        // The query is encoded as UTF-8 form data; for example "a b" becomes
                        // keyword=a+b. UTF-8 is always supported on the Java platform, but the
                        // checked exception must still be caught.
                        searchString = "https://www.app-host.example/client/store/productlist/search.html?" +
                                "keyword=" + URLEncoder.encode(search, "UTF-8");
                        etSearch.clearFocus();
                        AndroidUtil.hideSoftKeyboard(getActivity(), etSearch);
                        Bundle bundle = new Bundle();
                        bundle.putString("loadUrl", searchString);
                        // The field is read again for the title, so the title is the trimmed text
                        // as typed, not its encoded form.
                        bundle.putString("title", etSearch.getText().toString().trim());
                        bundle.putString("share", "0");
                        gotoActivity(WebViewActivity.class, bundle);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void initViewAlways(View view) {}

    /**
     * 停止加载所有webview
     */
    private void stopAllWebView() {
        if (firstFragment != null) firstFragment.stopWebView();
    }

    class TabAdapter extends FragmentPagerAdapter {

        /**
         * With one title, getCount returns 1 and the pager asks only for position 0, which is the
         * only case getItem handles.
         */
        private final String[] defaultTitles = new String[]{"书城"};
        private final String[] titles = defaultTitles;

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    if (firstFragment == null) firstFragment = new BookStopFirstFragment();
                    f = firstFragment;
                    break;
            }
            return f;
        }
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, so
     * the action bar shows its overflow button even on devices with a hardware menu key. Any
     * failure, such as the field being absent, is printed and ignored.
     */
    protected void setOverflowShowingAlways() {
        try {
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopWebView() {
        // Creating the fragment here lets callers start or stop it before the pager has asked for
        // page 0; getItem then returns this same object.
        if (firstFragment == null) firstFragment = new BookStopFirstFragment();
        firstFragment.stopWebView();
    }

    public void startWebView() {
        if (firstFragment == null) firstFragment = new BookStopFirstFragment();
        firstFragment.startWebView();
    }

    /**
     * PagerSlidingTabStrip的属性值，具体设置请查阅属性
     */
    protected void setTabsValue(PagerSlidingTabStrip tabs) {
        // The sizes below are converted with these metrics. At density 2.0, 1 dp becomes 2 px and
        // 3 dp becomes 6 px, and 16 sp at a scaled density of 2.0 becomes 32 px; the int cast
        // truncates each result.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //设置Tab是自动填充满屏幕的
        if (!user.isAdmin()) {
            // Only non-admin users get tabs stretched to fill the width; for admins the strip
            // keeps its default layout.
            tabs.setShouldExpand(true);
        }
        //设置Tab的分割线是透明的
        tabs.setDividerColor(Color.TRANSPARENT);
        //设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        //设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm));
        //设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
        //设置Tab标题文字的颜色
        tabs.setTextColor(Color.WHITE);
        // The indicator and the selected title share one color, so the active tab is marked by
        // both.
        tabs.setIndicatorColor(Color.parseColor("#B8D200"));
        tabs.setSelectedTextColor(Color.parseColor("#B8D200"));
        //取消点击Tab时的背景色
        tabs.setTabBackground(0);
    }

}
