/*
 * Filters a fixed book list by query text and shows only the matches, one book name per row.
 * Nothing shows until the filter from getFilter() has run once, because getCount reads filterData,
 * which starts null and is set only in publishResults. Android's Filter runs performFiltering on a
 * worker thread and publishResults on the UI thread, so bookList is read off the UI thread.
 */
package com.example.win.koo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.bean.Book;
import com.example.win.koo.util.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchBookAdapter extends android.widget.BaseAdapter implements Filterable {
    private List<Book> bookList;
    private List<Book> filterData;
    private Activity activity;
    private LayoutInflater inflater;
    static class ViewHolder {
        TextView tv;
    }

    public SearchBookAdapter(Activity activity, List<Book> bookList) {
        this.activity = activity;
        this.bookList = bookList;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // Zero rows before the first filter result arrives.
        return filterData == null ? 0 : filterData.size();
    }

    @Override
    public Object getItem(int position) {
        return filterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_main_search_item, null);
            holder.tv = (TextView) convertView.findViewById(R.id.txt_main_search_result);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv.setText(filterData.get(position).getBook_name());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call.
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {               //执行过滤操作
                // The query, the pinyin form and the author are lowercased, so letters match in
                // any case. An empty query matches every book because indexOf("") is 0.
                String searchtext = charSequence.toString().toLowerCase();
                FilterResults result = new FilterResults();

                List<Book> newData = new ArrayList<Book>();
                // A book matches when the query appears in the lowercased pinyin of its name, in
                // the name as stored, or in the lowercased author. Names are not lowercased, so
                // Latin capitals in a name can't match the lowercased query through the name test.
                for (Book book : bookList) {
                    // Authors that StrUtils.isStringEmpty reports empty skip the author test, so
                    // toLowerCase is never called on them.
                    if (StrUtils.isStringEmpty(book.getAuthor())) {
                        if (StrUtils.getPingYin(book.getBook_name()).toLowerCase().indexOf(searchtext) != -1 || book.getBook_name().indexOf(searchtext) != -1) {
                            newData.add(book);
                        }
                    } else {
                        if (StrUtils.getPingYin(book.getBook_name()).toLowerCase().indexOf(searchtext) != -1 || book.getBook_name().indexOf(searchtext) != -1 || book.getAuthor().toLowerCase().indexOf(searchtext) != -1) {
                            newData.add(book);
                        }
                    }
                }
                result.values = newData;                                                   //设置要返回的数据
                result.count = newData.size();                                             //设置返回数据的个数

                return result;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {     //刷新数据源显示

                filterData = (List<Book>) filterResults.values;                                           //重新设置data数据

                // An empty result invalidates the data set instead of reporting a change.
                // filterData is still set to the empty list, so getCount returns 0.
                if (filterResults.count > 0) {
                    notifyDataSetChanged();                                                //数据源发生改变，提示界面更新View
                } else {
                    notifyDataSetInvalidated();                                            //数据失效，更新VIEW
                }

            }

        };
        return filter;

    }
}
