package jp.selnelio.sptdcv180_2stroke_rz_2d;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the ignition unit, a device that is not rebuilt here. It is paired with the phone
 * under Robolectric and plays the unit over the Bluetooth socket that the app gets: it keeps every
 * command the app writes, sends monitor frames built from its public values while the monitor is
 * started, keeps set-map commands in map, and can refuse or drop the link.
 */
public class IgnitionUnit extends Thread {

    public static final String NAME = "SP-TDC RZ";
    public static final String ADDRESS = "00:11:22:33:44:55";

    public volatile int rpm, ignitionRaw = 400, loadFactor, voltsRaw = 488, load, pressureHigh, pressureLow, ypvs;
    /** Bytes per write; a frame longer than this reaches the app in several chunks. */
    public volatile int chunk = 18;
    public final short[] map = new short[20];
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    public volatile boolean monitoring;

    private final BluetoothSocket mSocket;
    private final PipedOutputStream mToApp;
    private final PipedInputStream mFromApp;
    private volatile boolean mRunning = true;

    /** Pairs the unit with the phone and starts playing it. */
    public IgnitionUnit() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands out one socket per run: this is the one the app connects.
        mSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        mToApp = shadowOf(mSocket).getInputStreamFeeder();
        mFromApp = shadowOf(mSocket).getOutputStreamSink();
        setDaemon(true);
        start();
    }

    /** The app's connect() waits until refuse(). */
    public void holdConnect() {
        shadowOf(mSocket).blockConnect();
    }

    /** The app's connect() fails from now on. */
    public void refuse() throws IOException {
        mSocket.close();
    }

    /** Ends the link: the app reads the end of its stream. */
    public void drop() throws InterruptedException {
        mRunning = false;
        join();
    }

    /** Sends bytes to the app, chunk by chunk, each read by the app before the next is written. */
    public synchronized void send(byte[] bytes) throws IOException, InterruptedException {
        InputStream app = mSocket.getInputStream();
        for (int i = 0; i < bytes.length; i += chunk) {
            mToApp.write(bytes, i, Math.min(chunk, bytes.length - i));
            mToApp.flush();
            while (app.available() > 0) Thread.sleep(1);
        }
    }

    public byte[] monitorFrame() {
        int[] shorts = {rpm, ignitionRaw, loadFactor, voltsRaw, load, pressureHigh, pressureLow};
        byte[] frame = new byte[18];
        frame[0] = 18;
        frame[2] = 0x33;
        for (int i = 0; i < shorts.length; i++) {
            frame[3 + i * 2] = (byte) shorts[i];
            frame[4 + i * 2] = (byte) (shorts[i] >> 8);
        }
        frame[17] = (byte) ypvs;
        return frame;
    }

    @Override
    public void run() {
        byte[] command = new byte[16];
        int count = 0;
        try {
            while (mRunning) {
                while (mFromApp.available() > 0) {
                    command[count++] = (byte) mFromApp.read();
                    if (count >= 2 && count == (command[0] & 0xFF)) {
                        command(java.util.Arrays.copyOf(command, count));
                        count = 0;
                    }
                }
                if (monitoring) send(monitorFrame());
                Thread.sleep(10);
            }
            mToApp.close();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void command(byte[] command) {
        received.add(command);
        if (command[2] == 0x33) monitoring = true;
        if (command[2] == 0x34) monitoring = false;
        if (command[2] == 0x41) {
            int column = (short) ((command[3] & 0xFF) | (command[4] << 8));
            for (int x = 0; x < map.length; x++) {
                if (column < 0 || column == x) map[x] = (short) (command[5] & 0xFF);
            }
        }
    }
}
