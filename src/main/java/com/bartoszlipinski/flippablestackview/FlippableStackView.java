/*
 * ViewPager that opens on its last page whenever an adapter is set, so the stack starts from the
 * final item rather than the first.
 */
package com.bartoszlipinski.flippablestackview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;

public class FlippableStackView extends OrientedViewPager {

    public FlippableStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Start on the last page of the stack
        setCurrentItem(adapter.getCount() - 1);
    }

}
