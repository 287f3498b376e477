/*
 * Lists BookChapter rows, indenting each title by its level and coloring one row as current by
 * comparing page numbers with selectItem. selectItem is fixed at construction. Only the background
 * color can change later, through reloadItemLayoutColor, which redraws every row.
 */
package com.example.win.koo.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.bean.BookChapter;
import com.example.win.koo.util.UIHelper;

import java.util.List;

public class ContentsAdapter extends android.widget.BaseAdapter {

    private List<BookChapter> list;

    /**
     * 当前章节
     */
    private int selectItem = -1;

    private Activity activity;

    private LayoutInflater inflater;

    private String itemLayoutColorString;

    /**
     * Indent in pixels for each level, set from 15 dp in the constructor.
     */
    private int MARGIN_VALUE = 0;

    public ContentsAdapter(Activity activity, List<BookChapter> list, int selectItem, String itemLayoutColorString) {
        this.list = list;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        MARGIN_VALUE = UIHelper.dip2px(activity, 15);
        this.selectItem = selectItem;
        this.itemLayoutColorString = itemLayoutColorString;
    }

    /**
     * The string goes to Color.parseColor on each bind, so it must be in a format that method
     * accepts, such as "#RRGGBB".
     */
    public void reloadItemLayoutColor(String itemLayoutColorString) {
        this.itemLayoutColorString = itemLayoutColorString;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // size is called directly on list, so the adapter needs a non-null list.
        return list.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.contents_listview_item, null);
            holder.txtBookContent = (TextView) view.findViewById(R.id.txt_book_contents);
            holder.layoutItem = (RelativeLayout) view.findViewById(R.id.layout_contents_listview_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BookChapter chapter = list.get(position);
        holder.txtBookContent.setText(chapter.getChapter_tile());
        int level = chapter.getLevel();
        // New params are built on every bind, so a recycled row never keeps an earlier chapter's
        // indent. Level 2 gives a left margin of 2 * MARGIN_VALUE.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(MARGIN_VALUE * level, 0, 0, 0);
        holder.txtBookContent.setLayoutParams(params);
        holder.layoutItem.setBackgroundColor(Color.parseColor(itemLayoutColorString));
        // 防止数组越界
        if (position + 1 < list.size()) {
            // The highlighted chapter is the one whose page range holds selectItem. When several
            // chapters start on the selected page, only the last of them is highlighted; otherwise
            // a row is highlighted when selectItem lies strictly between its page and the next
            // row's. Example: pages 1, 5, 9 with selectItem 7 highlight the chapter at 5, and
            // selectItem 5 highlights it too.
            if (chapter.getPage_no() == selectItem) {
                if (list.get(position + 1).getPage_no() != selectItem) {
                    holder.txtBookContent.setTextColor(activity.getResources().getColor(R.color.content_selected_color));
                } else {
                    holder.txtBookContent.setTextColor(activity.getResources().getColor(R.color.contents_text));
                }
            } else if (chapter.getPage_no() < selectItem && list.get(position + 1).getPage_no() > selectItem) {
                holder.txtBookContent.setTextColor(activity.getResources().getColor(R.color.content_selected_color));
            } else {
                holder.txtBookContent.setTextColor(activity.getResources().getColor(R.color.contents_text));
            }
        } else {
            // The last row has no next page. It is highlighted when its page is at or before
            // selectItem.
            if (chapter.getPage_no() <= selectItem) {
                holder.txtBookContent.setTextColor(activity.getResources().getColor(R.color.content_selected_color));
            } else {
                holder.txtBookContent.setTextColor(activity.getResources().getColor(R.color.contents_text));
            }
        }
        return view;
    }

    static class ViewHolder {
        TextView txtBookContent;
        RelativeLayout layoutItem;
    }
}
