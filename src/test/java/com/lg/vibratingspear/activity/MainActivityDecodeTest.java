/*
 * Drives MainActivityDecode under Robolectric against a Probe that answers on the video and
 * control ports and counts connections, requests and control frames. setUp launches the activity
 * for each test. A test then either waits for the real network threads with waitFor or feeds
 * packets and status frames straight into the activity's callbacks to get exact inputs. Helpers
 * build JPEG frames, cut them into packets, click and drag controls, and list the saved files.
 * tearDown closes the links so that threads from one test do not run on into the next.
 */
package com.lg.vibratingspear.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.lg.vibratingspear.MyApplication;
import com.lg.vibratingspear.R;
import com.lg.vibratingspear.widget.wheelview.view.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.Probe;
import standin.ShadowProbeSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDecodeTest {
    private Probe probe;
    private ActivityController<MainActivityDecode> controller;
    private MainActivityDecode a;
    private ShadowProbeSurfaceView.Holder surface;
    private int connections, requests;

    @Before
    public void setUp() throws Exception {
        probe = Probe.start();
        // Known levels and readings: the status test expects 30'C and 91% from 30 degrees and 4.1
        // volts.
        probe.vibra = probe.twoWay = probe.speed = probe.fever = probe.light = 0;
        probe.temperature = 30;
        probe.voltage = 4.1;
        // Registers the shutter sound with a 200 ms length, so the shadow player knows that
        // resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.lg.vibratingspear/"
                + R.raw.shutter), new ShadowMediaPlayer.MediaInfo(200, 0));
        // Counted before launch, so a test can tell which connections and requests come from the
        // activity.
        connections = probe.connections;
        requests = probe.requests;
        controller = Robolectric.buildActivity(MainActivityDecode.class).setup();
        a = controller.get();
        // The shadowed surface holder records the last canvas and how many frames were drawn.
        surface = ((ShadowProbeSurfaceView) Shadow.extract(a.mSurfaceView)).holder();
    }

    @After
    public void tearDown() {
        // Tests that already destroyed the activity need no cleanup.
        if (a.isDestroyed()) return;
        // Closing first stops the links before the lifecycle ends.
        a.btClose.performClick();
        controller.pause().stop().destroy();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; the assert then fails if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) idle(50);
        assertTrue(condition.getAsBoolean());
    }

    private void idle(long millis) throws InterruptedException {
        // Both clocks move: the paused main looper runs posted work such as timers, and the sleep
        // lets the client threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private static void press(View view) {
        // Clicks with the view pressed for the length of the click, as a finger would.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    private static void drag(WheelView wheel, float dy) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at y 100, then move and up at 100 + dy, all through normal touch dispatch.
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 100 : 100 + dy, 0));
        }
    }

    private static String[] files(String dir) {
        String[] names = new File(dir).list();
        // A missing directory counts as empty.
        return names == null ? new String[0] : names;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            // Left half red and right half blue, so a saved image shows whether it was turned.
            for (int y = 0; y < height; y++) image.setRGB(x, y, x < width / 2 ? 0xFF0000 : 0x0000FF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The frame cut into three packets (first, middle, last); total is the length the last one declares.
     */
    private static byte[][] packets(byte[] frame, int total) {
        byte[][] packets = new byte[3][];
        // Plus one makes three pieces cover the frame: 1000 bytes give pieces of 334, 334 and 332.
        int size = frame.length / 3 + 1;
        for (int i = 0; i < 3; i++) {
            int from = i * size, length = Math.min(size, frame.length - from);
            byte[] p = new byte[8 + length];
            // Position marker: 2 on the first piece, 1 on the last and 0 in the middle.
            p[2] = (byte) (i == 0 ? 2 : i == 2 ? 1 : 0);
            // The piece length goes low byte first, then the declared total the same way; both
            // must fit in sixteen bits.
            p[4] = (byte) length;
            p[5] = (byte) (length >> 8);
            p[6] = (byte) total;
            p[7] = (byte) (total >> 8);
            System.arraycopy(frame, from, p, 8, length);
            packets[i] = p;
        }
        return packets;
    }

    private void feed(byte[]... packets) {
        // Goes straight into the activity's video callback as f_2 would, with no network.
        for (byte[] p : packets) a.GetBufferData(p, p.length);
    }

    /**
     * A status frame from the probe: one-way level, heating and light, temperature and voltage.
     */
    private void status(int vibra, int fever, int light, double celsius, double volts, int tail) {
        // Overwrites the last byte so that a test can choose the tail.
        byte[] s = Probe.status(vibra, 0, fever, light, celsius, volts, 0);
        s[11] = (byte) tail;
        a.GetStatusData(s, s.length);
    }

    private void grantStorage() {
        // Without this grant, the capture buttons ask for permission instead of saving.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startOpensFullScreenConnectsAndHidesControls() throws Exception {
        WindowManager.LayoutParams window = a.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
        assertTrue(shadowOf(a.getApplication()).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
        assertFalse(a.SwitchVibra.isChecked() || a.SwitchElectromagnetism.isChecked() || a.SwitchFever.isChecked() || a.SwitchLight.isChecked());
        // The control panels stay hidden until cbShow is checked.
        assertEquals(View.INVISIBLE, a.ll_left.getVisibility());
        assertEquals(View.INVISIBLE, a.ll_right.getVisibility());
        // Proves that both links reached the probe: at least one new connection and one new stream
        // request.
        waitFor(() -> probe.connections > connections && probe.requests > requests);
    }

    private String lastDrawing() {
        Canvas canvas = surface.lastCanvas;
        // The shadow canvas describes its draw calls as text, one per line.
        return canvas == null ? "" : shadowOf(canvas).getDescription();
    }

    @Test
    public void probeVideoIsDrawnOverTheSurfaceAndDrained() throws Exception {
        // Probe frames are 320 wide, so a dispWidth of 320 shows that they were decoded.
        waitFor(() -> surface.framesDrawn >= 3 && a.dispWidth == 320);
        assertTrue(lastDrawing().contains("Bitmap at (0,0) with height=" + a.mHeight + " and width=" + a.mWidth));
        // A growing timeNum and an empty FIFO show that the decoder reads and keeps up.
        waitFor(() -> a.timeNum > 0 && a.streamFiFo.available() == 0);
    }

    private void closeVideo() throws InterruptedException {
        // Stops the video client and lets probe frames already in flight finish, so only the
        // test's own packets draw.
        a.closeClient();
        idle(300);
    }

    /**
     * Draws one frame of the test's own, red left and blue right; answers what was drawn for it.
     */
    private String drawOwnFrame() throws Exception {
        int drawn = surface.framesDrawn;
        byte[] frame = jpeg(80, 60);
        feed(packets(frame, frame.length));
        // Exactly one new frame: the test's 80 by 60 image.
        waitFor(() -> surface.framesDrawn == drawn + 1);
        return lastDrawing();
    }

    @Test
    public void multiScreenDrawsBothHalvesAndBack() throws Exception {
        closeVideo();
        press(a.btMultiScreen);
        int w = a.mWidth, h = a.mHeight;
        // Split mode draws the frame twice, each at half the width: with an mWidth of 320 that is
        // two 160-wide bitmaps at x 0 and x 160, and integer division drops any odd pixel.
        assertTrue(drawOwnFrame().endsWith("Bitmap at (0,0) with height=" + h + " and width=" + w / 2
                + "\nBitmap at (" + w / 2 + ",0) with height=" + h + " and width=" + w / 2));
        press(a.btMultiScreen);
        // Pressing again returns to one bitmap across the whole width.
        assertTrue(drawOwnFrame().endsWith("\nBitmap at (0,0) with height=" + h + " and width=" + w));
    }

    @Test
    public void packetsMakeAFrameOnlyFromStartToLastWithTheRightLength() throws Exception {
        closeVideo();
        drawOwnFrame();
        int drawn = surface.framesDrawn;
        assertEquals(80, a.dispWidth);
        byte[] other = jpeg(48, 36);
        byte[][] middleFirst = packets(other, other.length);
        // Without the first piece, the middle and last pieces must make no frame.
        feed(middleFirst[1], middleFirst[2]);
        // A declared total one byte longer than the pieces must be refused too.
        feed(packets(other, other.length + 1));
        feed(packets(other, other.length));
        waitFor(() -> a.dispWidth == 48);
        idle(200);
        // Only the last, correct set drew: exactly one frame more than before.
        assertEquals(drawn + 1, surface.framesDrawn);
    }

    @Test
    public void rotateChoiceIsKeptForTheNextStart() {
        a.cbRotate.performClick();
        // A new instance of the screen starts with the rotate box checked and rotation on.
        ActivityController<MainActivityDecode> next = Robolectric.buildActivity(MainActivityDecode.class).setup();
        assertTrue(next.get().cbRotate.isChecked() && next.get().isRotate);
        next.get().btClose.performClick();
        // Closing the second instance keeps its threads out of later tests.
        next.pause().stop().destroy();
    }

    @Test
    public void showControlsShowsAndHidesBothPanels() {
        a.cbShow.performClick();
        assertEquals(View.VISIBLE, a.ll_left.getVisibility());
        assertEquals(View.VISIBLE, a.ll_right.getVisibility());
        a.cbShow.performClick();
        assertEquals(View.INVISIBLE, a.ll_left.getVisibility());
        assertEquals(View.INVISIBLE, a.ll_right.getVisibility());
    }

    @Test
    public void oneWayMotorSwitchAndWheelSetTheProbe() throws Exception {
        press(a.SwitchVibra);
        waitFor(() -> probe.vibra == 1);
        // Dragging up two item heights selects two items later, and that must reach the probe as
        // exactly this control frame.
        drag(a.wheel_view_Vibra, -2 * a.wheel_view_Vibra.getItemHeight());
        waitFor(() -> Arrays.equals(probe.lastControl, new byte[]{(byte) 0xAC, 3, 0, 0, 0, 0, 3, (byte) 0xAF}));
        byte[] last = probe.lastControl;
        // A third of an item height rounds to no move, so nothing is sent and the probe's last
        // frame is still the same array object.
        drag(a.wheel_view_Vibra, a.wheel_view_Vibra.getItemHeight() / 3f);
        idle(300);
        assertSame(last, probe.lastControl);
    }

    @Test
    public void twoWayMotorSwitchAndWheelSetTheProbe() throws Exception {
        press(a.SwitchElectromagnetism);
        // Switching on also sets speed 1; two items later gives speed 3.
        waitFor(() -> probe.twoWay == 1 && probe.speed == 1);
        drag(a.wheel_view_Electromagnetism, -2 * a.wheel_view_Electromagnetism.getItemHeight());
        waitFor(() -> probe.speed == 3);
    }

    @Test
    public void heatingSwitchSetsTheProbe() throws Exception {
        press(a.SwitchFever);
        waitFor(() -> probe.fever == 1);
    }

    @Test
    public void lightSwitchSetsTheProbe() throws Exception {
        press(a.SwitchLight);
        waitFor(() -> probe.light == 1);
    }

    @Test
    public void probeStatusReachesTheScreenWithoutSendingBack() throws Exception {
        byte[] last = probe.lastControl;
        // Probe level 5 shows as wheel index 4, one less.
        probe.vibra = 5;
        probe.light = 1;
        waitFor(() -> a.SwitchVibra.isChecked() && a.wheel_view_Vibra.getSelectedIndex() == 4 && a.SwitchLight.isChecked());
        assertEquals("30'C", a.TVTemp.getText().toString());
        // 4.1 volts shows as 91 percent.
        assertEquals("91%", a.TVEle.getText().toString());
        // Showing status on the screen must not send a control frame back.
        assertSame(last, probe.lastControl);
    }

    @Test
    public void statusIsIgnoredForThreeSecondsAfterAnEdit() throws Exception {
        press(a.SwitchLight);
        waitFor(() -> probe.light == 1);
        probe.light = 0;
        // Halfway through the quiet period, the probe's report of light off is still ignored;
        // waitFor then sees it applied.
        idle(1500);
        assertTrue(a.SwitchLight.isChecked());
        waitFor(() -> !a.SwitchLight.isChecked());
    }

    @Test
    public void heatingGoesOffAbove42AndLowBatteryWarns() throws Exception {
        // Silences the probe's own status, so only these frames count.
        a.clientControl.setClosed(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that readings taken before the link closed do not count.
        a.dataT.clear();
        a.dataV.clear();
        // Eleven frames at 45 degrees with heating on, 3.0 volts and a tail of 0x3F.
        for (int i = 0; i < 11; i++) status(0, 1, 0, 45, 3.0, 0x3F);
        idle(100);
        assertFalse(a.SwitchFever.isChecked());
        // Heating is switched off in the control data too, not only on screen.
        assertEquals(0, a.controlData[4]);
        // 3.0 volts shows as 16 percent, low enough for the charge warning.
        assertEquals("16%", a.TVEle.getText().toString());
        assertEquals("45'C", a.TVTemp.getText().toString());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.close_fever)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.charge_battery)));
    }

    @Test
    public void statusWithWrongChecksumHeadOrTailIsIgnored() throws Exception {
        a.clientControl.setClosed(true);
        // A hand-built frame, a frame with tail 0x3E and the hand-built frame changed at its first
        // and eleventh bytes must all leave the light off.
        byte[] s = {0x33, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0x3F};
        a.GetStatusData(s, s.length);
        status(0, 0, 1, 30, 4, 0x3E);
        s[10] = 1;
        s[0] = 0x34;
        a.GetStatusData(s, s.length);
        idle(100);
        assertFalse(a.SwitchLight.isChecked());
        // The same status with tail 0x3F is accepted.
        status(0, 0, 1, 30, 4, 0x3F);
        idle(100);
        assertTrue(a.SwitchLight.isChecked());
    }

    private File takePhoto() throws Exception {
        int before = files(MyApplication.photoDir).length;
        press(a.btCapture);
        waitFor(() -> files(MyApplication.photoDir).length == before + 1);
        File photo = new File(MyApplication.photoDir, files(MyApplication.photoDir)[before]);
        // The file can appear before its bytes are written, so wait for content.
        waitFor(() -> photo.length() > 0);
        return photo;
    }

    @Test
    public void photoWithPermissionSavesTheNextFrame() throws Exception {
        grantStorage();
        byte[] photo = Files.readAllBytes(takePhoto().toPath());
        // The saved photo is the probe's frame at full width, 320.
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(photo)).getWidth());
    }

    @Test
    public void photoWithoutPermissionAsksAndSavesNothing() throws Exception {
        press(a.btCapture);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.need_storage_permission)));
        // The storage permission is requested instead.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        idle(500);
        assertEquals(0, files(MyApplication.photoDir).length);
    }

    @Test
    public void rotatedPhotoIsTheFrameTurned() throws Exception {
        grantStorage();
        a.cbRotate.performClick();
        closeVideo();
        // Capture is pressed before the frame arrives, so the next frame drawn is the one saved.
        press(a.btCapture);
        drawOwnFrame();
        waitFor(() -> files(MyApplication.photoDir).length == 1);
        File photo = new File(MyApplication.photoDir, files(MyApplication.photoDir)[0]);
        waitFor(() -> photo.length() > 0);
        BufferedImage image = ImageIO.read(photo);
        // Blue is now at x 5 and red at x 75 on row 30, so the colours have swapped sides.
        assertTrue(new Color(image.getRGB(5, 30)).getBlue() > 200 && new Color(image.getRGB(75, 30)).getRed() > 200);
    }

    @Test
    public void autoPhotoEveryThreeSecondsUntilPressedAgain() throws Exception {
        grantStorage();
        press(a.btAutoCaoture);
        assertEquals(View.VISIBLE, a.tvAutoPhoto.getVisibility());
        // The first photo comes soon after pressing, and the next one three seconds later.
        waitFor(() -> files(MyApplication.photoDir).length == 1);
        idle(3000);
        waitFor(() -> files(MyApplication.photoDir).length == 2);
        press(a.btAutoCaoture);
        // After the second press, 3.5 seconds add no photo.
        idle(3500);
        assertEquals(2, files(MyApplication.photoDir).length);
    }

    private File record() throws Exception {
        press(a.btRecorder);
        assertEquals(View.VISIBLE, a.recStateLayout.getVisibility());
        File video = new File(MyApplication.videoDir, a.RecordingName);
        // Just over a second makes the timer show 00:01.
        idle(1100);
        assertEquals("00:01", a.recTimeTxt.getText().toString());
        // Waits for a thumbnail and more than 20000 bytes of video before stopping.
        waitFor(() -> files(MyApplication.thumbnailDir).length == 1 && video.length() > 20000);
        press(a.btRecorder);
        return video;
    }

    private boolean scanned(File file) {
        for (Intent intent : shadowOf(a.getApplication()).getBroadcastIntents()) {
            // A recorded file is announced to the media scanner by a broadcast carrying the file's
            // URI.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(file).equals(intent.getData())) return true;
        }
        return false;
    }

    @Test
    public void recordingSavesThumbnailAndFramesAndIsScanned() throws Exception {
        File video = record();
        assertEquals(View.INVISIBLE, a.recStateLayout.getVisibility());
        assertTrue(scanned(video));
        byte[] frames = Files.readAllBytes(video.toPath());
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(frames)).getWidth());
        // ISO-8859-1 maps each byte to one character, so finding the JPEG start marker past offset
        // 2 shows that a second frame follows the first.
        assertTrue(new String(frames, "ISO-8859-1").indexOf("\u00FF\u00D8", 2) > 0);
    }

    @Test
    public void fileListShowsSavedPhotoAndVideo() throws Exception {
        grantStorage();
        String photo = takePhoto().getName(), video = record().getName();
        press(a.btFile);
        Intent started = shadowOf(a).getNextStartedActivity();
        // The list screen is built from the intent that the file button started.
        ListView list = Robolectric.buildActivity(FileDirActivity.class, started).setup().get().findViewById(R.id.lvFile);
        String shown = "";
        for (int i = 0; i < list.getCount(); i++) shown += list.getItemAtPosition(i) + "\n";
        assertTrue(shown.contains(photo + "\n") && shown.contains(video + "\n"));
    }

    @Test
    public void closeStopsDecoderAndLinksAndFinishes() throws Exception {
        waitFor(() -> a.timeNum > 0);
        press(a.btClose);
        // Closing finishes the activity and silences the video client at once.
        assertTrue(a.isFinishing() && a.client.isClosed);
        idle(200);
        int reads = a.timeNum, connected = probe.connections;
        idle(1500);
        // 1.5 seconds is longer than the control client's one-second retry pause, so no new read
        // and no reconnect mean that both links stopped.
        assertEquals(reads, a.timeNum);
        assertEquals(connected, probe.connections);
    }

    @Test
    public void backKeyAlsoStopsDecoderAndLinks() throws Exception {
        waitFor(() -> a.timeNum > 0 && !probe.controls.isEmpty());
        int open = probe.controls.size();
        a.onBackPressed();
        controller.pause().stop().destroy();
        // Fewer open control connections at the probe show that the control link was closed.
        waitFor(() -> a.client.isClosed && probe.controls.size() < open);
        int reads = a.timeNum;
        idle(300);
        assertEquals(reads, a.timeNum);
    }

    @Test
    public void frameIsNotDrawnWhenTheSurfaceGoesJustAfterTheCheck() throws Exception {
        closeVideo();
        ((ViewGroup) a.mSurfaceView.getParent()).removeView(a.mSurfaceView);
        // The check passes but the surface is gone; showView must still decode the frame, setting
        // dispWidth to 80, without throwing.
        a.surfaceDone = true;
        a.showView(jpeg(80, 60));
        assertEquals(80, a.dispWidth);
    }

    private void network(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A wifi NetworkInfo in the given state, as the system would send it.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        a.sendBroadcast(intent);
        // Runs the registered receiver now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiOffWarnsDisconnectStopsAndReconnectRestarts() throws Exception {
        a.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.wifi_disable)));
        network(NetworkInfo.State.DISCONNECTED);
        // Losing the network closes both clients and hides the video surface.
        assertTrue(a.client.isClosed && a.clientControl.isClosed);
        assertEquals(View.INVISIBLE, a.mSurfaceView.getVisibility());
        int connected = probe.connections;
        network(NetworkInfo.State.CONNECTED);
        assertFalse(a.client.isClosed || a.clientControl.isClosed);
        // Reconnecting reopens both clients, connects to the probe again and shows the surface.
        waitFor(() -> probe.connections > connected && a.mSurfaceView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void stopEndsAutoPhotoAndRecordingAndDropsVideoUntilStart() throws Exception {
        grantStorage();
        press(a.btAutoCaoture);
        press(a.btRecorder);
        File video = new File(MyApplication.videoDir, a.RecordingName);
        // Stopping ends auto capture and recording, and the recording is scanned.
        controller.pause().stop();
        assertFalse(a.isAutoCapture || a.isStartRecord);
        assertTrue(scanned(video));
        idle(300);
        int drawn = surface.framesDrawn;
        // After 300 ms to settle, 500 ms more must draw nothing while stopped.
        idle(500);
        assertEquals(drawn, surface.framesDrawn);
        controller.start().resume();
        // Start and resume bring the video back.
        waitFor(() -> surface.framesDrawn > drawn);
    }

    @Test
    public void wifiNameIsTheConnectedNetworkWithoutQuotes() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Probe-7");
        shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Runs getWIFISSID as on SDK level 28; the finally block puts 35 back so later tests see
        // it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals("Probe-7", a.getWIFISSID(a));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void streamFifoWrapsAroundStopsWhenFullAndReadsNothingWhenEmpty() {
        MainActivityDecode.StreamFifo fifo = a.new StreamFifo();
        // A ten-byte FIFO, small enough to trace the wrap-around by hand.
        fifo.capacity = 10;
        fifo.buffer = new byte[10];
        byte[] out = new byte[10];
        assertEquals(0, fifo.read(out, 10));
        assertEquals(8, fifo.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 8));
        assertEquals(6, fifo.read(out, 6));
        // With 7 and 8 still held, six more bytes reach the end of the buffer and wrap to the
        // start.
        assertEquals(6, fifo.write(new byte[]{9, 10, 11, 12, 13, 14}, 6));
        // Eight bytes are held, so only two of the five fit, filling all ten bytes with no empty
        // slot.
        assertEquals(2, fifo.write(new byte[]{15, 16, 17, 18, 19}, 5));
        assertEquals(0, fifo.write(new byte[]{20}, 1));
        assertEquals(10, fifo.read(out, 10));
        // Reading across the wrap returns the bytes in the order they were written.
        assertArrayEquals(new byte[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, out);
        assertEquals(0, fifo.read(out, 10));
    }
}
