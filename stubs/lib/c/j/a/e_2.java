package c.j.a;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the runtime permission library, which no registry serves: checks and asks for
 * permissions through the activity.
 */
public class e_2 {
    private final Activity activity;

    public e_2(Activity activity) {
        this.activity = activity;
    }

    public boolean a(String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public void b(String[] permissions) {
        activity.requestPermissions(permissions, 42);
    }
}
