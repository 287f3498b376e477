/*
 * Lets callers cap a ListView's height. setListViewHeight stores the cap and requests a new
 * layout. onMeasure then narrows the parent's height spec to the cap before ListView measures. A
 * value of -1 means no cap.
 */
package com.example.win.koo.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose measured height is capped at the value given to setListViewHeight.
 */
public class MyListView extends ListView {

    private int listViewHeight = -1;

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listViewHeight > -1) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // Example with cap 500: AT_MOST 800 becomes AT_MOST 500, EXACTLY 300 is kept because
            // it already fits, and UNSPECIFIED becomes AT_MOST 500.
            if (mode == MeasureSpec.UNSPECIFIED || size > listViewHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(listViewHeight,
                        mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
