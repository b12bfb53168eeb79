// Stand-in for com.bartoszlipinski.flippablestackview.OrientedViewPager (FlippableStackView library,
// not served by Maven Central): own code, only the members the app calls; pages swipe horizontally.
package com.bartoszlipinski.flippablestackview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class OrientedViewPager extends ViewPager {

    public OrientedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the pages as a stack: up to numberOfStacked pages lie behind the current one. */
    public void initStack(int numberOfStacked, StackPageTransformer.Orientation orientation) {
        setPageTransformer(false, new StackPageTransformer(numberOfStacked, orientation));
        setOffscreenPageLimit(numberOfStacked);
    }
}
