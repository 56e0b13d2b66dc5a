/*
 * Shows a live picture feed from a connected device and controls the device's motors, heater and
 * light through an eight-byte command frame. Video packets arrive in GetBufferData and are joined
 * into whole JPEG frames on one worker thread. handleOriginalData checks each frame's size and
 * JPEG markers, and showView then draws it on the SurfaceView and pushes its bytes into the
 * StreamFifo ring buffer. Status packets arrive in GetStatusData, where their checksum is verified
 * and their values are copied into controlData and the switches on the UI thread. A user change
 * clears one of the isEdit flags, so for DELAYTIME milliseconds device reports cannot undo it, and
 * then mHandler sets the flag again. The native methods cover decoding, rotation, recording and
 * snapshots; initFFmpeg runs in onCreate, startDec runs after the surface exists, and the teardown
 * runs in onDestroy.
 */
package com.lg.vibratingspear.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import c.h.a.a_2;
import c.h.a.d_2;
import c.h.a.f_2;
import c.h.a.g;
import c.j.a.e_2;

import com.lg.vibratingspear.MyApplication;
import com.lg.vibratingspear.R;
import com.lg.vibratingspear.widget.CustomButton;
import com.lg.vibratingspear.widget.wheelview.view.WheelView;

import com.jakewharton.rxbinding2.view.RxView;

import f.a.a.a.b.c_2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GetBufferData, GetStatusData and onNotchPropertyCallback are the overrides of the implemented
 * interfaces; the last one is empty.
 */
public class MainActivityDecode extends BaseActivity implements a_2, d_2, c_2 {
    public static final String TAG = "MainActivity";

    /**
     * Stays null until onCreate creates it, and onCreate does so before it registers the surface
     * callback that resets the FIFO's flags.
     */
    public StreamFifo streamFiFo = null;

    //连接服务器的客户端
    public f_2 client;

    //连接控制服务器的客户端
    public g clientControl;

    //整体控制命令 0xAC|单向电机|双向|电磁转速|发热|照明值|校验值|0xAF
    public byte[] controlData = new byte[8];

    // 单向电机
    public WheelView wheel_view_Vibra;
    /**
     * Created only after the wheel's touch listener is attached; the listener first runs on a
     * touch after onCreate returns, so the field is set by then.
     */
    public c.h.a.j.m.a.a_2 wheelViewController_Vibra;
    /**
     * The selection listener parses the chosen label rather than using its index, so picking "3"
     * sends speed byte 3. A status value n in 1..9 selects index n-1, which is the label n.
     */
    public String[] data_Vibra = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    // 双向电机
    public WheelView wheel_view_Electromagnetism;
    public c.h.a.j.m.a.a_2 wheelViewController_Electromagnetism;
    /**
     * Unlike the single-direction wheel, this wheel's listener sends the index, so label "3"
     * (index 2) sends 2. Status values 0..9 select the index directly.
     */
    public String[] data_Electromagnetism = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    public int isShow = 0;
    public boolean isStop = false;
    // 显示开关与图片旋转
    public CheckBox cbShow, cbRotate;
    // 获取启动SharedPreferences
    public c.h.a.i.d_2 mSharedPreferencesHelper;

    // 发热
    public Switch SwitchFever;
    // 照明
    public Switch SwitchLight;
    // 双向电机
    public Switch SwitchElectromagnetism;
    // 单向电机
    public Switch SwitchVibra;
    public String[] array2;
    //温度
    public TextView TVTemp;
    //电量
    public TextView TVEle;
    public String[] array;
    //单向/双向电机标签
    public TextView tempTV, tempTV2;
    /**
     * Holds the voltage formatted to one decimal, with any comma changed to a dot so that
     * Double.parseDouble can read it back when the locale uses a comma decimal separator.
     */
    public String tempValue;

    /**
     * Placeholder size until the first decoded frame arrives; showView overwrites both with the
     * bitmap's size. Drawing uses mWidth and mHeight instead.
     */
    public int dispWidth = 640, dispHeight = 480;

    //开关显示布局
    public LinearLayout ll_left, ll_right;

    /**
     * Read from the "isRotate" preference in onCreate; when true, showView rotates each frame
     * natively and encodes it back to JPEG.
     */
    public boolean isRotate;
    /**
     * True from surfaceCreated until surfaceDestroyed; showView draws nothing while it is false.
     */
    public boolean surfaceDone = false;
    /**
     * Set by onStop and cleared by onStart; GetBufferData drops every packet while it is set.
     */
    public boolean isFinishReceiveData = false;
    /**
     * Toggled by the recorder button and cleared by onStop and onDestroy when they stop a running
     * recording.
     */
    public boolean isStartRecord = false;
    public boolean isRecording = false;
    public boolean isSaveMP4 = false;
    /**
     * Read on every frame by showView, so a toggle takes effect with the next frame drawn.
     */
    public boolean isMultiScreen = false;
    public boolean isThumbnail = false;

    /**
     * Locked once per frame in showView and always posted back in its finally block.
     */
    public Canvas mCanvas;
    public SurfaceView mSurfaceView;
    public SurfaceHolder mSurfaceHolder;
    /**
     * mWidth and mHeight come from surfaceChanged and size the drawing rectangle; recTime counts
     * half-second ticks of mRecRunnable.
     */
    public int mWidth, mHeight, recTime = 0;
    /**
     * JPEG bytes of the last frame, rotated when isRotate is set; the capture task saves whatever
     * this field holds at the moment it runs.
     */
    public byte[] dataRoate;
    /**
     * One monitor guards every StreamFifo method; write calls available while it already holds the
     * lock, which works because Java monitors are reentrant.
     */
    public static Object lockObject = new Object();
    /**
     * Last decoded frame; showView reads its size and draws it.
     */
    public Bitmap mBitMap;
    public ImageView recImg;
    public TextView recTimeTxt;
    public LinearLayout recStateLayout;
    /**
     * Passed with the storage permission into the compose step of the capture button's click
     * stream.
     */
    public e_2 rxPermissions;

    public CustomButton btClose, btFile, btHidden, btCapture, btRecorder, btMultiScreen, btAutoCaoture;

    /**
     * The capture pool has five threads, so several snapshot writes can run at once.
     */
    public ExecutorService executorCaptureData, executorTranserMP4;

    /**
     * One-shot timer that calls startDec 100 ms after the surface is created; it is cancelled and
     * replaced on each surfaceCreated and cancelled by close and onDestroy.
     */
    public Timer DecTimer;
    public WifiManager wifiManager;
    /**
     * Set to "<millis>.mp4" when recording starts; the thumbnail path and mHandler case 8 are
     * derived from it.
     */
    public String RecordingName;
    // jni 方法
    public native void initFFmpeg();

    /**
     * Called by both the close button and onDestroy, after the decode timer is cancelled.
     */
    public native void endFFmpeg();

    /**
     * Runs on the DecTimer thread, not the UI thread; stopDec is called from surfaceDestroyed.
     */
    public native void startDec();

    public native void stopDec();

    /**
     * Used by showView only when isRotate is set; the result becomes mBitMap.
     */
    public native Bitmap rotateBitmap(Bitmap data);

    /**
     * Receives the full target path under MyApplication.videoDir; stopRecode ends it from the
     * button, onStop or onDestroy.
     */
    public native void startRecode(String full_path);

