package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lg.vibratingspear.MyApplication;
import com.lg.vibratingspear.R;
import com.lg.vibratingspear.activity.MainActivityDecode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The start (the host's part, not a test): runs the probe stand-in on this machine, launches the
 * manifest's launcher activity under Robolectric, keeps the main looper going for -Dseconds and
 * prints what the screen shows each second. Run: mvn -q test -Dtest=Start -Dseconds=20
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Probe.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.shutter), new ShadowMediaPlayer.MediaInfo(200, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivityDecode a = (MainActivityDecode) Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowProbeSurfaceView.Holder surface = ((ShadowProbeSurfaceView) Shadow.extract(a.mSurfaceView)).holder();
        for (int second = 1; second <= Long.getLong("seconds", 20); second++) {
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.printf("[screen %ds] video %s, frames drawn %d, temperature %s, battery %s, vibration %s level %s,"
                            + " two-way %s speed %s, heating %s, light %s, photos %d, videos %d%n", second,
                    a.mSurfaceView.getVisibility() == View.VISIBLE ? "visible" : "hidden", surface.framesDrawn,
                    a.TVTemp.getText(), a.TVEle.getText(), onOff(a.SwitchVibra.isChecked()),
                    a.data_Vibra[a.wheel_view_Vibra.getSelectedIndex()], onOff(a.SwitchElectromagnetism.isChecked()),
                    a.data_Electromagnetism[a.wheel_view_Electromagnetism.getSelectedIndex()],
                    onOff(a.SwitchFever.isChecked()), onOff(a.SwitchLight.isChecked()), count(MyApplication.photoDir),
                    count(MyApplication.videoDir));
        }
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    private static int count(String dir) {
        String[] names = new File(dir).list();
        return names == null ? 0 : names.length;
    }
}
