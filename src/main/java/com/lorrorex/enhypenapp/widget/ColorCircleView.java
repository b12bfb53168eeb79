/*
 * Draws the largest circle that fits inside the padding, centred, and filled with the paint
 * colour; setColor changes that colour and invalidates so the view redraws. For example, a 100 by
 * 60 view with padding 10 on each side gives a circle of radius 20 centred at (50, 30).
 */
package com.lorrorex.enhypenapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A circle filled with the colour set by setColor (the stick's current colour). */
public class ColorCircleView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.drawCircle(getPaddingLeft() + w / 2, getPaddingTop() + h / 2, Math.min(w, h) / 2, paint);
    }
}
