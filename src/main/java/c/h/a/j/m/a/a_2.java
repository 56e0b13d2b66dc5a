/*
 * Keeps the drag start in downY and drives the wheel through setOffset and setSelectedIndex.
 */
package c.h.a.j.m.a;

import android.view.MotionEvent;

import com.lg.vibratingspear.widget.wheelview.view.WheelView;

/**
 * Turns a vertical drag on a WheelView into scrolling; on release it settles on the nearest item
 * and tells the wheel's listener when the selection changed.
 */
public class a_2 {
    private final WheelView wheelView;
    private float downY;

    public a_2(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    public void onTouchEvent(MotionEvent event) {
        // Measured from the last down, so it means nothing on ACTION_DOWN itself.
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                wheelView.setOffset(dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = wheelView.getSelectedIndex();
                // Each item height dragged moves one item, rounded. With a height of 80, a dy of
                // -160 gives from + 2, and a dy of 26 rounds to no change.
                int to = from - Math.round(dy / wheelView.getItemHeight());
                wheelView.setSelectedIndex(to, false);
                // Compared after clamping, so a drag past either end changes nothing and tells the
                // listener nothing.
                if (wheelView.getSelectedIndex() != from) wheelView.setSelectedIndex(wheelView.getSelectedIndex(), true);
                break;
        }
    }
}
