/*
 * Draws a color wheel from a sweep gradient over eight fixed colors, with a center disk in the
 * picked color. onMeasure stores the square side in size; onDraw and onTouchEvent both derive the
 * radius from it, using 10 before the first measure. A touch on the ring sets selectedColor from
 * its angle, recolors the center, redraws and calls performClick.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private Paint strokePaint, centerPaint;
    private int[] colors;

    public int selectedColor = 0;
    public Boolean useWidth = true, useHeight = false;
    private int size = 0;

    ColorPickerView(Context context) {
        super(context);

        initPaints();
    }

    protected void initPaints() {

        // With null positions, the gradient spreads these colors evenly around the circle.
        // onTouchEvent interpolates over the same array with the same even spacing, so a touch
        // angle maps back to the color drawn there.
        colors = new int[] {
                // white, black
                0xFFFFFFFF, 0xFF000000,
                // blue, cyan
                0xFF0000FF, 0xFF00FFFF,
                // green, magenta
                0xFF00FF00, 0xFFFF00FF,
                // red, yellow
                0xFFFF0000, 0xFFFFFF00
        };

        // create the gradient
        SweepGradient s = new SweepGradient(0, 0, colors, null);

        // the paint used to draw the colors
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setShader(s);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(32);

        // the paint used to draw the selected color
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // selectedColor starts at 0, a fully transparent color, so the center disk is invisible
        // until the first pick.
        centerPaint.setColor(selectedColor);
        centerPaint.setStrokeWidth(5);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int radius = (size)<=0 ? 10 : size/2;
        float r = radius;

        // move the origin to the center
        canvas.translate(r, r);
        // draw the color circle
        strokePaint.setStrokeWidth((int) (radius*0.45));
        // The oval is inset by half the stroke width so the stroke stays inside the view. Example:
        // size 200 gives radius 100 and stroke 45, so the oval spans -77.5 to 77.5 and the ring
        // covers radii 55 to 100.
        canvas.drawOval(new RectF(-r + strokePaint.getStrokeWidth()*0.5f, -r + strokePaint.getStrokeWidth()*0.5f, r - strokePaint.getStrokeWidth()*0.5f, r - strokePaint.getStrokeWidth()*0.5f), strokePaint);
        // draw the center
        canvas.drawCircle(0, 0, (int) (radius*0.45), centerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Every branch ends at the smaller of the two sizes, so the view is always square. For
        // example, 300x200 measures as 200x200.
        if (!useWidth || !useHeight) {
            if (useWidth)
                height = width<height ? width : height;
            else if (useHeight)
                width = height<width ? height : width;
        }
        width = width<height ? width : height;

        this.size = width;

        setMeasuredDimension(width, width);
    }

    /**
     * Linear blend rounded to the nearest int: interpolate(0, 255, 0.5) gives 0 + round(127.5) =
     * 128.
     */
    private int interpolate(int a, int b, float p) {
        return a + Math.round(p * (b - a));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int radius = (size)<=0 ? 10 : size/2;
        float r = radius;


        // Is it inside the center?
        float dx = event.getX() - r;
        float dy = event.getY() - r;

        // Touches within half the radius of the center are consumed without changing the color.
        boolean insideCenter = (Math.sqrt(dx * dx + dy * dy) <= radius/2);

        if (insideCenter) {
            // Ignore this event
            return true;
        } else if (event.getAction() != MotionEvent.ACTION_UP) {
            // Used this event for picking the color
            float angle = (float) Math.atan2(dy, dx);
            // need to turn angle [-PI ... PI] into unit [0....1]
            float unit = angle / 6.283185F;

            if (unit < 0) unit += 1;

            if (unit <= 0)
                selectedColor = colors[0];
            else if (unit >= 1)
                selectedColor = colors[colors.length-1];
            else {
                // interpolate between the two neighbouring colours
                float p = unit * (colors.length - 1);
                int i = (int)p;
                p -= i;

                int c0 = colors[i];
                int c1 = colors[i+1];
                int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
                int red = interpolate(Color.red(c0), Color.red(c1), p);
                int g = interpolate(Color.green(c0), Color.green(c1), p);
                int b = interpolate(Color.blue(c0), Color.blue(c1), p);

                selectedColor = Color.argb(a, red, g, b);
            }

            centerPaint.setColor(selectedColor);
            invalidate();

            // Only non-UP events reach here, so lifting the finger does not change the color.
            // Calling performClick notifies any click listener of each pick.
            super.performClick();
        }

        return true;
    }
}
