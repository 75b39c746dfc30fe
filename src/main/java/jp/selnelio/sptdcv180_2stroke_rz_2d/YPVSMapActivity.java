/*
 * Edits a 20-point table of exhaust-device values indexed by the RPM breakpoints in the shared
 * settings, and shows it both as a one-row spreadsheet and as a graph. Picking a cell in the sheet
 * sets the target, and digits typed on the on-screen keypad build a number. Enter writes that
 * number into SettingData.ExDevice, refreshes both views and, when a Bluetooth link is up, sends
 * it to the device. A start frame goes out on resume and a finish frame on pause. Incoming bytes
 * reach mHandler, which rebuilds length-prefixed frames and passes monitor frames to Monitor to
 * move an RPM marker.
 */
package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class YPVSMapActivity extends AppCompatActivity implements SpreadSheet.OnCursorSelectListener, View.OnClickListener {

    private static final int READBUFFERSIZE =1280 ;
    private byte[] mReadBuffer =new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer =new byte[READBUFFERSIZE];
    /**
     * mReadBufferCounter is the next write index into mReadBuffer for the frame being rebuilt, and
     * mReadBufferLen is the frame's expected total length, read from its first two bytes.
     */
    private int mReadBufferCounter =0;
    private int mReadBufferLen = 0;
    private Globals Global;

    // レイアウト変数
    private ExDeviceMapGraph mMap;
    private SpreadSheet mSpreadMap;
    private TextView mDsp00;
    private Button mKey0;
    private Button mKey1;
    private Button mKey2;
    private Button mKey3;
    private Button mKey4;
    private Button mKey5;
    private Button mKey6;
    private Button mKey7;
    private Button mKey8;
    private Button mKey9;
    private ImageButton mKey_bs;
    private ImageButton mKey_enter;

    // 入力中の数値文字列
    String mTextbuf = "";

    private boolean ActivityInit;

    /**
     * Selected sheet column and row. -2 means nothing has been picked yet, so Enter has no effect
     * on the data until OnCursorSelect has run.
     */
    private int SelectX,SelectY;
    /**
     * Counts monitor frames so the markers are redrawn only on every tenth one.
     */
    private int MonitorCnt;

    private SettingData mSettingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ypvsmap);

        // レイアウトの変数を関連付け
        mMap = findViewById(R.id.exdevicemap_graph);
        mSpreadMap = findViewById(R.id.spread_map);
        mDsp00 = findViewById(R.id.dsp00);
        mKey0 = findViewById(R.id.key0);
        mKey1 = findViewById(R.id.key1);
        mKey2 = findViewById(R.id.key2);
        mKey3 = findViewById(R.id.key3);
        mKey4 = findViewById(R.id.key4);
        mKey5 = findViewById(R.id.key5);
        mKey6 = findViewById(R.id.key6);
        mKey7 = findViewById(R.id.key7);
        mKey8 = findViewById(R.id.key8);
        mKey9 = findViewById(R.id.key9);
        mKey_bs = findViewById(R.id.key_bs);
        mKey_enter = findViewById(R.id.key_enter);
        // アプリケーションの変数を関連付け
        Global = (Globals) this.getApplication();
        // 設定値
        mSettingData = Global.getSettingData();

        // Bluetoothの受信ハンドラをこの画面に設定
        if( Global.BluetoothService!=null )Global.BluetoothService.setHandler(mHandler);

        // イベントリスナー定義
        mSpreadMap.setOnOnCursorSelectListener(this);
        mKey0.setOnClickListener(this);
        mKey1.setOnClickListener(this);
        mKey2.setOnClickListener(this);
        mKey3.setOnClickListener(this);
        mKey4.setOnClickListener(this);
        mKey5.setOnClickListener(this);
        mKey6.setOnClickListener(this);
        mKey7.setOnClickListener(this);
        mKey8.setOnClickListener(this);
        mKey9.setOnClickListener(this);
        mKey_bs.setOnClickListener(this);
        mKey_enter.setOnClickListener(this);


        // 軸および表の作成
        String[] xtitle = new String[20];
        String[] ytitle = new String[1];
        String[][] data = new String[20][1];
        // The column headers are the 20 RPM breakpoints and each column's single cell holds the
        // stored ExDevice value, so sheet column x and ExDevice[x] are the same entry.
        for(int i=0;i<20;i++){
            xtitle[i]=String.valueOf(mSettingData.RpmRange[i]);
        }
        ytitle[0]=" ";
        for(int x=0;x<20;x++){
            data[x][0]=String.valueOf(mSettingData.ExDevice[x]);
        }
        mSpreadMap.CreatWorkSheet(20,1,4,xtitle,ytitle);
        mSpreadMap.SetData(data);

        SelectX=-2;SelectY=-2;
        MonitorCnt=0;
        ActivityInit=false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){//このメソッドが終わった後に画面サイズが確定する
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;//フォーカスが外れている場合は処理しない

        // The graph is built only once, on the first focus gain after onCreate, since the screen
        // size is fixed only by then; later focus changes keep the existing graph.
        if( ActivityInit )return;

        // Eleven vertical grid values 0, 10, ..., 100 span the 0..100 range that Enter caps input
        // to.
        int datarange[] = new int[11];
        for (int i=0;i< 11;i++) datarange[i]=i*10;
        mMap.CreateGraph(20, 11,mSettingData.RpmRange,datarange);
        mMap.SetData(mSettingData.ExDevice);
        mMap.SetPoint(-1);
        ActivityInit=true;
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Start and finish frames are sent only while connected, and write also returns silently
        // when there is no device address or service.
        if (Global.BluetoothConnect) {
            CommandStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Global.BluetoothConnect) {
            CommandFinish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.key0:mTextbuf=mTextbuf+"0";break;
            case R.id.key1:mTextbuf=mTextbuf+"1";break;
            case R.id.key2:mTextbuf=mTextbuf+"2";break;
            case R.id.key3:mTextbuf=mTextbuf+"3";break;
            case R.id.key4:mTextbuf=mTextbuf+"4";break;
            case R.id.key5:mTextbuf=mTextbuf+"5";break;
            case R.id.key6:mTextbuf=mTextbuf+"6";break;
            case R.id.key7:mTextbuf=mTextbuf+"7";break;
            case R.id.key8:mTextbuf=mTextbuf+"8";break;
            case R.id.key9:mTextbuf=mTextbuf+"9";break;
            // Removes the last typed digit; with an empty buffer it does nothing.
            case R.id.key_bs:
                int len=mTextbuf.length();
                if(len>0)mTextbuf=mTextbuf.substring(0,len-1);
                break;
            case R.id.key_enter:
                if(mTextbuf==null || mTextbuf.isEmpty())break;
                int dt;
                // Values are capped at 100 to match the graph's 0..100 axis. The keypad only
                // produces digits, so the value is never negative and a value that fails to
                // parse is above the int range.
                try {
                    dt = Integer.valueOf(mTextbuf);
                } catch (NumberFormatException e) {
                    dt = 100;
                }
                if(dt>100)dt=100;
                // If no cell is selected SetData returns without effect, but the buffer is still
                // cleared and the edit flag is still set.
                SetData(dt);
                mTextbuf="";
                Global.EditYPVSMap=true;
                break;

        }

        // The display shows the buffer after every key, so it goes blank right after Enter.
        mDsp00.setText(mTextbuf);

    }

    @Override
    public void OnCursorSelect(View v, int x, int y) {
        // Shows the selected cell's current content and discards any half-typed number so it is
        // not applied to the newly picked cell.
        mDsp00.setText(mSpreadMap.GetData().toString());
        mTextbuf="";
        mMap.SetPoint(x);
        SelectX=x;SelectY=y;
    }

    private void SetData(int dt){
        int sx,ex,sy,ey;
        if(SelectX==-2)return;

        if(Global.BluetoothConnect){
            // The device receives the value before the local table changes, together with the
            // current SelectX.
            CommandExDeviceAngleSend(dt);
        }
        mSpreadMap.SetData(String.valueOf(dt));


        // A negative column other than -2 applies the value to all 20 columns: SelectX=-1 with
        // dt=40 sets ExDevice[0..19] to 40. A negative row falls back to row 0 only.
        if(SelectX>=0){sx=SelectX;ex=SelectX;}else{sx=0;ex=19;}
        if(SelectY>=0){sy=SelectY;ey=SelectY;}else{sy=0;ey=0;}
        for(int x=sx;x<=ex;x++){
            for(int y=sy;y<=ey;y++){
                mSettingData.ExDevice[x]= (short)dt;
            }
        }

        // Only a selection with both a positive column and a positive row updates a single graph
        // point; every other case reloads the whole array into the graph.
        if(SelectX>0 && SelectY>0){
            mMap.SetData(SelectX,mSettingData.ExDevice[SelectX]);
        }else{
            mMap.SetData(mSettingData.ExDevice);
        }

    }

    private void Monitor(){
        // rpm is read as a short starting at byte 3, just after the command byte at index 2.
        int rpm = Global.BufToShort(mReadBuffer,3);
        Global.BufToSignedShort(mReadBuffer,7);

        // MonitorCnt runs from 1 to 9 and wraps to 0 on the tenth frame, so the markers first move
        // on the tenth monitor frame and then on every tenth after that.
        MonitorCnt++;
        if(MonitorCnt==10)MonitorCnt=0;
        if(MonitorCnt==0){
            mMap.SetMarker(rpm);
            mSpreadMap.SetMarker(rpm,0);
        }
    }

    /**
     * Sends bytes to the device.
     *
     * @param string The bytes to send.
     */
    private void write(byte[] string) {
        // Check that we're actually connected before trying anything
        if( Global.DeviceAddress.equals("")){
            return;
        }
        if( Global.BluetoothService==null)return;

        Global.BluetoothService.write(string);

    }


    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // A message with what 2 carries a chunk of received bytes in obj and its count
                    // in arg1. A frame may be split over several chunks or share a chunk with the
                    // next frame, so bytes are appended one at a time.
                    byte[] abyteRead = (byte[])msg.obj;
                    int iCountBuf=msg.arg1;
                    for(int i=0;i<iCountBuf;i++){
                        // If a frame would run past the 1280-byte buffer, reassembly restarts at
                        // index 0 and the rest of this chunk is dropped.
                        if(mReadBufferCounter>=READBUFFERSIZE){
                            mReadBufferCounter=0;
                            break;
                        }
                        // Until both length bytes have arrived, the expected length is held at 2
                        // so the completion check cannot fire at index 1.
                        if(mReadBufferCounter==0)mReadBufferLen=2;
                        mReadBuffer[mReadBufferCounter]=abyteRead[i];
                        mReadBufferCounter++;
                        if(mReadBufferCounter==2)mReadBufferLen=Global.BufToShort(mReadBuffer,0);
                        // For a 9-byte frame the header reads 9, and the frame is handled when the
                        // ninth byte arrives. The counter reset then starts the next frame from
                        // the following byte of the same chunk.
                        if(mReadBufferCounter==mReadBufferLen) {
                            if(mReadBuffer[2]==0x33){//Monitor
                                Monitor();
                            }
                            mReadBufferCounter=0;
                        }
                    }

                    break;
                case 1:
                    switch (msg.arg1){
                        case BluetoothService.STATE_CONNECTION_LOST:
                            // Clearing the service reference makes write return early from then
                            // on.
                            Global.BluetoothService=null;
                            break;
                        case BluetoothService.STATE_CONNECT_FAILED:
                            Toast.makeText(YPVSMapActivity.this, "Failed to connect to the device.",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    private void CommandStart(){
        byte[] SendBuf=new byte[3];

        // Outgoing frames carry their total length in bytes 0-1 (3 here) and the command byte at
        // index 2, the same layout the receive handler parses.
        SendBuf[0]=3;
        SendBuf[1]=0;
        SendBuf[2]=0x33;
        write(SendBuf);
    }
    private void CommandFinish(){
        byte[] SendBuf=new byte[3];

        SendBuf[0]=3;
        SendBuf[1]=0;
        SendBuf[2]=0x34;
        write(SendBuf);
    }
    private void CommandExDeviceAngleSend(int dt){
        byte[] SendBuf=new byte[6];

        SendBuf[0]=6;
        SendBuf[1]=0;
        SendBuf[2]=0x41;

        // The column goes out as a two-byte signed value at offsets 3-4, so the -1 all-columns
        // selection reaches the device as well. The value's low byte fills offset 5, which is
        // enough for the 0..100 range.
        Global.SignedShortToBuf(SendBuf,3,SelectX);

        SendBuf[5]=(byte)(dt&0xFF);
        write(SendBuf);

    }
}
