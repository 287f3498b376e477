/*
 * Shows a drop-down menu with two tappable rows, llyt_category and llyt_sao, inflated from
 * pw_main_option. The constructor builds and sizes the window, showPopupWindow toggles it, and
 * setOnItemClickListener reports the tapped row to one callback and then closes the window.
 */
package com.example.win.koo.weight;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.example.win.koo.R;
import com.example.win.koo.util.UIHelper;

public class MainOptionWindow extends PopupWindow {
    private View contentView;
    private LinearLayout mllytCategory;
    private LinearLayout mllytSao;

    public MainOptionWindow(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pw_main_option, null);
        mllytCategory = (LinearLayout) contentView.findViewById(R.id.llyt_category);
        mllytSao = (LinearLayout) contentView.findViewById(R.id.llyt_sao);
        setContentView(contentView);
        // The size is fixed at 130 by 97, passed through UIHelper.dip2px, rather than measured
        // from the content, so the layout must fit that box.
        setWidth(UIHelper.dip2px(context, 130));
        setHeight(UIHelper.dip2px(context, 97));
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
    }

    /**
     * Calling this again while the menu is showing dismisses it, so one button can both open and
     * close the menu.
     */
    public void showPopupWindow(View parent, int xOff, int yOff) {
        if (!isShowing()) {
            showAsDropDown(parent, xOff, yOff);
        } else {
            dismiss();
        }
    }

    public MainOptionWindow setOnItemClickListener(final OnItemClickListener listener) {
        mllytCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row view itself is passed, letting the caller match on identity or id.
                // Dismissal follows even when the listener is null.
                if (listener != null) listener.onItemClick(mllytCategory);
                dismiss();
            }
        });
        mllytSao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(mllytSao);
                dismiss();
            }
        });
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(View v);
    }

}
