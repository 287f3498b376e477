/*
 * Shows a small drop-down menu with a move entry and an optional delete entry, inflated from
 * pw_book_option. The constructor builds and sizes the window, isShowDel shows or hides the delete
 * row with its divider, and setOnItemClickListener sends taps on either entry to one callback and
 * then closes the window. Both setters return the window, so they can be chained before
 * showPopupWindow.
 */
package com.example.win.koo.weight;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.util.UIHelper;

public class BookOptionWindow extends PopupWindow {
    private View contentView;
    private TextView txtMove, txtDel;
    private View viewLine;

    public BookOptionWindow(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pw_book_option, null);
        txtMove = (TextView) contentView.findViewById(R.id.txtMove);
        txtDel = (TextView) contentView.findViewById(R.id.txtDel);
        viewLine = contentView.findViewById(R.id.viewLine);
        setContentView(contentView);
        setWidth(UIHelper.dip2px(context, 110));
        setHeight(UIHelper.dip2px(context, 50));
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // A fully transparent background keeps the layout's own look while still giving the popup
        // a background drawable, which outside-touch dismissal relies on.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);

    }

    /**
     * Acts as a toggle: a call while the window is showing closes it instead. Otherwise the window
     * is anchored below parent and shifted by xOff and yOff.
     */
    public void showPopupWindow(View parent, int xOff, int yOff) {
        if (!isShowing()) {
            showAsDropDown(parent, xOff, yOff);
        } else {
            dismiss();
        }
    }

    public BookOptionWindow isShowDel(boolean isShowDel){
        // The divider is hidden along with the delete row, so no lone divider is left when only
        // the move entry shows.
        if(!isShowDel){
            txtDel.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }else {
            txtDel.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public BookOptionWindow setOnItemClickListener(final OnItemClickListener listener) {
        txtMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the tapped TextView itself, so callers tell the entries apart
                // by comparing against it or its id. The window closes even when no listener is
                // set.
                if (listener != null) listener.onItemClick(txtMove);
                dismiss();
            }
        });
        txtDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(txtDel);
                dismiss();
            }
        });
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(View v);
    }

}
