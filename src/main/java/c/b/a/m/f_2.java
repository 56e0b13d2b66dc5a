/*
 * Plays a sound resource once and reports free space in the video directory.
 */
package c.b.a.m;

import android.content.Context;
import android.media.MediaPlayer;

import com.lg.vibratingspear.MyApplication;

import java.io.File;

public class f_2 {
    /**
     * Plays a raw sound resource once.
     */
    public static void playSound(Context context, int rawId) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        // Releases the player when playback finishes; the caller keeps no reference to it.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Free megabytes where videos go.
     */
    public static long getFreeMb() {
        // Whole megabytes, rounded down: 1,572,864 usable bytes give 1.
        return new File(MyApplication.videoDir).getUsableSpace() / (1024 * 1024);
    }
}
