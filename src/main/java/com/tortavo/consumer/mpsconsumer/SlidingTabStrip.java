package com.tortavo.consumer.mpsconsumer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * This class draws the selection indicator for the {@link SlidingTabLayout}.
 * <p>
 * The indicator color can be customized by setting a custom colorizer:
 * <ul>
 * <li>{@link SlidingTabLayout.TabColorizer}</li>
 * </ul>
 */
class SlidingTabStrip extends LinearLayout {

    private final Paint selectedIndicatorPaint;
    private final Paint bottomBorderPaint;

    private final int bottomBorderColor, bottomBorderThickness;
    private final int selectedIndicatorThickness;

    private final SimpleTabColorizer defaultTabColorizer;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    private int selectedPosition;
    private float selectedPositionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this the indicator and border are never
        // drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        // 0x26 is 38 of 255, about 15% opacity over the theme foreground color.
        bottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);//responsible for color
        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setColors(0xFF33B5E5);

        // Zero thickness gives the bottom border rectangle no height, so it draws nothing.
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // 3 dp in pixels; at density 2.0 this is 6 px.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * Mixes two colors by the given ratio.
     *
     * @return final color after mixing the given colors
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // ratio 1 returns color1, ratio 0 returns color2, and 0.25 takes 25% of color1; alpha is
        // dropped, so the result is opaque.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Mixing the color with alpha
     *
     * @return color with alpha
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Set the position and offset of the scroll position
     *
     * @param position             position  - current position
     * @param positionOffset percentage of the offset to the selected position
     */
    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectedPositionOffset = positionOffset;
        invalidate();
    }

    /**
     * Set custom tab colorizers that mainly controls the tab color
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Set the custom colors for tab colorizer
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        // The varargs array is stored as is.
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int tabCount = getChildCount();
        int left, right;

        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (tabCount > 0) {
            // selectedPosition must be less than the child count, or getChildAt returns null.
            View selectedTitle = getChildAt(selectedPosition);
            left = selectedTitle.getLeft();
            right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            if (selectedPositionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The offset weights the next tab's color: at offset 0.5 the two colors are
                    // mixed evenly.
                    color = blendColors(nextColor, color, selectedPositionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs: left 0, next left 200 and offset 0.25
                // give 50.
                left = (int) (selectedPositionOffset * nextTitle.getLeft() +
                        (1.0f - selectedPositionOffset) * left);
                right = (int) (selectedPositionOffset * nextTitle.getRight() +
                        (1.0f - selectedPositionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     *
     *  Simple Tab colorizer which is used when the custom tab colorizer is not provided
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat by position: with 2 colors, position 3 uses colors[1]; an empty array
            // throws ArithmeticException.
            return colors[position % colors.length];
        }

         void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