    public native void stopRecode();

    /**
     * Receives a full file path; the recorder button uses it for the thumbnail.
     */
    public native void capture(String full_path);

    public native void setSurface(Surface surface);

    // 加载jni依赖
    static {
        // Runs once, when the class is initialised, so the library is loaded before any native
        // method can be called; if the library is missing, loading the class fails.
        System.loadLibrary("mjpegdec");
    }

    /**
     * Counts calls to syncStream; it is only logged.
     */
    public int timeNum = 0;

    /**
     * Joins a reading from two bytes as (num1 unsigned << 4) + num2. num2 is added as a signed
     * byte. Example: num1 0x40 and num2 5 give 1024 + 5 = 1029. With the heater on or the two-way
     * motor switch checked, 100 is added for 1129, which GetStatusData scales by 6.6 / 4096 to
     * about 1.82.
     */
    public int getV(byte num1, byte num2) {
        //转为int
        int value = (num1 & 0xFF);
        //向左移动4位
        value = (value << 4);
        //加上低位
        value += (num2);

        Log.d(TAG,"电压值===" + value);
        //发热或双向电机开启时，电压补偿100
        if (isFever || SwitchElectromagnetism.isChecked()) {
            // isFever is kept in step by both the heater listener and the status packets, so the
            // offset follows whichever set it last.
            value = value + 100;
            Log.d(TAG,"电压值*1.2==" + value);

        }

        return value;
    }

    /**
     * Same joining as getV, then doubled: num1 0x0A and num2 4 give 160 + 4 = 164, then 328, which
     * GetStatusData shows after dividing by 100.
     */
    public int getTempData(byte num1, byte num2) {
        //转为int
        int value = (num1 & 0xFF);
        //向左移动4位
        value = (value << 4);
        //加上低位
        value += (num2);
        //乘以2
        return 2 * value;
    }

    /**
     * Masks a signed byte to 0..255, so -1 becomes 255, and prints both forms.
     */
    private int byteToInt(byte b) {
        System.out.println("byte 是:" + b);
        int d = b & 255;
        System.out.println("int 是:" + d);
        return d;
    }

