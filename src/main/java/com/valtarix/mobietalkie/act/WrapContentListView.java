package com.valtarix.mobietalkie.act;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that grows to show every row instead of scrolling.
 */
final class WrapContentListView extends ListView
{
    private RegisterActivity activity;

    public WrapContentListView(RegisterActivity paramRegisterActivity, Context paramContext)
    {
        super(paramContext);
        this.activity = paramRegisterActivity;
    }

    protected final void onMeasure(int paramInt1, int paramInt2)
    {
        // An UNSPECIFIED height measures a single row.
        super.onMeasure(paramInt1, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // one row's height times the row count, plus the list padding
        setMeasuredDimension(getMeasuredWidth(), (getMeasuredHeight() - (getListPaddingTop() + getListPaddingBottom() + 2 * getVerticalFadingEdgeLength())) * getCount() + (getListPaddingTop() + getListPaddingBottom()));
    }
}
