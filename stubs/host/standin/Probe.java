package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import c.h.a.f_2;
import c.h.a.g;

/**
 * Stand-in for the probe camera, a device that is not here. On the video port (UDP) it answers
 * each stream request by sending JPEG frames of a changing picture ten times a second, for as long
 * as requests keep coming, each frame cut into packets: [0] count, [1] index, [2] type (2 first,
 * 0 middle, 1 last), [4..5] payload length, [6..7] frame length (last packet), payload from 8.
 * On the control port (TCP) it applies each well-formed 8-byte control frame to its state and
 * sends its 12-byte status frame twice a second: the levels, heating and light it was set to, a
 * temperature that rises while heating is on and falls back when off, and a slowly falling
 * battery voltage. Runs inside the tests and the start, and alone through main().
 */
public class Probe {
    public volatile int vibra, twoWay, speed, fever, light;
    public volatile double temperature = 30, voltage = 4.1;
    public volatile int requests, connections;
    public volatile byte[] lastControl;
    public final List<Socket> controls = new CopyOnWriteArrayList<>();
    private final Map<SocketAddress, Long> askers = new ConcurrentHashMap<>();
    private final DatagramSocket video;
    private final ServerSocket control;
    private static Probe running;

    public static synchronized Probe start() throws IOException {
        if (running == null) running = new Probe();
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private Probe() throws IOException {
        video = new DatagramSocket(f_2.PORT);
        control = new ServerSocket(g.PORT);
        daemon(this::receiveRequests);
        daemon(this::sendVideo);
        daemon(this::acceptControls);
        daemon(this::sendStatus);
    }

    private static void daemon(Runnable loop) {
        Thread thread = new Thread(loop, "probe");
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveRequests() {
        byte[] buf = new byte[64];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (true) {
            try {
                video.receive(packet);
                if (Arrays.equals(Arrays.copyOf(buf, packet.getLength()), f_2.REQUEST)) {
                    askers.put(packet.getSocketAddress(), System.currentTimeMillis());
                    requests++;
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void sendVideo() {
        for (int n = 0; ; n++) {
            sleep(100);
            askers.values().removeIf(time -> System.currentTimeMillis() - time > 3000);
            if (askers.isEmpty()) continue;
            byte[] jpeg = picture(n);
            for (SocketAddress asker : askers.keySet()) {
                for (byte[] packet : packets(jpeg)) {
                    try {
                        video.send(new DatagramPacket(packet, packet.length, asker));
                    } catch (IOException e) {
                        askers.remove(asker);
                    }
                }
            }
        }
    }

    /**
     * A 320 x 240 picture whose colour and moving bar change with n, as JPEG.
     */
    private static byte[] picture(int n) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((n % 50) / 50f, 0.6f, 0.9f));
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(Color.WHITE);
        graphics.fillRect((n * 8) % 320, 0, 20, 120);
        graphics.setColor(Color.BLACK);
        graphics.drawString("frame " + n, 10, 230);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Cuts a frame into at least two packets of at most 1400 payload bytes.
     */
    private static byte[][] packets(byte[] frame) {
        int count = Math.max(2, (frame.length + 1399) / 1400), size = (frame.length + count - 1) / count;
        byte[][] packets = new byte[count][];
        for (int i = 0; i < count; i++) {
            int from = i * size, length = Math.min(size, frame.length - from);
            byte[] packet = new byte[8 + length];
            packet[0] = (byte) count;
            packet[1] = (byte) i;
            packet[2] = (byte) (i == 0 ? 2 : i == count - 1 ? 1 : 0);
            packet[4] = (byte) length;
            packet[5] = (byte) (length >> 8);
            if (i == count - 1) {
                packet[6] = (byte) frame.length;
                packet[7] = (byte) (frame.length >> 8);
            }
            System.arraycopy(frame, from, packet, 8, length);
            packets[i] = packet;
        }
        return packets;
    }

    private void acceptControls() {
        while (true) {
            try {
                Socket socket = control.accept();
                controls.add(socket);
                connections++;
                daemon(() -> readControl(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readControl(Socket socket) {
        byte[] f = new byte[8];
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                in.readFully(f);
                if ((f[0] & 0xFF) == 0xAC && (f[7] & 0xFF) == 0xAF && f[6] == (f[1] ^ f[2] ^ f[3] ^ f[4] ^ f[5])) {
                    vibra = f[1];
                    twoWay = f[2];
                    speed = f[3];
                    fever = f[4];
                    light = f[5];
                    lastControl = f.clone();
                }
            }
        } catch (IOException e) {
            controls.remove(socket);
        }
    }

    private void sendStatus() {
        while (true) {
            sleep(500);
            temperature = fever != 0 ? Math.min(temperature + 0.5, 80) : Math.max(temperature - 0.5, 30);
            voltage = Math.max(voltage - 0.001, 0);
            byte[] status = status(vibra, speed, fever, light, temperature, voltage, twoWay);
            for (Socket socket : controls) {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(status);
                } catch (IOException e) {
                    controls.remove(socket);
                }
            }
        }
    }

    /**
     * 33 | one-way | two-way speed | heating | light | temperature (2) | voltage (2) | two-way | XOR | 3F
     */
    public static byte[] status(int vibra, int speed, int fever, int light, double temperature, double voltage, int twoWay) {
        int t = (int) Math.round(temperature * 50), v = (int) Math.round(voltage * 4096 / 6.6);
        byte[] s = {0x33, (byte) vibra, (byte) speed, (byte) fever, (byte) light,
                (byte) (t >> 4), (byte) (t & 0xF), (byte) (v >> 4), (byte) (v & 0xF), (byte) twoWay, 0, 0x3F};
        for (int i = 1; i < 10; i++) s[10] ^= s[i];
        return s;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