    /**
     * The temperature format has no decimals and the voltage format has one. Both follow the
     * default locale, which is why the voltage string may contain a comma.
     */
    public DecimalFormat mDecimalFormatT = new DecimalFormat("0"), mDecimalFormatV = new DecimalFormat("0.0");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById below, since the views come from this layout.
        setContentView(R.layout.content_main_decode);
        // Prepares the native side early; decoding itself only starts later, from the surface
        // callback.
        initFFmpeg();
        streamFiFo = new StreamFifo();
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        f.a.a.a.a_2.b().a(this, this);
        // Taken from the application context; the broadcast receiver calls it again on reconnect.
        wifiManager = (WifiManager) getApplication().
                getApplicationContext().getSystemService(WIFI_SERVICE);
        //初始化双向电机轮询控制
        wheel_view_Electromagnetism = findViewById(R.id.wheel_view_Electromagnetism);
        wheel_view_Electromagnetism.setData(data_Electromagnetism);
        wheel_view_Electromagnetism.setWheelTextSize(50);
        wheel_view_Electromagnetism.setWheelTextAlign(0);
        // Sends every touch to the controller and returns true, so the event counts as consumed
        // here.
        wheel_view_Electromagnetism.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                wheelViewController_Electromagnetism.onTouchEvent(event);
                return true;
            }
        });
        // A picked speed clears isEditSS so that status packets cannot move the wheel back.
        // Message 7 sets it again after DELAYTIME. Removing any pending 7 first makes each new
        // pick restart the full 3000 ms window.
        wheel_view_Electromagnetism.setStateValueListener(new WheelView.b_2() {
            @Override
            public void onStateValueChanged(int index, String stateValue) {
                isEditSS = false;
                // Sends the wheel index, not the label: label "1" at index 0 sends 0.
                controlData[3] = (byte) (index);//电磁转速#3
                sendControl("双向电磁stateValue");
                mHandler.removeMessages(7);
                mHandler.sendEmptyMessageDelayed(7, DELAYTIME);
            }
        });
        wheelViewController_Electromagnetism = new c.h.a.j.m.a.a_2(wheel_view_Electromagnetism);
        //初始化单向电机轮询控制
        wheel_view_Vibra = findViewById(R.id.wheel_view_Vibra);
        wheel_view_Vibra.setData(data_Vibra);
        wheel_view_Vibra.setWheelTextSize(50);
        wheel_view_Vibra.setWheelTextAlign(0);
        wheel_view_Vibra.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                wheelViewController_Vibra.onTouchEvent(event);
                return true;
            }
        });
        wheel_view_Vibra.setStateValueListener(new WheelView.b_2() {
            @Override
            public void onStateValueChanged(int index, String stateValue) {
                isEditZD = false;
                // Every label in data_Vibra is a decimal digit, so the parse cannot fail here.
                int n = Integer.parseInt(stateValue);
                controlData[1] = ((byte) (n));//单向电机#1
                sendControl("单向电机stateValue");
                // Same window as the other controls: message 6 restores isEditZD 3000 ms after the
                // last pick.
                mHandler.removeMessages(6);
                mHandler.sendEmptyMessageDelayed(6, DELAYTIME);
            }
        });
        wheelViewController_Vibra = new c.h.a.j.m.a.a_2(wheel_view_Vibra);

        //开关
        SwitchFever = findViewById(R.id.SwitchFever);
        SwitchLight = findViewById(R.id.SwitchLight);
        SwitchElectromagnetism = findViewById(R.id.SwitchElectromagnetism);
        SwitchVibra = findViewById(R.id.SwitchVibra);
        TVTemp = findViewById(R.id.TVTemp);
        TVEle = findViewById(R.id.TVEle);
        tempTV2 = findViewById(R.id.tempTV2);
        tempTV = findViewById(R.id.tempTV);
        array = getResources().getStringArray(R.array.array);
        array2 = getResources().getStringArray(R.array.array2);
        //发热-监听
        SwitchFever.setOnCheckedChangeListener(listen_SwitchFever);
        //照明-监听
        SwitchLight.setOnCheckedChangeListener(listen_SwitchLight);
        //电磁转速-监听
        SwitchElectromagnetism.setOnCheckedChangeListener(listen_SwitchElectromagnetism);
        //单向电机-监听
        SwitchVibra.setOnCheckedChangeListener(listen_SwitchSwitchVibra);
        recImg = findViewById(R.id.recStatePlay);
        recTimeTxt = findViewById(R.id.recTimePlay);
        tvAutoPhoto = findViewById(R.id.tvAutoPhoto);
        tvAutoPhoto.setVisibility(View.INVISIBLE);
        btAutoCaoture = findViewById(R.id.btAutoCaoture);
        // Starting auto-capture posts autoCapture at once, and it then repeats every 3000 ms;
        // stopping removes it. The flag flips only after the branch, so the branch tests the old
        // state.
        btAutoCaoture.setOnClickListener(v -> {
            if (!isConnect()) {
                showToast(getString(R.string.connect_wifi));
                return;
            }
            if (isAutoCapture) {
                btAutoCaoture.setBackground(getDrawable(R.mipmap.ic_auto_cam));
                mHandler.removeCallbacks(autoCapture);
                tvAutoPhoto.setVisibility(View.INVISIBLE);
            } else {
                tvAutoPhoto.setVisibility(View.VISIBLE);
                btAutoCaoture.setBackground(getDrawable(R.mipmap.ic_auto_cam_color));
                mHandler.post(autoCapture);
            }
            isAutoCapture = !isAutoCapture;
        });
        //开关-显示布局
        ll_left = findViewById(R.id.ll_left);
        ll_right = findViewById(R.id.ll_right);
        // Both switch panels stay hidden until cbShow is checked.
        ll_left.setVisibility(View.INVISIBLE);
        ll_right.setVisibility(View.INVISIBLE);

        cbShow = findViewById(R.id.cbShow);
        cbShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                //选中时显示两侧开关布局
                if (arg1) {
                    ll_left.setVisibility(View.VISIBLE);
                    ll_right.setVisibility(View.VISIBLE);
                } else {
                    ll_left.setVisibility(View.INVISIBLE);
                    ll_right.setVisibility(View.INVISIBLE);
                }
            }
        });

        //图片旋转
        mSharedPreferencesHelper = new c.h.a.i.d_2(this);
        // Defaults to false when the preference has never been written.
        isRotate = mSharedPreferencesHelper.preferences.getBoolean("isRotate", false);
        cbRotate = findViewById(R.id.cbRotate);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write the preference back.
        cbRotate.setChecked(isRotate);
        cbRotate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                //选中为旋转模式,存储数据
                isRotate = arg1;
                mSharedPreferencesHelper.editor.putBoolean("isRotate", isRotate);
                // commit writes synchronously, so the choice is stored before the next frame is
                // rotated.
                mSharedPreferencesHelper.editor.commit();
            }
        });
        recStateLayout = findViewById(R.id.recStatePlayLayout);
        recStateLayout.setVisibility(View.INVISIBLE);
        btClose = findViewById(R.id.btClose);
        btFile = findViewById(R.id.btFile);
        btHidden = findViewById(R.id.btHidden);
        btCapture = findViewById(R.id.btCapture);
        btRecorder = findViewById(R.id.btRecorder);
        btMultiScreen = findViewById(R.id.btMultiScreen);

        mSurfaceView = findViewById(R.id.mSurfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Surface lifetime drives the decoder: creation schedules startDec and destruction calls
        // stopDec.
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceDone = true;
                Log.d(TAG,"surfaceCreated");
                // Marking the FIFO empty makes available report 0 until the next write; readPos
                // and writePos keep their values.
                streamFiFo.empty = true;
                streamFiFo.full = false;
                surfaceDone = true;
                // A cancelled java.util.Timer cannot take new tasks, so a new Timer is built each
                // time, and cancelling the old one leaves at most one pending startDec.
                if (null != DecTimer) DecTimer.cancel();
                DecTimer = new Timer();
                final TimerTask task = new TimerTask() {
                    public void run() {
                        startDec();
                        Log.d(TAG,"DecTimer");
                    }
                };
                // Runs once, 100 ms later, on the timer's own thread.
                DecTimer.schedule(task, 100);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // showView draws each frame into 0..mWidth by 0..mHeight.
                mWidth = width;
                mHeight = height;
                Log.d(TAG,"surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceDone = false;
                Log.d(TAG,"surfaceDestroyed");
                // Called on the surface callback thread once the surface is gone.
                stopDec();

            }
        });

        // The timer is set to null so that the null check in onDestroy, which runs after finish(),
        // skips it.
        btClose.setOnClickListener(v -> {
            if (DecTimer != null) {
                DecTimer.cancel();
                DecTimer.purge();
                DecTimer = null;
            }
            endFFmpeg();
            closeClient();
            clientControl.close();
            Log.d(TAG, " finish()");
            finish();
        });

        // Opens the file browser activity; the feed activity stays on the back stack.
        btFile.setOnClickListener(v -> {
            startActivity(new Intent(MainActivityDecode.this, FileDirActivity.class));
        });
        rxPermissions = new e_2(this);
        //点击拍照前请求存储权限
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The subscriber gets one boolean per click after the permission step: true arms isCapture
        // so the next frame is saved, and false shows the need-permission toast.
        RxView.clicks(btCapture).compose(new c.j.a.c_2(rxPermissions, permissions)).subscribe(aBoolean -> {
            if (aBoolean) {
                if (!isConnect()) {
                    showToast(getResources().getString(R.string.connect_wifi));
                    return;
                }
                c.b.a.m.f_2.playSound(this, R.raw.shutter);
                isCapture = true;
            } else {
                Toast.makeText(this, R.string.need_storage_permission, Toast.LENGTH_LONG).show();
            }
        });
        // Stopping finalises the file with stopRecode after resetting the timer display. Starting
        // needs c.b.a.m.f_2.getFreeMb() to return more than 100; otherwise only the storage
        // warning is shown.
        btRecorder.setOnClickListener(v -> {
            if (!isConnect()) {
                showToast(getString(R.string.connect_wifi));
                return;
            }
            if (isStartRecord) {
                clearRecState();
                isStartRecord = false;
                isRecording = false;
                isSaveMP4 = true;
                btRecorder.setBackground(getDrawable(R.mipmap.ic_video));
                stopRecode();
            } else {
                if (c.b.a.m.f_2.getFreeMb() > 100L) {
                    setRecState();
                    isStartRecord = true;
                    isRecording = true;
                    isSaveMP4 = false;
                    isThumbnail = true;
                    // Example: starting at millis 1700000000000 names the video 1700000000000.mp4.
                    RecordingName = System.currentTimeMillis() + ".mp4";
                    btRecorder.setBackground(getDrawable(R.mipmap.ic_video_color));
                    // The thumbnail shares the video's base name: <millis>.jpg under
                    // MyApplication.thumbnailDir and <millis>.mp4 under MyApplication.videoDir. It is captured
                    // before recording starts.
                    capture(MyApplication.thumbnailDir +File.separator + RecordingName.replace(".mp4", ".jpg"));
                    startRecode(MyApplication.videoDir + File.separator + RecordingName);
                } else {
                    Toast.makeText(MainActivityDecode.this, R.string.storage_warning, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Only swaps the icon and flips the flag; showView does the split drawing.
        btMultiScreen.setOnClickListener(v -> {
            if (!isConnect()) {
                showToast(getString(R.string.connect_wifi));
                return;
            }
            if (isMultiScreen) {
                btMultiScreen.setBackground(getDrawable(R.mipmap.ic_vr));
            } else {
                btMultiScreen.setBackground(getDrawable(R.mipmap.ic_vr_color));
            }
            isMultiScreen = !isMultiScreen;
        });
        // Buffer into which GetBufferData gathers frame chunks; it is replaced after every
        // completed frame.
        baos = new ByteArrayOutputStream();
        // A single thread keeps packet handling in arrival order and confines baos and isContent
        // to one thread.
        executorHandleData = Executors.newSingleThreadExecutor();
        executorRecorderData = Executors.newSingleThreadExecutor();
        executorCaptureData = Executors.newFixedThreadPool(5);
        executorTranserMP4 = Executors.newSingleThreadExecutor();
        // Sets the header, trailer and checksum before any listener can call sendControl.
        initContrilData();
        client = new f_2(this, this);
        // requestStream(true) is called before connect; the receiver repeats it on reconnect, and
        // closeClient undoes it.
        client.requestStream(true);
        client.connect();
        Log.d(TAG, "设备已连接");
        clientControl = new g(this, this);
        // The closed flag is cleared before connect; the receiver sets it on disconnect and clears
        // it again before reconnect.
        clientControl.setClosed(false);
        clientControl.connect();
        IntentFilter intentFilter = new IntentFilter();
        //WIFI开关
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        //网络连接状态的改变
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //更详细的wifi扫描结果改变
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * 关闭已连接的服务器
     */
    public void closeClient() {
        // Marks the client closed before turning the stream request off; the receiver reverses
        // both on reconnect.
        client.isClosed = true;
        client.requestStream(false);
    }

    public void initContrilData() {
        controlData[0] = (byte) 0xAC;//协议头 0xAC
        controlData[1] = 0;//单向电机#1
        controlData[2] = 0;//双向电机#2
        controlData[3] = 0;//电磁转速#3
        controlData[4] = 0;//发热#4
        controlData[5] = 0;//照明值#5
        // Bytes 1..5 are all zero here, so the checksum starts as 0.
        controlData[6] = (byte) ((controlData[1] ^ controlData[2] ^controlData[3] ^ controlData[4] ^ controlData[5]) & 0xFF);//校验值 #6
        controlData[7] = (byte) (0xAF);//协议尾0xAF #7
    }

    /**
     * 控制命令写入
     * 校验值 = 单向电机#1^双向电机#2^电磁转速#3^发热#4^照明值#5
     */
    public void sendControl(String flag) {
        Log.d("MainActivityflag", flag + "--controlData[1]--" + controlData[1]);
        // Listeners and status packets change bytes 1..5 without touching the checksum, so it is
        // computed again just before each send. Example: bytes 5,1,1,0,1 XOR to 4, so the frame is
        // AC 05 01 01 00 01 04 AF.
        controlData[6] = (byte) ((controlData[1] ^ controlData[2] ^controlData[3] ^ controlData[4] ^ controlData[5]) & 0xFF);
        //消息发送
        clientControl.send(controlData);
    }

    /**
     * 监听双向电机开关
     */
    public CompoundButton.OnCheckedChangeListener listen_SwitchElectromagnetism = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            // isPressed is true only during a user touch, so programmatic setChecked calls, such
            // as those from GetStatusData, send no command.
            if(!arg0.isPressed()){
                return;
            }
            Log.d(TAG, "触发伸缩");
            // Only the on/off flag is shielded here; isEditSS is left as it is.
            isEditSwitchSS = false;
            if (arg1) {
                // Turning the motor on sets the speed byte to 1 and moves the wheel to the same
                // index, 1.
                controlData[2] = 1;//双向电机#2
                controlData[3] = 1;//电磁转速#3
                wheel_view_Electromagnetism.setSelectedIndex(1, false);
                wheel_view_Electromagnetism.setVisibility(View.VISIBLE);
                tempTV2.setVisibility(View.VISIBLE);
            } else {
                controlData[2] = 0;//双向电机#2
                controlData[3] = 0;//电磁转速#3
                wheel_view_Electromagnetism.setVisibility(View.INVISIBLE);
                tempTV2.setVisibility(View.INVISIBLE);
            }
            sendControl("电磁使能");
            // Removing any pending 5 before posting a new one makes quick repeated toggles push
            // the 3000 ms window forward.
            mHandler.removeMessages(5);
            mHandler.sendEmptyMessageDelayed(5,DELAYTIME);
        }
    };


    /**
     * 监听单向电机开关
     */
    public CompoundButton.OnCheckedChangeListener listen_SwitchSwitchVibra = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            if(!arg0.isPressed()){
                return;
            }
            Log.d(TAG, "触发震动");
            isEditZD = false;
            if (arg1) {
                // Switching on sends speed 1 and shows index 0, which is the label "1", so the
                // wheel and the command agree.
                controlData[1] = 0x01;//单向电机#1
                wheel_view_Vibra.setSelectedIndex(0, false);
                wheel_view_Vibra.setVisibility(View.VISIBLE);
                tempTV.setVisibility(View.VISIBLE);

            } else {
                controlData[1] = 0x00;//单向电机#1
                wheel_view_Vibra.setVisibility(View.INVISIBLE);
                tempTV.setVisibility(View.INVISIBLE);

            }
            sendControl("单向电机onCheckedChanged");
            mHandler.removeMessages(6);
            mHandler.sendEmptyMessageDelayed(6,DELAYTIME);
        }
    };

    /**
     * 监听发热开关
     */
    public CompoundButton.OnCheckedChangeListener listen_SwitchFever = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            // This listener has no isPressed check, so it also sends a command when GetStatusData
            // calls SwitchFever.toggle() on overheating.
            isEditFever = false;
            Log.d(TAG, "发热触发监听");

            if (arg1) {
                controlData[4] = 1;//发热#4
                // getV reads this to add its voltage offset.
                isFever = true;
            } else {
                controlData[4] = 0;//发热#4
                isFever = false;

            }
            sendControl("发热");
            //移除消息，延时再次更新UI
            mHandler.removeMessages(4);
            mHandler.sendEmptyMessageDelayed(4, DELAYTIME);
        }
    };


    /**
     * 监听光源开关
     */
    public CompoundButton.OnCheckedChangeListener listen_SwitchLight = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            // Like the motor switches, only user touches get past this check.
            if(!arg0.isPressed()){
                return;
            }
            isEditLight = false;
            Log.d(TAG, "照明触发监听");
            if (arg1) {
                controlData[5] = 1;//照明值#5
                isLight = true;

            } else {
                controlData[5] = 0;//照明值#5
                isLight = false;
            }
            //移除消息，延时再次更新UI
            sendControl("照明");
            mHandler.removeMessages(3);
            mHandler.sendEmptyMessageDelayed(3, DELAYTIME);
        }
    };

    //控制命令是否编辑
    //收到回调的状态是否与手机的状态一致   是=》不更新UI      否==>更新ui
    //编辑状态和不编辑状态

    public static final long DELAYTIME = 3000;
    public volatile boolean isFever = false;  //发热是否开启
    public volatile boolean isEditFever = true;//发热状态是否可由设备回调更新，默认可以
    public boolean isLight = false;  //照明是否开启
    public volatile boolean isEditLight = true;//照明状态是否可由设备回调更新，默认可以
    public volatile boolean isEditSwitchSS = true;//双向电机开关是否可由设备回调更新，默认可以
    public volatile boolean isEditSS = true;//双向电机转速是否可由设备回调更新，默认可以
    public volatile boolean isEditZD = true;//单向电机转速是否可由设备回调更新，默认可以

    public byte[] test = {(byte) 0xf2, (byte) 0xf2, (byte) 0xf1, (byte) 0xf2, (byte) 0xf3, (byte) 0xff, (byte) 0xd8,
            (byte) 0xff, (byte) 0xe0, (byte) 0x00, (byte) 0x10, (byte) 0x4A, (byte) 0x46, (byte) 0x49, (byte) 0x46, (byte) 0xff, (byte) 0xd9};

    /**
     * JPEG start-of-image FF D8 and end-of-image FF D9; handleOriginalData accepts a frame only
     * when it begins and ends with them.
     */
    public final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8}, EOF_MARKER = {(byte) 0xFF, (byte) 0xD9};

    /**
     * Ring buffer of 4 * 1024 * 1024 = 4194304 bytes. Because readPos == writePos can mean either
     * empty or full, the empty and full flags tell the two apart. showView writes each frame's
     * bytes and syncStream reads them.
     */
    public class StreamFifo {
        public int capacity = 4 * 1024 * 1024;
        public byte[] buffer = new byte[capacity];

        public int readPos = 0;
        public int writePos = 0;

        public boolean empty = true;
        public boolean full = false;

        /**
         * Example: with readPos 4194000 and writePos 100 the data wraps, so 4194304 - (4194000 -
         * 100) = 404 bytes are stored. When readPos equals writePos and the FIFO is not empty, the
         * result is the full capacity.
         */
        public int available() {
            synchronized (lockObject) {
                if (empty == true) return 0;
                if (writePos > readPos)
                    return (writePos - readPos);
                else
                    return (capacity - (readPos - writePos));
            }
        }

        /**
         * Returns the number of bytes stored. A call with WriteSize < 1, or one made while full,
         * returns 0 and leaves full set.
         */
        public int write(byte[] WriteData, int WriteSize) {
            synchronized (lockObject) {
                int len = 0;
                int realWriteSize = WriteSize;
                int used = available();

                if (WriteSize < 1 || full) {
                    full = true;
                    Log.d(TAG,"满FiFoWrite====" + used);
                    return 0;
                }

                // The data fits only when the free space is strictly larger. Otherwise it is cut
                // to the free space and full is set: with 4194000 used and WriteSize 500, only 304
                // bytes are stored.
                if ((capacity - used) > WriteSize)
                    full = false;
                else {
                    realWriteSize = capacity - used;
                    full = true;
                }

                if (empty)
                    empty = false;

                // When the free space wraps past the end, the copy is split. Example: writePos
                // 4194000 and 500 bytes put 304 at the end and 196 at index 0, leaving writePos at
                // 196.
                if (writePos >= readPos) {
                    if ((capacity - writePos) >= realWriteSize) {
                        System.arraycopy(WriteData, 0, buffer, writePos, realWriteSize);
                        writePos = (writePos + realWriteSize) < capacity ? (writePos + realWriteSize) : 0;
                    } else {
                        len = capacity - writePos;
                        System.arraycopy(WriteData, 0, buffer, writePos, len);
                        System.arraycopy(WriteData, len, buffer, 0, realWriteSize - len);

                        writePos = writePos + realWriteSize - capacity;
                    }
                } else {
                    // The free space lies between writePos and readPos here, so one copy covers
                    // it.
                    System.arraycopy(WriteData, 0, buffer, writePos, realWriteSize);
                    writePos = (writePos + realWriteSize) >= capacity ? (writePos + realWriteSize - capacity) : (writePos + realWriteSize);
                }
                Log.d(TAG,"写入FiFoWrite====" + realWriteSize);
                return realWriteSize;
            }
        }

        /**
         * Returns the number of bytes copied into readData. A read asking for no more than is
         * stored takes all of it and marks the FIFO empty, and any successful read clears full.
         */
        public int read(byte[] readData, int readSize) {
            synchronized (lockObject) {
                int realReadSize = readSize;
                int used = available();

                if (readSize < 1 || empty || (used == 0)) {
                    Log.d(TAG,"空FiFoRead====" + used);
                    return 0;
                }

                if (used > readSize) {
                    empty = false;
                } else {
                    empty = true;
                    realReadSize = used;
                }

                if (full)
                    full = false;

                // Data that does not wrap is copied in one piece. Example of wrapped data: readPos
                // 4194200 and 300 bytes read take 104 from the end and 196 from index 0, and
                // readPos becomes 196.
                if (writePos > readPos) {
                    System.arraycopy(buffer, readPos, readData, 0, realReadSize);
                    readPos += realReadSize;
                } else {
                    if (realReadSize > (capacity - readPos)) {
                        System.arraycopy(buffer, readPos, readData, 0, capacity - readPos);
                        System.arraycopy(buffer, 0, readData, capacity - readPos, realReadSize - (capacity - readPos));
                    } else {
                        System.arraycopy(buffer, readPos, readData, 0, realReadSize);
                    }
                    readPos = (readPos + realReadSize) >= capacity ? (readPos + realReadSize - capacity) : (readPos + realReadSize);
                }
                Log.d(TAG,"读取FiFoRead====" + realReadSize);
                return realReadSize;
            }
        }

    }

    /**
     * Ticks every 500 ms. Even ticks update the text and show the dot, odd ticks hide it, so the
     * dot blinks once per second. Example: recTime 124 gives s = 62, then m = 1 and s = 2, shown
     * as "01:02".
     */
    public Runnable mRecRunnable = new Runnable() {
        @Override
        public void run() {
            recTime++;
            int m, s;
            s = recTime / 2;
            m = s / 60;
            s = s % 60;
            if (recTime % 2 == 0) {
                recTimeTxt.setText(String.format("%02d:%02d", m, s));
                recImg.setVisibility(View.VISIBLE);
            } else {
                recImg.setVisibility(View.INVISIBLE);
            }
            mHandler.postDelayed(mRecRunnable, 500);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so every case runs on the UI thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent for each video packet, this shows the surface again after the receiver hid
                // it on disconnect.
                case 1: {
                    mSurfaceView.setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    mSurfaceView.setVisibility(View.VISIBLE);
                    break;
                }
                // Cases 3 to 7 end the edit windows that the listeners opened, letting status
                // packets update those controls again.
                case 3: {
                    isEditLight = true;
                    break;
                }
                case 4: {
                    isEditFever = true;
                    break;
                }
                case 5: {
                    isEditSwitchSS = true;
                    break;
                }
                case 6: {
                    isEditZD = true;
                    break;
                }
                case 7: {
                    isEditSS = true;
                    break;
                }
                // Asks the media scanner to index the finished recording under MyApplication.videoDir.
                case 8: {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File f = new File(MyApplication.videoDir + File.separator + RecordingName);
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                    break;
                }
            }
        }
    };


    /**
     * Reads two bytes with the low byte first: {0x34, 0x12} gives 0x1234 = 4660. Any other array
     * length gives 0.
     */
    public int bytes2int(byte[] b) {
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        if (b.length == 2) {//两字节，低位在前
            temp = b[1] & mask;
            res |= temp;
            res <<= 8;
            temp = b[0] & mask;
            res |= temp;
        }
        return res;
    }

    @Override
    public void GetBufferData(byte[] buf, int lenth) {
        // Sent before the stop check, so the surface is shown even while packets are being
        // dropped.
        mHandler.sendEmptyMessage(1);

        Log.d("视频流数据源","视频流数据源="+buf.length);
        if (isFinishReceiveData) return;
        // Packet layout as read here: byte 2 is the type, bytes 4-5 hold the payload length, the
        // payload starts at byte 8, and a type-1 packet also carries the whole frame's length in
        // bytes 6-7. Type 2 starts a frame, other types append while isContent is set, and type 1
        // adds the last chunk and hands the frame on.
        executorHandleData.execute(new Runnable() {
            @Override
            public void run() {
                // A packet shorter than 8 bytes cannot hold the header read below.
                if (buf.length < 8) return;
                byte type = buf[2];
                byte[] bTotal = Arrays.copyOfRange(buf, 4, 6);
                int length = bytes2int(bTotal);
                if (type == 0x01) {
                    // Cleared so that stray middle packets after a frame's end are ignored until
                    // the next type-2 packet.
                    isContent = false;
                    byte[] lenTotal = Arrays.copyOfRange(buf, 6, 8);
                    int lTotal = bytes2int(lenTotal);
                    try {
                        // Unlike the other branches, this write has no length check. An
                        // out-of-range length throws before anything is written, so the frame
                        // handed on is short and fails the length test in handleOriginalData.
                        baos.write(buf, 8, length);
                    } catch (java.lang.IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        Log.d(TAG, "IndexOutOfBoundsException-->" + Arrays.copyOfRange(buf, 4, 6)[0] + "-->" + Arrays.copyOfRange(buf, 4, 6)[1]);
                    }
                    // Example: a 2500-byte frame sent as type 2 (1000 bytes), then another type
                    // (1000 bytes), then type 1 (500 bytes, total 2500) gathers 2500 bytes, which
                    // passes the length test.
                    handleOriginalData(baos.toByteArray(), lTotal); //拼接好的完整的一个一个结构体
                    baos = new ByteArrayOutputStream();
                } else if (type == 0x02) {
                    isContent = true;
                    // A new frame always starts from an empty buffer, which discards any
                    // unfinished earlier frame.
                    baos = new ByteArrayOutputStream();
                    if (length <= buf.length - 8) {
                        baos.write(buf, 8, length);
                    }

                } else {
                    if (isContent && length <= buf.length - 8) {
                        baos.write(buf, 8, length);
                    }
                }
            }
        });
    }

    @Override
    public void GetStatusData(byte[] buf, int lenth) {

        // The checksum is the XOR of bytes 1 to 9; a packet counts only if byte 0 is 0x33, byte 11
        // is 0x3f and byte 10 equals this value.
        byte n = (byte) ((buf[1] ^ buf[2] ^ buf[3] ^ buf[4] ^ buf[5] ^ buf[6]
                ^ buf[7] ^ buf[8] ^ buf[9]) & 0xff);

        Log.d(TAG, "校验结果单向电机" + buf[1] + "电磁使能" + buf[9]
                + "发热" + buf[3] + " 照明" + buf[4]
                + "温度值" + buf[5] + "/" + buf[6]
                + "电压值" + buf[7] + "/" + buf[8]
                + "电磁使能强度" + buf[2]);

        //数据直接校验 ，计算n-->buf[10]

        if (buf[0] == 0x33 && buf[11] == 0x3f && buf[10] == n) {
            // Switches and views may only be changed on the UI thread, so the whole update is
            // posted there.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /******************校验单向震动电机********************/
                    if (isEditZD && controlData[1] != buf[1]) {
                        controlData[1] = buf[1];//震动电机#1
                        //单向电机 0关闭 1~9 打开  true 打开布局
                        if (controlData[1] == 0) {
                            SwitchVibra.setOnCheckedChangeListener(null);
                            wheel_view_Vibra.setVisibility(View.INVISIBLE);
                            tempTV.setVisibility(View.INVISIBLE);
                            SwitchVibra.setChecked(false);
                            SwitchVibra.setOnCheckedChangeListener(listen_SwitchSwitchVibra);
                        } else if (controlData[1] <= 9) {
                            SwitchVibra.setOnCheckedChangeListener(null);
                            wheel_view_Vibra.setSelectedIndex(controlData[1] - 1, false);
                            wheel_view_Vibra.setVisibility(View.VISIBLE);
                            tempTV.setVisibility(View.VISIBLE);
                            SwitchVibra.setChecked(true);
                            SwitchVibra.setOnCheckedChangeListener(listen_SwitchSwitchVibra);
                        }
                    }
                    /******************校验双向电机********************/
                    //双向电机开启的时候才显示  双向电机转速
                    if (isEditSwitchSS && controlData[2] != buf[9]) {
                        controlData[2] = buf[9];
                        //电磁开关 0关闭 1打开  true 打开布局
                        if (controlData[2] == 0) {
                            SwitchElectromagnetism.setOnCheckedChangeListener(null);
                            controlData[3] = 0;//双向电机转速参数为0
                            wheel_view_Electromagnetism.setVisibility(View.INVISIBLE);
                            tempTV2.setVisibility(View.INVISIBLE);
                            SwitchElectromagnetism.setChecked(false);
                            SwitchElectromagnetism.setOnCheckedChangeListener(listen_SwitchElectromagnetism);
                        } else {
                            SwitchElectromagnetism.setOnCheckedChangeListener(null);
                            controlData[3] = 1;//设置默认双向电机转速参数为1
                            wheel_view_Electromagnetism.setSelectedIndex(1, false);
                            wheel_view_Electromagnetism.setVisibility(View.VISIBLE);
                            tempTV2.setVisibility(View.VISIBLE);
                            SwitchElectromagnetism.setChecked(true);
                            SwitchElectromagnetism.setOnCheckedChangeListener(listen_SwitchElectromagnetism);

                        }

                    }
                    // Byte 2 is kept only when it is in 0..9 and maps straight to the wheel index,
                    // the same index the wheel's listener sends.
                    if (isEditSS && controlData[3] != buf[2] && buf[2] >= 0&& buf[2] <=9){
                        controlData[3] = buf[2];
                        wheel_view_Electromagnetism.setSelectedIndex(controlData[3],false);
                    }

                    /**********************发热值******************************/
                    if (isEditFever && controlData[4] != buf[3]) {
                        controlData[4] = buf[3];
                        // Keeps getV's voltage offset in step with the heater state the device
                        // reports.
                        isFever = controlData[4] != 0;
                        //发热 0关闭 1打开
                        if (controlData[4] == 0) {
                            SwitchFever.setOnCheckedChangeListener(null);
                            SwitchFever.setChecked(false);
                            SwitchFever.setOnCheckedChangeListener(listen_SwitchFever);
                        } else {
                            SwitchFever.setOnCheckedChangeListener(null);
                            SwitchFever.setChecked(true);
                            SwitchFever.setOnCheckedChangeListener(listen_SwitchFever);
                        }

                    }


                    /*********************照明******************************/
                    //更新UI
                    if (isEditLight && controlData[5] != buf[4]) {
                        controlData[5] = buf[4];
                        //照明 0关闭 1打开
                        if (controlData[5] == 0) {
                            SwitchLight.setOnCheckedChangeListener(null);
                            SwitchLight.setChecked(false);
                            SwitchLight.setOnCheckedChangeListener(listen_SwitchLight);
                        } else {
                            SwitchLight.setOnCheckedChangeListener(null);
                            SwitchLight.setChecked(true);
                            SwitchLight.setOnCheckedChangeListener(listen_SwitchLight);
                        }
                    }

                    /***********************温度与低电压*********************/
                    dataT.add(getTempData(buf[5], buf[6]));
                    dataV.add(getV(buf[7], buf[8]));
                    if (isInit) {
                        isInit = false;
                        // Example: a raw value of 3400 is shown as "34'C".
                        TVTemp.setText(mDecimalFormatT.format(dataT.get(0) / 100.0) + "'C");
                        // Example: raw 2482 gives 2482 * 6.6 / 4096 ≈ 3.999, formatted as "4.0"
                        // and read back as 4.0.
                        double value = dataV.get(0) * 6.6 / 4096;
                        Log.d(TAG, "电压值*==" + value);
                        tempValue = mDecimalFormatV.format(value);
                        if (tempValue.contains(",")) {
                            tempValue = tempValue.replace(",", ".");
                        }
                        try {
                            value = Double.parseDouble(tempValue);
                        } catch (NumberFormatException e) {
                        }

                        // Maps voltage to a percentage: below 3 gives 1, below 4.2 gives (v - 3) *
                        // 83 truncated, and otherwise 100. Example: 4.0 gives 83 and 3.5 gives 41.
                        if (value < 3) {
                            target = 1;
                        } else if (value < 4.2) {
                            target = (int) ((value - 3) * 83);
                        } else {
                            target = 100;
                        }
                        TVEle.setText(target + "%");
                        // The charge warning appears whenever the computed voltage is 3.2 or
                        // lower.
                        if (value <= 3.2) {
                            Toast.makeText(MainActivityDecode.this, R.string.charge_battery, Toast.LENGTH_SHORT).show();
                        }
                    }else {

                        // After sorting, indices 0 and 9 hold the lowest and highest samples, so
                        // summing indices 1 to 8 and dividing by 8 averages the rest.
                        if (dataT.size() == 10) {

                            //去掉最小值和最大值后取平均
                            Collections.sort(dataT);

                            double data1 = 0;
                            for (int j = 1; j <9 ; j++) {
                                data1 += dataT.get(j);
                            }
                            dataT.clear();
                            // Example: a middle sum of 27200 gives 27200 / 100 / 8 = 34.
                            double temp = data1 / 100 / 8;
                            if (temp > 42) {
                                //超过42度且发热开启时关闭发热
                                if (SwitchFever.isChecked()) {
                                    // toggle() reaches listen_SwitchFever, which has no isPressed
                                    // check, so the heater-off command is sent too.
                                    SwitchFever.toggle();
                                    Toast.makeText(MainActivityDecode.this, R.string.close_fever, Toast.LENGTH_SHORT).show();
                                }
                            }
                            TVTemp.setText(mDecimalFormatT.format(temp) + "'C");
                        }

                        if (dataV.size() == 10) {

                            Collections.sort(dataV);

                            double data1 = 0;
                            for (int j = 1; j <9 ; j++) {
                                data1 += dataV.get(j);
                            }
                            dataV.clear();
                            // Same scale as the first reading, applied to the average of the
                            // middle eight samples.
                            double value = data1 / 8 * 6.6 / 4096;

                            Log.d(TAG, "电压值value1=" + value);

                            tempValue = mDecimalFormatV.format(value);
                            if (tempValue.contains(",")) {
                                tempValue = tempValue.replace(",", ".");
                            }
                            try {
                                value = Double.parseDouble(tempValue);
                            } catch (NumberFormatException e) {
                            }
                            Log.d(TAG, "电压值value2=" + value);

                            if (value < 3) {
                                target = 1;
                            } else if (value < 4.2) {
                                Log.d(TAG, "电压值计算前target=" + value);
                                target = (int) ((value - 3) * 83);
                                Log.d(TAG, "电压值计算后target=" + target);
                            } else {
                                target = 100;
                            }
                            Log.d(TAG, "电压值target=" + value);
                            TVEle.setText(target + "%");
                            if (value <= 3.2) {
                                Toast.makeText(MainActivityDecode.this, R.string.charge_battery, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * True until the first valid status packet has been shown.
     */
    public boolean isInit = true;
    public List<Integer> dataT = new ArrayList<>();
    public List<Integer> dataV = new ArrayList<>();
    /**
     * Last battery percentage shown, from 1 to 100.
     */
    public int target = 1;

    /**
     * True from a type-2 packet until the following type-1 packet.
     */
    public boolean isContent = false;
    public ByteArrayOutputStream baos, baosRoate;
    /**
     * Asks the media scanner to index the file at the given path.
     */
    private void saveFile(String recordingPath) {
        Log.d(TAG,"录像保存成功path=" + recordingPath);
        //通知相册更新
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(recordingPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    public ExecutorService executorHandleData, executorRecorderData;

    /**
     * A frame is kept only when its gathered length equals the declared total and it starts with
     * FF D8 and ends with FF D9. Example: 2500 bytes framed that way with a total of 2500 reach
     * showView. A declared total of 0 or an empty buffer returns early.
     */
    private void handleOriginalData(byte[] buf, int videoFrameLen) {
        if (videoFrameLen == 0 || buf.length == 0)
            return;

        byte f1 = buf[0], f2 = buf[1], l1 = buf[buf.length - 2], l2 = buf[buf.length - 1];
        if (videoFrameLen == buf.length) {
            if (f1 == SOI_MARKER[0] && f2 == SOI_MARKER[1] && l1 == EOF_MARKER[0] && l2 == EOF_MARKER[1]) {
                showView(buf);
            }
        }
    }

    /**
     * Copies up to len bytes from the FIFO into data and returns the count, which is 0 when the
     * FIFO is empty.
     */
    private int syncStream(byte[] data, int len) {
        timeNum += 1;
        int ret;

        ret = streamFiFo.read(data, len);
        Log.d(TAG,"第" + timeNum + "次av_read_data---" + ret);
        return ret;
    }
    /**
     * One-shot flag: showView clears it on the next frame and saves that frame.
     */
    public boolean isCapture = false;

    /**
     * Runs on the packet thread through handleOriginalData, so decoding, file writes and drawing
     * all happen off the UI thread.
     */
    public void showView(byte[] bs) {
        if (isRotate) {
            Bitmap decodeStream = BitmapFactory.decodeStream(new ByteArrayInputStream(bs));
            mBitMap = rotateBitmap(decodeStream);
            baosRoate = new ByteArrayOutputStream();
            // Encoding at quality 100 after rotating keeps the saved and queued bytes in the same
            // JPEG form as unrotated frames.
            mBitMap.compress(Bitmap.CompressFormat.JPEG, 100, baosRoate);
            dataRoate = baosRoate.toByteArray();
            // The return value is not checked; when the FIFO is nearly full, only the part that
            // fits is stored.
            streamFiFo.write(dataRoate, dataRoate.length);
        } else {
            dataRoate = bs;
            mBitMap = BitmapFactory.decodeStream(new ByteArrayInputStream(bs));
            streamFiFo.write(bs, bs.length);
        }
        // isCapture is a one-shot flag set by the capture button or by autoCapture. The next frame
        // clears it and is written to MyApplication.photoDir as <millis>.jpg.
        if (isCapture) {
            isCapture = false;
            // The task writes dataRoate as it stands when it runs and then broadcasts a media scan
            // for the file. Closing the BufferedOutputStream also closes the FileOutputStream
            // underneath it.
            executorCaptureData.execute(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                        String pathName = MyApplication.photoDir + File.separator + System.currentTimeMillis() + ".jpg";
                        fos = new FileOutputStream(pathName);
                        bos = new BufferedOutputStream(fos);
                        bos.write(dataRoate);
                        System.out.println("拍照成功");
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        File f = new File(pathName);
                        Uri contentUri = Uri.fromFile(f);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {

                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        // Updated on every decoded frame, whether or not it can be drawn.
        if (mBitMap != null) {
            dispWidth = mBitMap.getWidth();
            dispHeight = mBitMap.getHeight();
            System.out.println("宽高--》mBitMap" + dispWidth + "--" + dispHeight);
        }

        if (!surfaceDone) return;
        if (mBitMap != null) {
            try {
                // lockCanvas returns null when the surface is not valid.
                mCanvas = mSurfaceHolder.lockCanvas();
                // The surface can go between the surfaceDone check and this lock.
                if (mCanvas == null) return;
                synchronized (mSurfaceHolder) {
                    // Example: with mWidth 1920 the frame is drawn into 0..960 and 960..1920, both
                    // full height and stretched to fit.
                    if (isMultiScreen) {
                        mCanvas.drawBitmap(mBitMap, null, new Rect(0, 0, mWidth / 2, mHeight), paint);
                        mCanvas.drawBitmap(mBitMap, null, new Rect(mWidth / 2, 0, mWidth, mHeight), paint);
                    } else {
                        mCanvas.drawBitmap(mBitMap, null, new Rect(0, 0, mWidth, mHeight), paint);
                    }
                }
            } finally {
                // Because this is in finally, the canvas is posted even if drawing throws; the
                // early return with a null canvas also passes through here.
                if (mCanvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(mCanvas);
                }
            }
        }
    }

    /**
     * The first tick comes 500 ms later; recTime is not reset here, but clearRecState sets it to 0
     * at the end of each recording.
     */
    public void setRecState() {
        recStateLayout.setVisibility(View.VISIBLE);
        recTimeTxt.setText("00:00");
        mHandler.postDelayed(mRecRunnable, 500);
    }

    public void clearRecState() {
        recStateLayout.setVisibility(View.INVISIBLE);
        recTimeTxt.setText("00:00");
        // Removing the callback stops the chain of ticks, since each tick posts the next one.
        mHandler.removeCallbacks(mRecRunnable);
        recTime = 0;
    }


    public void showToast(String msg) {
        Toast.makeText(MainActivityDecode.this, msg, Toast.LENGTH_SHORT).show();
    }

    public Paint paint = new Paint();

    @Override
    public void onNotchPropertyCallback(f.a.a.a.b.b_2 notchProperty) {

    }

    public boolean isAutoCapture = false;
    public TextView tvAutoPhoto;

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity, which leads to the teardown in onDestroy.
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Usually already done by onStop; repeating it here does nothing when the flags are
        // already clear.
        if (isAutoCapture) {
            isAutoCapture = false;
            btAutoCaoture.setBackground(getDrawable(R.mipmap.ic_auto_cam));
            mHandler.removeCallbacks(autoCapture);
            tvAutoPhoto.setVisibility(View.INVISIBLE);
        }
        if (isStartRecord) {
            clearRecState();
            isStartRecord = false;
            isRecording = false;
            isSaveMP4 = true;
            btRecorder.setBackground(getDrawable(R.mipmap.ic_video));
            stopRecode();
        }
        // Leaving by the back key ends the decoder and both links as the close button does.
        if (null != DecTimer) DecTimer.cancel();
        endFFmpeg();
        closeClient();
        clientControl.close();
        // Undoes registerReceiver from onCreate; shutdown() lets queued tasks finish but accepts
        // no new ones.
        unregisterReceiver(broadcastReceiver);
        executorHandleData.shutdown();
        executorCaptureData.shutdown();
        executorRecorderData.shutdown();
        mHandler.removeCallbacks(autoCapture);
        Log.d(TAG, " onDestroy()");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops taking in packets while the activity is hidden, and finalises any running
        // recording so its file is closed.
        isFinishReceiveData = true;
        if (isAutoCapture) {
            isAutoCapture = false;
            btAutoCaoture.setBackground(getDrawable(R.mipmap.ic_auto_cam));
            mHandler.removeCallbacks(autoCapture);
            tvAutoPhoto.setVisibility(View.INVISIBLE);
        }
        if (isStartRecord) {
            clearRecState();
            isStartRecord = false;
            isRecording = false;
            isSaveMP4 = true;
            btRecorder.setBackground(getDrawable(R.mipmap.ic_video));
            stopRecode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts taking in packets again; the field already defaults to false on the first start.
        isFinishReceiveData = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            //在onWindowFocusChanged或onResume中调用
            f.a.a.a.a_2.b().a(this, null);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * On disconnect, client.isClosed is set as closeClient does and the video is hidden. On
     * connect, client.isClosed is cleared and both clients are set up again.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Only the disabled state shows a toast; the other states are only logged.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        showToast(getString(R.string.wifi_disable));
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.d(TAG,"wifi正在关闭");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        Log.d(TAG,"wifi正在开启");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG,"wifi已经开启");
                        break;
                }
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (NetworkInfo.State.DISCONNECTED.equals(info.getState())) {
                    Log.d(TAG,"wifi连接已断开，请连接设备wifi");
                    // The closed flags are set without stopping the stream request, and the feed
                    // is hidden until packets arrive again.
                    if (client.isClosed == false) client.isClosed = true;
                    if (clientControl.isClosed == false) clientControl.setClosed(true);
                    mSurfaceView.setVisibility(View.INVISIBLE);
                } else if (NetworkInfo.State.CONNECTED.equals(info.getState())) {
                    wifiManager.getConnectionInfo();
                    // Reverses the disconnect: the stream is requested again and the control link
                    // uses reconnect rather than the connect called in onCreate.
                    client.isClosed = false;
                    client.requestStream(true);
                    clientControl.setClosed(false);
                    clientControl.reconnect();
                    Log.d(TAG,"wifi已重连接");
                }
            }
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(TAG,"wifi-CONNECTIVITY_CHANGE");
            }
        }
    };

    /**
     * 获取连接的wifi名称
     * android 10 及以上获取不到wifi名称，返回unknown id
     */
    public String getWIFISSID(Activity mcontext) {
        // O and earlier, and P, read the SSID from WifiManager; O_MR1 reads the active network's
        // extra info; any other level returns "unknown id". Both readings strip the surrounding
        // quotes, so "\"Home\"" becomes Home.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt <= Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.P) {
            WifiManager wifiManager = (WifiManager) mcontext.getApplicationContext().getSystemService(WIFI_SERVICE);
            String name = wifiManager.getConnectionInfo().getSSID();
            return name.replace("\"","");
        } else if (sdkInt == Build.VERSION_CODES.O_MR1) {
            ConnectivityManager manager = (ConnectivityManager) mcontext.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                String name = info.getExtraInfo();
                if (name != null) {
                    return name.replace("\"", "");
                }
            }
        }
        return "unknown id";
    }


    /**
     * Each run arms isCapture and posts itself again 3000 ms later on mHandler. It only stops when
     * removeCallbacks(autoCapture) is called, and a photo is saved only if a frame arrives in
     * between.
     */
    public Runnable autoCapture = new Runnable() {
        @Override
        public void run() {
            isCapture = true;
            mHandler.postDelayed(this, 3000);
        }
    };

    private boolean isConnect() {
        return true;
    }

}
