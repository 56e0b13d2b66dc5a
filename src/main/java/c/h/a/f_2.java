/*
 * Runs one background UDP thread. While asking is on, the thread sends the request datagram to the
 * probe about once a second and passes every datagram it receives to the a_2 callback as its own
 * copy. connect starts the thread, and requestStream switches the asking on and off. isClosed only
 * silences delivery; reception goes on. Both flags are volatile because the UI thread sets them
 * and the receiving thread reads them.
 */
package c.h.a;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * 视频客户端: asks the probe for its stream over UDP and hands on each datagram it receives.
 */
public class f_2 {
    public static final String TAG = "VideoClient";
    /**
     * The probe's address; the system property probe.host points both clients at another host.
     */
    public static final String HOST = System.getProperty("probe.host", "192.168.1.1");
    public static final int PORT = 8080;
    public static final byte[] REQUEST = {(byte) 0xBB, 0x01};

    // true while the link is closed: nothing is handed on
    public volatile boolean isClosed = false;
    private volatile boolean asking = false;
    private final a_2 callback;

    /**
     * The context is not kept.
     */
    public f_2(Context context, a_2 callback) {
        this.callback = callback;
    }

    /**
     * Opens the socket and starts the thread that asks for the stream and receives it.
     */
    public void connect() {
        Thread thread = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // The one-second receive timeout wakes the loop, so a request is repeated even
                // when no data arrives.
                socket.setSoTimeout(1000);
                // Large enough for any UDP datagram, so none is truncated.
                byte[] buf = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // Zero makes the first request go out at once.
                long lastAsk = 0;
                while (true) {
                    try {
                        if (asking && System.currentTimeMillis() - lastAsk >= 1000) {
                            lastAsk = System.currentTimeMillis();
                            socket.send(new DatagramPacket(REQUEST, REQUEST.length, InetAddress.getByName(HOST), PORT));
                        }
                        socket.receive(packet);
                        // The copy is needed because the next receive overwrites buf.
                        if (!isClosed) callback.GetBufferData(Arrays.copyOf(buf, packet.getLength()), packet.getLength());
                    } catch (SocketTimeoutException e) {
                        // nothing came within a second: ask again
                    } catch (IOException e) {
                        Log.d(TAG, "video link: " + e);
                        // The pause after other errors keeps the loop from spinning; an interrupt
                        // here ends the thread through the outer catch.
                        Thread.sleep(1000);
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.d(TAG, "video link closed: " + e);
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * true asks the probe for the stream about once a second, false stops asking.
     */
    public void requestStream(boolean ask) {
        asking = ask;
    }
}
