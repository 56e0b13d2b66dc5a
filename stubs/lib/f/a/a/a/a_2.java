package f.a.a.a;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import f.a.a.a.b.b_2;
import f.a.a.a.b.c_2;

/**
 * Stand-in for the notch (display cutout) library, which no registry serves: lays the window out
 * full screen into the cutout and reports the cutout to the caller.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 b() {
        return INSTANCE;
    }

    public void a(Activity activity, c_2 callback) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        if (callback != null) {
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = Build.VERSION.SDK_INT >= 28 && insets != null ? insets.getDisplayCutout() : null;
            callback.onNotchPropertyCallback(new b_2(cutout != null, cutout != null ? cutout.getSafeInsetTop() : 0));
        }
    }
}
