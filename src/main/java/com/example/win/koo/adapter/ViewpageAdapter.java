/*
 * Builds the pages of a ViewPager that shows a book one page at a time, inflating a fresh
 * JustifyTextView layout for every position. Page text comes from the activity's content map,
 * keyed by 1-based page number, or from getCurrentPageContent when the map lacks that page.
 * Because getItemPosition always returns POSITION_NONE, the notifyDataSetChanged call in
 * reloadTextSize makes the pager rebuild every page with the new size. destroyItem removes cached
 * text from the shared map unless the page sits just behind ReadBookActivity.curPosition.
 */
package com.example.win.koo.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.example.win.koo.R;
import com.example.win.koo.ui.ReadBookActivity;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.util.UIHelper;
import com.example.win.koo.weight.JustifyTextView;

/**
 * ViewPage的填充类
 */
public class ViewpageAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private int txtSize;
    /**
     * Overwritten by every instantiateItem call, so it holds the page built last, which the pager
     * may have created offscreen rather than the one on screen.
     */
    private JustifyTextView textView;
    /**
     * Fixed at construction; getCount returns it unchanged.
     */
    private int bookPageCount;
    private ReadBookActivity activity;

    public ViewpageAdapter(ReadBookActivity activity, int bookPageCount, int txtSize) {
        this.txtSize = txtSize;
        this.bookPageCount = bookPageCount;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new view is inflated for every position; nothing is recycled between pages.
        View view = inflater.inflate(R.layout.viewpager_item, null);
        textView = (JustifyTextView) view.findViewById(R.id.txt_book_currpage_content);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        container.addView(view);
        String text = "";
        // Positions are 0-based but map keys are page numbers, so position 0 reads key 1.
        if(activity.getBookContentMap().containsKey(position + 1)) {
            text = activity.getBookContentMap().get(position + 1);
        } else {
            text =  activity.getCurrentPageContent(position +1);
        }
        if (AndroidUtil.isPad(activity)) {
            int padding = UIHelper.dip2px(activity, 50);
            // On tablets the text gets a 50dp margin on every edge.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(padding, padding, padding, padding);
            // Setting new params replaces any RelativeLayout rules the layout file gave this view.
            textView.setLayoutParams(params);
        }
        // The stored size is read in sp, so it scales with the user's font setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtSize);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the contents view is open, a tap only closes it; otherwise isShowToolsBar
                // picks between showObject and hideObject.
                if (!activity.isContentViewShowing()) {
                    if (activity.isShowToolsBar()) {
                        activity.showObject();
                    } else {
                        activity.hideObject();
                    }
                } else {
                    activity.closeContentsView();
                }
            }
        });
        return view;
    }

    // 刷新数据当字体改变时
    public void reloadTextSize(int txtSize) {
        // Pages already built keep their old size until they are rebuilt, which the next line
        // forces through POSITION_NONE.
        this.txtSize = txtSize;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so each notifyDataSetChanged destroys and re-creates
        // all live pages.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return bookPageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity comparison
        // suffices.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // 销毁后的pos页面内容
        if(position +2 != ReadBookActivity.curPosition && position + 3 != ReadBookActivity.curPosition &&
                position +4 != ReadBookActivity.curPosition) {
            activity.getBookContentMap().remove(position + 1);
        }
    }
    /**
     * Returns the last instantiated page's view, not necessarily the visible one.
     */
    public JustifyTextView getTextView() {
        return textView;
    }


}
