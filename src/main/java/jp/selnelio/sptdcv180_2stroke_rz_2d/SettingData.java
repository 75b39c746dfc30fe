package jp.selnelio.sptdcv180_2stroke_rz_2d;

/**
 * The unit's YPVS map: the exhaust valve opening (0..100 %) at each of 20 rpm points.
 */
public class SettingData {

    public int[] RpmRange = {1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500,
            6000, 6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000, 11000};

    public short[] ExDevice = {0, 0, 0, 0, 0, 0, 0, 0, 10, 20,
            30, 40, 50, 60, 70, 80, 90, 100, 100, 100};
}
