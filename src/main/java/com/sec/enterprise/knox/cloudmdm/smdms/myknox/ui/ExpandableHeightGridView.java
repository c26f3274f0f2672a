package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, measures to the full height of all its rows instead of
 * scrolling by itself, so it can sit inside a ScrollView. An expanded width above 0 fixes its
 * width as well.
 */
public class ExpandableHeightGridView extends GridView {

    private boolean mExpanded = false;
    private int mExpandedWidth = 0;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public void setExpandedWidth(int width) {
        mExpandedWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mExpanded) {
            if (mExpandedWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(mExpandedWidth, MeasureSpec.EXACTLY);
            }
            // The largest size a MeasureSpec can carry, as an AT_MOST bound: GridView then lays
            // out every row and takes their sum as its height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
