/*
 * Runs each feature from MainActivity under Robolectric, with an IgnitionUnit whose fields set
 * what the device reports and record the commands it receives. startApp makes the unit, mounts
 * external storage and starts MainActivity, and dropUnit ends the unit's link after each test. The
 * Bluetooth link runs on real threads while Robolectric only runs queued main-thread messages on
 * request. So waitFor alternates idling the main looper with real sleeps, and idleFor advances the
 * looper clock to finish animations. open starts a screen from a main-screen button, and needles
 * and readouts turn gauges into comparable strings.
 */
package jp.selnelio.sptdcv180_2stroke_rz_2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's features, each run from MainActivity with the ignition unit's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private IgnitionUnit unit;
    private MainActivity main;
    private Globals global;

    @Before
    public void startApp() throws Exception {
        // Made before MainActivity starts, because onCreate reads the bonded devices once and the
        // first test expects the unit's entry at position 0.
        unit = new IgnitionUnit();
        // The monitor needs mounted storage for its log directory; monitorClosesWithoutStorage
        // switches this to removed before opening.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.setupActivity(MainActivity.class);
        global = (Globals) main.getApplication();
    }

    @After
    public void dropUnit() throws Exception {
        // Also runs after tests that dropped the link already.
        unit.drop();
    }

    private void tapUnit() {
        ListView list = main.findViewById(R.id.list_devices);
        // Position 0 goes to MainActivity.onItemClick, which parses the address and starts the
        // connection.
        list.performItemClick(null, 0, 0);
    }

    private void connect() throws Exception {
        tapUnit();
        // The connected notice is queued on the main looper and only handled while waitFor idles
        // it.
        waitFor(() -> global.BluetoothConnect);
    }

    /** Runs the main looper while real threads work, until done or 5 s have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give about 5 s; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void pump(int ms) throws InterruptedException {
        // The long multiplier keeps the product out of int range; with an int, anything past 2147
        // ms would overflow.
        long end = System.nanoTime() + ms * 1_000_000L;
        waitFor(() -> System.nanoTime() > end);
    }

    private static void idleFor(int ms) {
        // Moves the looper clock forward without real time passing, so a 1 s needle sweep finishes
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
        main.findViewById(button).performClick();
        // Robolectric records the started intent but does not launch the screen, so open builds it
        // from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Robolectric gives no window focus by itself: the window manager's part.
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
    }

    private String needles(Activity a) {
        String angles = "";
        for (int id : new int[]{R.id.imageView_rpmpointer, R.id.imageView_ignitionpointer,
                R.id.imageView_voltspointer, R.id.imageView_ypvspointer}) {
            // Angles are rounded to whole degrees, each followed by a space.
            angles += Math.round(a.findViewById(id).getRotation()) + " ";
        }
        return angles;
    }

    private String readouts(Activity a) {
        return text(a, R.id.textView_rpm) + text(a, R.id.textView_ignition) + text(a, R.id.textView_volts)
                + text(a, R.id.textView_ypvs);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private byte[] lastCommand() {
        // Throws if the unit has received nothing yet.
        return unit.received.get(unit.received.size() - 1);
    }

    @Test
    public void startListsUnitConnectsAndOpensScreens() throws Exception {
        ListView list = main.findViewById(R.id.list_devices);
        // Matches MainActivity's "name\naddress" list entry.
        assertEquals(IgnitionUnit.NAME + "\n" + IgnitionUnit.ADDRESS, list.getAdapter().getItem(0));
        connect();
        assertEquals(IgnitionUnit.ADDRESS, global.DeviceAddress);
        open(R.id.button_monitor, MonitorActivity.class);
        open(R.id.button_ypvsmap, YPVSMapActivity.class);
    }

    @Test
    public void monitorOpensScaledWithSweep() throws Exception {
        MonitorActivity monitor = open(R.id.button_monitor, MonitorActivity.class).get();
        // Readouts before any frame has arrived.
        assertEquals("0rpm 0.0 8.0V 0% ", readouts(monitor));
        View panel = monitor.findViewById(R.id.imageView_Panel);
        // Text sizes scale by the smaller of width/1184 and height/602, so a 72 px size is
        // expected times that factor.
        float scale = Math.min(panel.getWidth() / 1184f, panel.getHeight() / 602f);
        assertEquals(scale * 72f, ((TextView) monitor.findViewById(R.id.textView_rpm)).getTextSize(), 0.01f);
        assertTrue((monitor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG").isDirectory());
        ImageView needle = monitor.findViewById(R.id.imageView_rpmpointer);
        // The needles start transparent, fade in, and the 1100 ms of looper time lets the sweep
        // end.
        assertEquals(0f, needle.getAlpha(), 0f);
        waitFor(() -> needle.getAlpha() == 1f);
        idleFor(1100);
        // The sweep ends at each needle's rest angle.
        assertEquals("-44 0 30 0 ", needles(monitor));
    }

    @Test
    public void monitorClosesWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The screen finishes itself during setup when storage is not mounted.
        assertTrue(open(R.id.button_monitor, MonitorActivity.class).get().isFinishing());
        assertEquals("ファイル読込できません。USBを外してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesMonitor() {
        MonitorActivity monitor = open(R.id.button_monitor, MonitorActivity.class).get();
        monitor.findViewById(R.id.button99).performClick();
        assertTrue(monitor.isFinishing());
    }

    @Test
    public void monitorSendsStartAfterOpeningAndOnResumeFinishOnPause() throws Exception {
        // Without a device address nothing is sent.
        open(R.id.button_monitor, MonitorActivity.class).pause();
        connect();
        // Timing starts before opening, to check that the start command waits at least 1.4 s.
        long opened = System.nanoTime();
        ActivityController<MonitorActivity> monitor = open(R.id.button_monitor, MonitorActivity.class);
        assertTrue(unit.received.isEmpty());
        waitFor(() -> unit.monitoring);
        assertTrue(System.nanoTime() - opened >= 1_400_000_000L);
        // The start command; pausing sends the finish command checked next.
        assertArrayEquals(new byte[]{3, 0, 0x33}, lastCommand());
        monitor.pause();
        waitFor(() -> !unit.monitoring);
        assertArrayEquals(new byte[]{3, 0, 0x34}, lastCommand());
        monitor.resume();
        waitFor(() -> unit.monitoring);
        // Start, finish and start again: a resume sends exactly one more command.
        assertEquals(3, unit.received.size());
        monitor.pause();
        waitFor(() -> !unit.monitoring);
        // Paused before its start command, a screen sends it after resuming.
        open(R.id.button_monitor, MonitorActivity.class).pause().resume();
        waitFor(() -> unit.monitoring);
    }

    @Test
    public void gaugesFollowFramesAcrossChunksAndClamp() throws Exception {
        connect();
        MonitorActivity monitor = open(R.id.button_monitor, MonitorActivity.class).get();
        // Frames arrive in 5-byte pieces, so the screen must join them across reads.
        unit.chunk = 5;
        unit.rpm = 7000;
        unit.ignitionRaw = 150;
        unit.voltsRaw = 732;
        unit.ypvs = 50;
        waitFor(() -> readouts(monitor).equals("7000rpm 25.0 12.0V 50% "));
        idleFor(100);
        // Gauge angles for these values once the needle animations have run.
        assertEquals("68 90 90 90 ", needles(monitor));

        // Every value is out of range, so each needle must stop at its limit.
        unit.ignitionRaw = 1000;
        unit.voltsRaw = 1220;
        unit.ypvs = 250;
        unit.rpm = 20000;
        waitFor(() -> text(monitor, R.id.textView_rpm).equals("20000rpm "));
        idleFor(100);
        assertEquals("180 0 150 180 ", needles(monitor));
    }

    @Test
    public void oversizedFrameIsDropped() throws Exception {
        connect();
        MonitorActivity monitor = open(R.id.button_monitor, MonitorActivity.class).get();
        // A 1300-byte frame is larger than BluetoothService's 1024-byte read buffer and comes in
        // several reads.
        byte[] big = new byte[1300];
        big[0] = 0x14;
        big[1] = 0x05;
        big[2] = 0x33;
        unit.chunk = 1300;
        unit.send(big);
        unit.rpm = 1234;
        // The next normal frame still shows, so the oversized one was dropped without breaking
        // parsing.
        waitFor(() -> text(monitor, R.id.textView_rpm).equals("1234rpm "));
    }

    @Test
    public void logWritesCsvRowsAndClosesOnToggleAndPause() throws Exception {
        connect();
        ActivityController<MonitorActivity> controller = open(R.id.button_monitor, MonitorActivity.class);
        MonitorActivity monitor = controller.get();
        unit.ignitionRaw = 150;
        unit.loadFactor = -5;
        unit.voltsRaw = 732;
        unit.load = 7;
        unit.pressureHigh = 300;
        unit.pressureLow = -300;
        unit.ypvs = 40;
        unit.rpm = 3000;
        waitFor(() -> text(monitor, R.id.textView_rpm).equals("3000rpm "));
        View toggle = monitor.findViewById(R.id.button00);
        toggle.performClick();
        // Turning the log on creates one LOG file, named with twelve digits, in SP_TDCLOG.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("LOG\\d{12}\\.csv"));
        // Real time passes so several rows are written.
        pump(200);
        toggle.performClick();
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals("RPM,VC%,BTDC,VOLTS,VC,VCMAX,VCMIN,YPVS", lines.get(0));
        assertTrue(lines.size() > 3);
        assertEquals("3000,-5,25.0,12.0,7,300,-300,40", lines.get(1));
        // The unit's values do not change, so every row matches the first.
        for (String row : lines.subList(1, lines.size())) assertEquals(lines.get(1), row);
        // Turning the log off hands the file to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(logs[0].getPath()));

        // Clears the scanned paths so the next check sees only the second log, which pause closes.
        ShadowMediaScannerConnection.reset();
        toggle.performClick();
        pump(100);
        controller.pause();
        // Scanned once closed: the header and rows are in the file.
        File scanned = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(Files.readAllLines(scanned.toPath()).size() > 1);
    }

    @Test
    public void logThatCannotBeCreatedStaysOff() {
        MonitorActivity monitor = open(R.id.button_monitor, MonitorActivity.class).get();
        // Deleting the now empty directory makes creating the log file fail.
        new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG").delete();
        ToggleButton toggle = monitor.findViewById(R.id.button00);
        toggle.performClick();
        assertFalse(toggle.isChecked());
    }

    @Test
    public void refusedConnectionShowsNoticeOnScreen() throws Exception {
        // The connect is held open, so the monitor screen is up before the refusal arrives.
        unit.holdConnect();
        tapUnit();
        open(R.id.button_monitor, MonitorActivity.class);
        unit.refuse();
        waitFor(() -> "Failed to connect to the device.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void droppedLinkClearsServiceAndStopsSending() throws Exception {
        connect();
        ActivityController<MonitorActivity> monitor = open(R.id.button_monitor, MonitorActivity.class);
        waitFor(() -> unit.monitoring);
        unit.drop();
        // The lost-link notice has been handled once the service is null.
        waitFor(() -> global.BluetoothService == null);
        int sent = unit.received.size();
        // Pause and resume would send finish and start; an unchanged count shows nothing is sent
        // without a service.
        monitor.pause().resume();
        assertEquals(sent, unit.received.size());
    }

    @Test
    public void mapOpensWithSettings() {
        YPVSMapActivity map = open(R.id.button_ypvsmap, YPVSMapActivity.class).get();
        SettingData settings = global.getSettingData();
        SpreadSheet sheet = map.findViewById(R.id.spread_map);
        ExDeviceMapGraph graph = map.findViewById(R.id.exdevicemap_graph);
        for (int x = 0; x < 20; x++) {
            // One row of 20 columns, filled from the settings.
            assertEquals(String.valueOf(settings.ExDevice[x]), sheet.mData[x][0]);
        }
        assertArrayEquals(settings.ExDevice, graph.mData);
        assertEquals(-1, graph.mPoint);
        // One rpm above column 7's title is nearest column 7.
        sheet.SetMarker(settings.RpmRange[7] + 1, 0);
        assertEquals(7, sheet.mMarkerX);
    }

    private void touch(View view, float column, float row) {
        // The sheet is 21 columns by 2 rows, titles included: column 4.5 gives x = 4 - 1 = 3, and
        // row 1.5 gives y = 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                column * view.getWidth() / 21f, row * view.getHeight() / 2f, 0));
    }

    private void keys(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    @Test
    public void editMapSendsValueAndUpdatesSheetSettingsAndGraph() throws Exception {
        connect();
        YPVSMapActivity map = open(R.id.button_ypvsmap, YPVSMapActivity.class).get();
        waitFor(() -> unit.monitoring);
        SettingData settings = global.getSettingData();
        SpreadSheet sheet = map.findViewById(R.id.spread_map);
        ExDeviceMapGraph graph = map.findViewById(R.id.exdevicemap_graph);
        short[] before = settings.ExDevice.clone();

        keys(map, R.id.key5, R.id.key_enter);
        // Enter with no cell selected leaves the settings unchanged.
        assertArrayEquals(before, settings.ExDevice);

        touch(sheet, 4.5f, 1.5f);
        // Touching cell 3 shows its value for editing and highlights graph point 3.
        assertEquals(String.valueOf(before[3]), text(map, R.id.dsp00));
        assertEquals(3, graph.mPoint);
        // Enter, then 1, 2, 3, backspace, 9 gives 129.
        keys(map, R.id.key_enter, R.id.key1, R.id.key2, R.id.key3, R.id.key_bs, R.id.key9);
        assertEquals("129", text(map, R.id.dsp00));
        int sent = unit.received.size();
        keys(map, R.id.key_enter);
        // 129 is capped at 100 and sent with index 3 as two bytes.
        waitFor(() -> unit.map[3] == 100);
        assertEquals(sent + 1, unit.received.size());
        assertArrayEquals(new byte[]{6, 0, 0x41, 3, 0, 100}, unit.received.get(sent));
        assertEquals("100", sheet.mData[3][0]);
        assertEquals(100, settings.ExDevice[3]);
        assertEquals(100, graph.mData[3]);
        // The neighbouring entry is untouched.
        assertEquals(before[4], settings.ExDevice[4]);
        // Digits beyond the int range are capped too.
        for (int i = 0; i < 11; i++) keys(map, R.id.key9);
        keys(map, R.id.key_enter);
        waitFor(() -> unit.received.size() == sent + 2);
        // The capped entry repeats the earlier command, value 100 at index 3.
        assertArrayEquals(unit.received.get(sent), lastCommand());

        // Column 0.5 gives x = -1, the title column, which selects the whole row.
        touch(sheet, 0.5f, 1.5f);
        keys(map, R.id.key4, R.id.key2, R.id.key_enter);
        waitFor(() -> unit.map[19] == 42);
        // Index -1 stands for every entry, so all 20 become 42.
        assertArrayEquals(new byte[]{6, 0, 0x41, -1, -1, 42}, lastCommand());
        for (int x = 0; x < 20; x++) {
            assertEquals(42, unit.map[x]);
            assertEquals("42", sheet.mData[x][0]);
            assertEquals(42, settings.ExDevice[x]);
            assertEquals(42, graph.mData[x]);
        }
    }

    @Test
    public void mapMarksLiveRpmEveryTenthFrame() throws Exception {
        connect();
        ActivityController<YPVSMapActivity> controller = open(R.id.button_ypvsmap, YPVSMapActivity.class);
        SpreadSheet sheet = controller.get().findViewById(R.id.spread_map);
        ExDeviceMapGraph graph = controller.get().findViewById(R.id.exdevicemap_graph);
        unit.rpm = 5200;
        waitFor(() -> unit.monitoring);
        assertArrayEquals(new byte[]{3, 0, 0x33}, lastCommand());
        waitFor(() -> graph.mMarker > 0);
        // 5200 lies 200/500 of the way from 5000 (index 8) to 5500, giving 8.4.
        assertEquals(8.4f, graph.mMarker, 0.001f);
        // The sheet marks the nearest title, 5000, at column 8.
        assertEquals(8, sheet.mMarkerX);
        assertEquals(0, sheet.mMarkerY);
        controller.pause();
        waitFor(() -> !unit.monitoring);
        assertArrayEquals(new byte[]{3, 0, 0x34}, lastCommand());
    }

    @Test
    public void byteConversionsAtSignedAndUnsignedEdges() {
        byte[] buf = {(byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0x80, (byte) 0x80};
        // FF FF read unsigned is 65535, and read signed is -1.
        assertEquals(65535, global.BufToShort(buf, 0));
        assertEquals(-1, global.BufToSignedShort(buf, 0));
        // 00 80 is 0x8000 little-endian: -32768 signed, 32768 unsigned.
        assertEquals(-32768, global.BufToSignedShort(buf, 2));
        assertEquals(32768, global.BufToShort(buf, 2));
        assertEquals(128, global.BufToChar(buf, 4));
        // -2 is written low byte first as FE FF at positions 1 and 2.
        global.SignedShortToBuf(buf, 1, -2);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0x80, (byte) 0x80}, buf);
    }
}
