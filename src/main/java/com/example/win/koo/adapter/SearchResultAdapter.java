/*
 * Feeds a ListView with text-search hits taken from a list of maps; each row shows the hit
 * rendered from HTML and a page label. Rows are recycled through a ViewHolder kept in the view's
 * tag, so findViewById runs only when a row is first inflated. The adapter keeps the caller's list
 * and does not copy it, so it shows whatever that list holds when the ListView next asks.
 */
package com.example.win.koo.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.win.koo.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the text search: "searchresult" (the hit in its context, HTML) and "resultnum" (its
 * page).
 */
public class SearchResultAdapter extends BaseAdapter {
    private List<Map<String, Object>> resultList;
    private LayoutInflater inflater;

    static class ViewHolder {
        TextView txtResult;
        TextView txtPage;
    }

    public SearchResultAdapter(Activity activity, List<Map<String, Object>> resultList) {
        this.resultList = resultList;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Object getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a value from the map.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null convertView means no recycled row is available; a reused one already carries its
        // holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_search_result, viewGroup, false);
            holder.txtResult = (TextView) convertView.findViewById(R.id.txt_search_result);
            holder.txtPage = (TextView) convertView.findViewById(R.id.txt_search_result_page);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> map = resultList.get(position);
        // fromHtml turns the markup in the hit, such as the emphasis around the match, into styled
        // text.
        holder.txtResult.setText(Html.fromHtml((String) map.get("searchresult")));
        // For a resultnum of 12 the label reads "第12页"; the value is appended by string
        // concatenation, so any type prints.
        holder.txtPage.setText("第" + map.get("resultnum") + "页");
        return convertView;
    }
}
