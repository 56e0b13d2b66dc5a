/*
 * Draws every item of data in one column, two text sizes apart, centred on the selected index and
 * shifted by offset while a drag is under way. Selection changes go through setSelectedIndex,
 * which clamps the index, clears the offset and calls the b_2 listener only when asked to. Every
 * setter that changes the picture invalidates it to redraw.
 */
package com.lg.vibratingspear.widget.wheelview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wheel of text items in a column, the selected one in the middle, larger and coloured.
 * Touch is turned into scrolling by c.h.a.j.m.a.a_2.
 */
public class WheelView extends View {
    /**
     * Told when the user settles on a new item.
     */
    public interface b_2 {
        void onStateValueChanged(int index, String stateValue);
    }

    private String[] data = {};
    private int textSize = 40;
    private int textAlign = 0;
    private int selected = 0;
    private float offset = 0;
    private b_2 listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(String[] data) {
        this.data = data;
        invalidate();
    }

    public void setWheelTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    /**
     * 0 centres the text, any other value puts it at the left edge.
     */
    public void setWheelTextAlign(int textAlign) {
        this.textAlign = textAlign;
        invalidate();
    }

    public void setStateValueListener(b_2 listener) {
        this.listener = listener;
    }

    /**
     * Selects the item at index; the listener is told only when notify is true.
     */
    public void setSelectedIndex(int index, boolean notify) {
        // Clamped into 0..length-1: index 7 with five items selects 4, and -3 selects 0.
        selected = Math.max(0, Math.min(index, data.length - 1));
        // A settled selection shows no leftover drag shift.
        offset = 0;
        invalidate();
        if (notify && listener != null) listener.onStateValueChanged(selected, data[selected]);
    }

    public int getSelectedIndex() {
        return selected;
    }

    public int getItemHeight() {
        // Also the spacing between item baselines: 80 pixels at the default size.
        return textSize * 2;
    }

    /**
     * Shifts the items by the given pixels while dragging; negative shows later items.
     */
    public void setOffset(float offset) {
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextAlign(textAlign == 0 ? Paint.Align.CENTER : Paint.Align.LEFT);
        float x = textAlign == 0 ? getWidth() / 2f : 0;
        for (int i = 0; i < data.length; i++) {
            // Example: with a height of 400, the default size and selected 2, item 3 sits at 200 +
            // 80 = 280, plus offset.
            float y = getHeight() / 2f + (i - selected) * getItemHeight() + offset;
            boolean current = i == selected;
            // Items other than the selected one are drawn at 70 percent size.
            paint.setTextSize(current ? textSize : textSize * 0.7f);
            paint.setColor(current ? Color.rgb(255, 140, 0) : Color.GRAY);
            // Adding a third of the text size lowers the baseline, so the text looks centred on y.
            canvas.drawText(data[i], x, y + textSize / 3f, paint);
        }
    }
}
