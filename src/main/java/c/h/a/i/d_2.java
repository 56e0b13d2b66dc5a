/*
 * Opens the private preferences file named config and creates one shared editor; its changes take
 * effect only on apply or commit.
 */
package c.h.a.i;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences helper: the app's preferences and their editor.
 */
public class d_2 {
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public d_2(Context context) {
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }
}
