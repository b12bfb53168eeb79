// Stand-in for com.bartoszlipinski.flippablestackview.StackPageTransformer (FlippableStackView
// library, not served by Maven Central): own code, only what the app uses.
package com.bartoszlipinski.flippablestackview;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The pages before the current one stay behind it, each smaller and shifted along the orientation
 * so its edge shows; the current page slides off to uncover the next one down.
 */
public class StackPageTransformer implements ViewPager.PageTransformer {
    public enum Orientation { VERTICAL, HORIZONTAL }

    public final int numberOfStacked;
    public final Orientation orientation;

    public StackPageTransformer(int numberOfStacked, Orientation orientation) {
        this.numberOfStacked = numberOfStacked;
        this.orientation = orientation;
    }

    @Override
    public void transformPage(View page, float position) {
        float depth = Math.max(0, -position);
        float scale = 1 - 0.04f * depth;
        page.setAlpha(depth > numberOfStacked ? 0 : 1);
        page.setScaleX(scale);
        page.setScaleY(scale);
        boolean horizontal = orientation == Orientation.HORIZONTAL;
        float shift = -0.05f * depth * (horizontal ? page.getWidth() : page.getHeight());
        // depth * width cancels the pager's own scroll, so the pages behind do not move with it
        page.setTranslationX(depth * page.getWidth() + (horizontal ? shift : 0));
        page.setTranslationY(horizontal ? 0 : shift);
    }
}
