package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's display surface, which Robolectric lacks: a shadow of SurfaceView,
 * registered in robolectric.properties, whose holder calls surfaceCreated when the view is
 * attached (the surface then has the screen's size), surfaceChanged with the view's size once it
 * is laid out and surfaceDestroyed when it is detached, and hands out from lockCanvas() a Canvas
 * over a Bitmap of that size while the surface exists, else null.
 */
@Implements(SurfaceView.class)
public class ShadowProbeSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    public static class Holder extends FakeSurfaceHolder {
        private volatile Bitmap bitmap;
        public volatile Canvas lastCanvas;
        public volatile int framesDrawn;
        private int width, height;

        @Override
        public Canvas lockCanvas() {
            // Robolectric's FakeSurfaceHolder always gives null here; this gives a Canvas over the
            // bitmap, and null only before the surface exists or after it ends.
            Bitmap b = bitmap;
            return b == null ? null : new Canvas(b);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Unlike a device, nothing reaches a screen: the canvas is only kept and the frame
            // counted.
            lastCanvas = canvas;
            framesDrawn++;
        }
    }

    public Holder holder() {
        return holder;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        DisplayMetrics screen = realView.getResources().getDisplayMetrics();
        holder.bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.bitmap = null;
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left, height = bottom - top;
        if (width > 0 && height > 0 && (width != holder.width || height != holder.height)) {
            holder.width = width;
            holder.height = height;
            holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
    }
}
