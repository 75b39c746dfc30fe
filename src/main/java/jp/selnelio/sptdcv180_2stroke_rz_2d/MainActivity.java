/*
 * Start screen: lists the bonded devices as "name\naddress" entries and connects to the one tapped
 * through a new BluetoothService stored in Globals. The handler turns the service's what=1 notices
 * into Globals.BluetoothConnect: true only on STATE_CONNECTED. A lost link also sets
 * Globals.BluetoothService to null, so later code finds no service. onResume points the service
 * back at this handler, and onDestroy stops it.
 */
package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Start screen: lists the paired devices, connects Globals.BluetoothService to the one tapped, and
 * opens the monitor and YPVS map screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Globals Global;
    private BluetoothAdapter mAdapter;
    private ArrayAdapter<String> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Global = (Globals) getApplication();

        findViewById(R.id.button_monitor).setOnClickListener(this);
        findViewById(R.id.button_ypvsmap).setOnClickListener(this);

        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // On hardware without Bluetooth this returns null and the list stays empty.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            for (BluetoothDevice device : mAdapter.getBondedDevices()) {
                // onItemClick takes the address from after the newline, so this format must be
                // kept.
                mDevices.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = findViewById(R.id.list_devices);
        list.setAdapter(mDevices);
        list.setOnItemClickListener(this);

        // The monitor screen writes its CSV log to external storage.
        if (savedInstanceState == null && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service may have been given another handler while this screen was away; this routes
        // notices here again.
        if (Global.BluetoothService != null) Global.BluetoothService.setHandler(mHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop closes the socket and stops further notices from the reader thread.
        if (Global.BluetoothService != null) Global.BluetoothService.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_monitor:
                startActivity(new Intent(this, MonitorActivity.class));
                break;
            case R.id.button_ypvsmap:
                startActivity(new Intent(this, YPVSMapActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = mDevices.getItem(position);
        // Everything after the first newline is the address.
        String address = item.substring(item.indexOf('\n') + 1);
        // The old link is closed first; because it is stopped, its reader sends no notice that
        // could clear the new service.
        if (Global.BluetoothService != null) Global.BluetoothService.stop();
        // Stays false until the new connection reports STATE_CONNECTED.
        Global.BluetoothConnect = false;
        Global.DeviceAddress = address;
        Global.BluetoothService = new BluetoothService(mHandler);
        // connect returns at once, and the outcome comes later as a what=1 message.
        Global.BluetoothService.connect(mAdapter.getRemoteDevice(address));
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Data messages (what=2) are ignored here.
            if (msg.what != 1) return;
            // A failure or a lost link both leave the flag false.
            Global.BluetoothConnect = msg.arg1 == BluetoothService.STATE_CONNECTED;
            if (msg.arg1 == BluetoothService.STATE_CONNECT_FAILED) {
                Toast.makeText(MainActivity.this, "Failed to connect to the device.", Toast.LENGTH_SHORT).show();
            } else if (msg.arg1 == BluetoothService.STATE_CONNECTION_LOST) {
                // Nulling the service makes later code see no link, as
                // droppedLinkClearsServiceAndStopsSending expects.
                Global.BluetoothService = null;
            }
        }
    };
}
