package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.app.Application;

/**
 * Application state shared by the screens: the Bluetooth link, the latest monitor values, the
 * settings, and the byte conversions of the device protocol (little-endian).
 */
public class Globals extends Application {

    public BluetoothService BluetoothService;
    public boolean BluetoothConnect;
    public String DeviceAddress = "";

    public int RPM;
    public float IgnitionAngle;
    public float VoltageValue;
    public int LoadFactorValue;
    public int LoadValue;
    public int PressureHighValue;
    public int PressureLowValue;
    public int ExDeviceAngle;
    public boolean EditYPVSMap;

    private final SettingData mSettingData = new SettingData();

    public SettingData getSettingData() {
        return mSettingData;
    }

    /** Unsigned 16-bit value at buf[pos]. */
    public int BufToShort(byte[] buf, int pos) {
        return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
    }

    public int BufToSignedShort(byte[] buf, int pos) {
        return (short) BufToShort(buf, pos);
    }

    /** Unsigned 8-bit value at buf[pos]. */
    public int BufToChar(byte[] buf, int pos) {
        return buf[pos] & 0xFF;
    }

    public void SignedShortToBuf(byte[] buf, int pos, int value) {
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
    }
}
