package c.h.a.i;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences helper: b the preferences, c their editor.
 */
public class d_2 {
    public SharedPreferences b;
    public SharedPreferences.Editor c;

    public d_2(Context context) {
        b = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        c = b.edit();
    }
}
