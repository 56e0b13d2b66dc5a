/*
 * Keeps one TCP connection to the probe's control port on a background thread, reconnects a second
 * after any failure until close, and reads 12-byte status frames for the d_2 callback. The socket
 * field is shared. The reader publishes each new connection there, send writes to it from a
 * single-thread executor, and reconnect closes it so the reader starts over.
 */
package c.h.a;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 控制客户端: a TCP connection to the probe's control port; sends control frames and hands on
 * each 12-byte status frame. A dropped connection is made again after a second.
 */
public class g {
    public static final String TAG = "ControlClient";
    public static final int PORT = 8081;

    // true while the link is closed: no status is handed on
    public volatile boolean isClosed = false;
    private volatile boolean ended = false;
    private volatile Socket socket;
    private final d_2 callback;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public g(Context context, d_2 callback) {
        this.callback = callback;
    }

    /**
     * Connects and starts the thread that reads status frames.
     */
    public void connect() {
        Thread thread = new Thread(() -> {
            while (!ended) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(f_2.HOST, PORT), 3000);
                    // Published only after connecting; until then, send drops its frames.
                    socket = s;
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        // A new array for each frame, so the callback may keep it; readFully
                        // blocks until all twelve bytes arrive, and throws when the stream ends or
                        // the socket is closed.
                        byte[] frame = new byte[12];
                        in.readFully(frame);
                        if (!isClosed) callback.GetStatusData(frame, frame.length);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "control link: " + e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends a control frame off the UI thread.
     */
    public void send(byte[] data) {
        // Copied now, so a caller that changes its array later cannot alter the queued frame; the
        // one executor thread keeps frames in order.
        byte[] frame = data.clone();
        sender.execute(() -> {
            try {
                Socket s = socket;
                if (s != null) s.getOutputStream().write(frame);
            } catch (IOException e) {
                Log.d(TAG, "send: " + e);
            }
        });
    }

    /**
     * Drops the connection; the reading thread connects again.
     */
    public void reconnect() {
        try {
            Socket s = socket;
            if (s != null) s.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }

    /**
     * Closes the link for good.
     */
    public void close() {
        // ended is set before the socket is closed, so the reader leaves its loop instead of
        // reconnecting. Don't call send afterwards, because the shut-down executor rejects new
        // tasks.
        ended = true;
        reconnect();
        sender.shutdown();
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }
}
