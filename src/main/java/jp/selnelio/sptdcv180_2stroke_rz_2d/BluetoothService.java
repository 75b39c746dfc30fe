package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port profile link to the ignition unit. Received bytes reach the current handler as
 * what=2 (arg1 = length, obj = bytes); notices as what=1 with arg1 one of the STATE codes.
 */
public class BluetoothService {

    public static final int STATE_CONNECT_FAILED = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTION_LOST = 6;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Handler mHandler;
    private volatile BluetoothSocket mSocket;
    private boolean mStopped;

    public BluetoothService(Handler handler) {
        mHandler = handler;
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    private synchronized void notice(int state) {
        if (!mStopped) mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Opens the RFCOMM socket off the main thread, then reads from it until the link ends. */
    public void connect(final BluetoothDevice device) {
        new Thread() {
            @Override
            public void run() {
                InputStream in;
                try {
                    mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    mSocket.connect();
                    in = mSocket.getInputStream();
                } catch (IOException e) {
                    notice(STATE_CONNECT_FAILED);
                    return;
                }
                notice(STATE_CONNECTED);
                byte[] buffer = new byte[1024];
                try {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        synchronized (BluetoothService.this) {
                            mHandler.obtainMessage(2, len, -1, Arrays.copyOf(buffer, len)).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    // the link is gone
                }
                notice(STATE_CONNECTION_LOST);
            }
        }.start();
    }

    public void write(byte[] buffer) {
        if (mSocket == null) return;
        try {
            mSocket.getOutputStream().write(buffer);
        } catch (IOException e) {
            // the reader reports the lost link
        }
    }

    public synchronized void stop() {
        mStopped = true;
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
