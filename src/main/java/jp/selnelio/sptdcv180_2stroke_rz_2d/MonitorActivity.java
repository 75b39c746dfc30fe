/*
 * Shows an engine gauge panel with four rotating needles and four text readouts, fed by frames
 * that a shared Bluetooth service delivers to mHandler, and can write each frame as a row of a CSV
 * log. onCreate binds the views, registers mHandler with the service and starts two
 * BackgroundTimer tasks: Timer1 places the needles and plays an opening sweep, and Timer2 sets
 * MonitorStart and sends the start command. onWindowFocusChanged computes scale once the panel is
 * measured, and every position and size is a 1184x602 design coordinate multiplied by scale.
 * Incoming bytes are joined into length-prefixed frames, and monitor frames go to setMeter, which
 * updates Globals, the needles and the log. onPause sends the stop command and closes any log, and
 * onResume sends the start again or reschedules Timer2.
 */
package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class MonitorActivity extends AppCompatActivity implements View.OnClickListener {

    private float DisplayDensity;
    private Globals Global;
    private SettingData mSettingData;
    private int DisplayWidth;
    private int DisplayHeight;


    private BackgroundTimer tmr1;
    private BackgroundTimer tmr2;
    private boolean ActivityInit;
    /**
     * Ratio of the measured panel to the 1184x602 design size, set once in onWindowFocusChanged
     * and used for every layout, pivot and text size.
     */
    private float scale;

    private ImageView mPanel;
    private ImageView mPanelLight;
    private ImageView mRpmPointer;
    private ImageView mIgnitionPointer;
    private ImageView mVoltsPointer;
    private ImageView mYPVSPointer;

    private TextView mIgnition;
    private TextView mRpm;
    private TextView mVolts;
    private TextView mYPVS;

    private Button mButton99;
    private ToggleButton mButton00;

    /**
     * Set by Timer2 once the first start command has gone out; onResume uses it to choose between
     * resending the start and re-timing Timer2.
     */
    private boolean MonitorStart;

    /**
     * mReadBuffer holds one frame being joined across messages: mReadBufferCounter is the number
     * of bytes collected so far, and mReadBufferLen is the frame length taken from its first two
     * bytes.
     */
    private static final int READBUFFERSIZE = 1280;
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    private int mReadBufferCounter = 0;
    private int mReadBufferLen = 0;

    private String LogFilePath;
    private String FolderName;
    private FileWriter LogFile;
    private BufferedWriter LogFileBuf;
    private int LogCnt;
    /**
     * True only while a CSV file is open; setMeter writes a row only then, and onPause and the
     * toggle button close the file through it.
     */
    private boolean LogFlg = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        mPanel = findViewById(R.id.imageView_Panel);
        mPanelLight = findViewById(R.id.imageView_PanelLight);
        mRpmPointer = findViewById(R.id.imageView_rpmpointer);
        mIgnitionPointer = findViewById(R.id.imageView_ignitionpointer);
        mVoltsPointer = findViewById(R.id.imageView_voltspointer);
        mYPVSPointer = findViewById(R.id.imageView_ypvspointer);
        mIgnition = findViewById(R.id.textView_ignition);
        mRpm = findViewById(R.id.textView_rpm);
        mVolts = findViewById(R.id.textView_volts);
        mYPVS = findViewById(R.id.textView_ypvs);
        mButton00 = findViewById(R.id.button00);
        mButton99 = findViewById(R.id.button99);

        mButton00.setOnClickListener(this);
        mButton99.setOnClickListener(this);


        DisplayWidth = getResources().getDisplayMetrics().widthPixels;							//Displayの幅取得
        DisplayHeight = getResources().getDisplayMetrics().heightPixels;						//Displayの高さ取得
        DisplayDensity = getResources().getDisplayMetrics().density;							//Displayの密度取得(DPI)
        Global = (Globals)this.getApplication();                                        		//Globalクラスのインスタンス取得
        mSettingData = Global.getSettingData();                                                	//設定情報をロード
        // finish() only schedules the close, so the rest of onCreate still runs after the toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,"ファイル読込できません。USBを外してください",Toast.LENGTH_SHORT).show();
            finish();
        }
        SetupDirectry();



        MonitorStart = false;
        ActivityInit = false;

        // Without this registration the service has no handler for this screen, and no frames or
        // notices arrive.
        if(Global.BluetoothService != null){
            Global.BluetoothService.setHandler(mHandler);
        }


        tmr1 = new BackgroundTimer();
        tmr1.setonTimerListener(Timer1Listener());
        tmr1.execute(500);


        tmr2 = new BackgroundTimer();
        tmr2.setonTimerListener(Timer2Listener());
        tmr2.execute(1500);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){

        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus){
            return;
        }
        // Focus can come and go many times, but views are scaled only on the first gain.
        if(ActivityInit == true) {
            return;
        }

        // Example: a 592x400 panel gives scalex 0.5 and scaley about 0.66; the smaller value, 0.5,
        // is used so the design keeps its aspect ratio.
        float x = mPanel.getWidth();
        float y = mPanel.getHeight();
        float scalex = x / 1184f;
        float scaley = y / 602f;
        scale = Math.min(scalex,scaley);

        mIgnition.setTranslationX(scale * 1054f);
        mIgnition.setTranslationY(scale * 234f);
        // Pixel units make the text follow the panel's scale instead of the screen density.
        mIgnition.setTextSize(TypedValue.COMPLEX_UNIT_PX,scale * 36f);
        mIgnition.setWidth((int)(scale * 90f));

        mRpm.setTranslationX(scale * 440f);
        mRpm.setTranslationY(scale * 346f);
        mRpm.setTextSize(TypedValue.COMPLEX_UNIT_PX,scale * 72f);
        mRpm.setWidth((int)(scale * 310f));

        mVolts.setTranslationX(scale * 898f);
        mVolts.setTranslationY(scale * 100f);
        mVolts.setTextSize(TypedValue.COMPLEX_UNIT_PX,scale * 36f);
        mVolts.setWidth((int)(scale * 106f));

        mYPVS.setTranslationX(scale * 950f);
        mYPVS.setTranslationY(scale * 468f);
        mYPVS.setTextSize(TypedValue.COMPLEX_UNIT_PX,scale * 60f);
        mYPVS.setWidth((int)(scale * 140f));

        mIgnition.setText("0.0 ");
        mRpm.setText("0rpm ");
        mVolts.setText("8.0V ");
        mYPVS.setText("0% ");

        ActivityInit = true;
    }





    private BackgroundTimer.onTimerListener Timer1Listener(){

        return new BackgroundTimer.onTimerListener(){

            @Override
            public void onTimer(){

                // Each needle image is given its design rectangle, for example rpm 331..575 wide,
                // which is 244 by 12.
                mRpmPointer.layout((int) (scale * 331f), (int) (scale * 305f), (int) (scale * 575f), (int) (scale * 317f));
                mIgnitionPointer.layout((int) (scale * 1016.5f), (int) (scale * 220f), (int) (scale * 1091.5f), (int) (scale * 226f));
                mVoltsPointer.layout((int) (scale * 872.5f), (int) (scale * 90f), (int) (scale * 947.5f), (int) (scale * 96f));
                mYPVSPointer.layout((int) (scale * 884.5f), (int) (scale * 447f), (int) (scale * 1007.5f), (int) (scale * 455f));
                mRpmPointer.setAlpha(1.0f);
                mIgnitionPointer.setAlpha(1.0f);
                mVoltsPointer.setAlpha(1.0f);
                mYPVSPointer.setAlpha(1.0f);

                // Each pivot sits at the right end and middle of its needle rectangle (244,6 for
                // the 244x12 rpm needle), so needles turn about that end.
                setPivot(mRpmPointer, scale * 244.0f, scale * 6.0f);
                setPivot(mIgnitionPointer, scale * 75.0f, scale * 3.0f);
                setPivot(mVoltsPointer, scale * 75.0f, scale * 3.0f);
                setPivot(mYPVSPointer, scale * 123.0f, scale * 4.0f);

                // Start and end angles equal setMeter's clamp limits per gauge, so the sweep
                // covers each dial's full scale and returns to its rest angle.
                OpenningAnimation(mRpmPointer, -44f, 180f);
                OpenningAnimation(mIgnitionPointer, 0f, 144f);
                OpenningAnimation(mVoltsPointer, 30f, 150f);
                OpenningAnimation(mYPVSPointer, 0f, 180f);
                OpenningText(mIgnition);
                OpenningText(mRpm);
                OpenningText(mVolts);
                OpenningText(mYPVS);
                OpenningAlpha(mPanelLight);
            }
        };
    }


    private BackgroundTimer.onTimerListener Timer2Listener(){

        return new BackgroundTimer.onTimerListener(){

            @Override
            public void onTimer(){

                MonitorStart = true;
                if(Global.BluetoothService != null) {
                    CommandStart();
                }
            }
        };
    }




    /**
     * A zero-duration animator sets pivotX and pivotY at once.
     */
    private void setPivot(ImageView view,float x,float y){												//ImeageViewの回転中心を変更

        PropertyValuesHolder pvx = PropertyValuesHolder.ofFloat("pivotX",x);
        PropertyValuesHolder pvy = PropertyValuesHolder.ofFloat("pivotY",y);
        ObjectAnimator anm = ObjectAnimator.ofPropertyValuesHolder(view,pvx,pvy);
        anm.setDuration(0);
        anm.start();
        view.invalidate();
    }


    /**
     * Rotates from st to en over 500 ms, then back from en to st over 500 ms.
     */
    private void OpenningAnimation(ImageView view,float st,float en){	    							//針の開閉アニメ

        ObjectAnimator anm1 = ObjectAnimator.ofFloat(view,"rotation",st,en);				//1つ目のアニメ
        anm1.setDuration(500);
        ObjectAnimator anm2 = ObjectAnimator.ofFloat(view,"rotation",en,st);				//2つ目のアニメ
        anm2.setDuration(500);

        AnimatorSet anmset = new AnimatorSet();
        anmset.playSequentially(anm1,anm2);													//2つのアニメをセット
        anmset.start();
    }


    /**
     * Same out-and-back pattern as OpenningAnimation, but on horizontal scale from 0 to 1 and back
     * to 0.
     */
    private void OpenningAnimationBar(ImageView view){	        									//バーの開閉アニメ
        ObjectAnimator anm1 = ObjectAnimator.ofFloat(view,"scaleX",0f,1f);		//1つ目のアニメ
        anm1.setDuration(500);
        ObjectAnimator anm2 = ObjectAnimator.ofFloat(view,"scaleX",1f,0f);		//2つ目のアニメ
        anm2.setDuration(500);

        AnimatorSet anmset = new AnimatorSet();
        anmset.playSequentially(anm1,anm2);													//2つのアニメをセット
        anmset.start();
    }


    /**
     * Fades the view in from transparent over 1000 ms.
     */
    private void OpenningAlpha(ImageView view){

        ObjectAnimator anm1 = ObjectAnimator.ofFloat(view,"alpha",0.0f,1.0f);
        anm1.setDuration(1000);

        AnimatorSet anmset = new AnimatorSet();
        anmset.playSequentially(anm1);
        anmset.start();
    }


    private void OpenningText(TextView view){

        ObjectAnimator anm1 = ObjectAnimator.ofFloat(view,"alpha",0.0f,1.0f);
        anm1.setDuration(1000);

        AnimatorSet anmset = new AnimatorSet();
        anmset.playSequentially(anm1);
        anmset.start();
    }



    /////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        // onPause sent the stop command, so a monitor that had already started is told to start
        // again.
        if(MonitorStart == true) {
            CommandStart();
        }
        // A start that onPause cancelled before it fired is timed again.
        else if(tmr2 != null && tmr2.isCancelled()) {
            tmr2 = new BackgroundTimer();
            tmr2.setonTimerListener(Timer2Listener());
            tmr2.execute(1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling Timer2 keeps a pending start from firing while paused; the stop command then
        // halts the device's stream.
        if(tmr2 != null)tmr2.cancel(true);
        CommandFinish();
        if(LogFlg == true) {
            StopLOG();
            // StopLOG does not touch the toggle, so it is unchecked here to match the closed log.
            mButton00.setChecked(false);
        }
    }

    /////////////////////////////////////////////////////
    @Override
    public void onClick(View v){

        switch (v.getId()) {
            case R.id.button00:
                // The toggle's state follows LogFlg; StartLOG unchecks it again if the file cannot
                // be opened.
                if(LogFlg == false){
                    StartLOG();
                }
                else{
                    StopLOG();
                }
                break;

            case R.id.button99:
                this.finish();
                break;
        }

    }

    ////////////////////////////////////////////
    private final Handler mHandler = new Handler() {				//BluetoothServiceからの受信データ処理

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // obj carries the received bytes and arg1 the count of valid bytes; the frame
                // state persists between messages, so a frame may span several chunks and one
                // chunk may hold several frames.
                case 2:		//受信データ

                    byte[] readBuf = (byte[]) msg.obj;
                    int readBufLen = msg.arg1;
                    for(int i=0;i<readBufLen;i++){

                        // Overflow guard: once 1280 bytes are collected without finishing a frame,
                        // the partial frame and the rest of this chunk are dropped.
                        if(mReadBufferCounter >= READBUFFERSIZE){
                            mReadBufferCounter = 0;
                            break;
                        }

                        // A placeholder length of 2 holds until the two length bytes are in, at
                        // which point the real value replaces it.
                        if(mReadBufferCounter == 0){
                            mReadBufferLen = 2;
                        }
                        mReadBuffer[mReadBufferCounter] = readBuf[i];
                        mReadBufferCounter++;

                        if(mReadBufferCounter == 2){
                            mReadBufferLen = Global.BufToShort(mReadBuffer, 0);
                        }

                        // Example: a length field of 19 completes the frame when bytes 0..18 are
                        // stored, and byte 2 tells its type.
                        if(mReadBufferCounter == mReadBufferLen){

                            if(mReadBuffer[2] == '3'){  // MONITOR 　DATA
                                setMeter(readBufLen);
                            }



                            // Resetting after any complete frame, monitor or not, makes the next
                            // byte the start of a new length field.
                            mReadBufferCounter = 0;
                        }

                    }



                    break;

                case 1:		//通知

                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECT_FAILED:		//接続失敗
                            Toast.makeText(MonitorActivity.this, "Failed to connect to the device.",Toast.LENGTH_SHORT).show();
                            break;
                        case BluetoothService.STATE_CONNECTION_LOST:		//接続切断
                            // Clearing the shared service makes write and Timer2 skip sending from
                            // then on.
                            Global.BluetoothService = null;
                            break;
                        default:
                            break;
                    }

                    break;
            }
        }
    };



    private void setMeter(int len){

        // Fields sit at fixed offsets after the type byte at index 2: two-byte values from offset
        // 3 to 15, then one value at 17.
        Global.RPM =  Global.BufToShort(mReadBuffer, 3);
        // Example: raw 250 gives 400 - 250 = 150, which the division by 10 below turns into 15.0.
        Global.IgnitionAngle = 400 - Global.BufToShort(mReadBuffer, 5);
        Global.LoadFactorValue = Global.BufToSignedShort(mReadBuffer, 7);
        Global.VoltageValue = Global.BufToShort(mReadBuffer, 9);
        Global.LoadValue =  Global.BufToSignedShort(mReadBuffer, 11);
        Global.PressureHighValue =  Global.BufToSignedShort(mReadBuffer, 13);
        Global.PressureLowValue =  Global.BufToSignedShort(mReadBuffer, 15);
        Global.ExDeviceAngle =  Global.BufToChar(mReadBuffer, 17);

        Global.IgnitionAngle /= 10f;
        // Example: raw 732 / 61 gives 12.0 volts.
        Global.VoltageValue /= 61f;


        mRpm.setText(String.valueOf(Global.RPM) + "rpm ");
        mIgnition.setText(String.format("%.1f",Global.IgnitionAngle) + " ");
        mVolts.setText(String.format("%.1f",Global.VoltageValue) + "V ");
        mYPVS.setText(String.valueOf(Global.ExDeviceAngle) + "% ");


        // Maps 0..14000 rpm onto -44..180 degrees; 7000 rpm gives 0.5 * 224 - 44 = 68 degrees. The
        // clamps hold the needle on its dial.
        float deg = (Global.RPM / 14000f) * 224f - 44f;
        if(deg < -44f)deg = -44f;
        if(deg > 180f)deg = 180f;
        PointerAnimation(mRpmPointer, deg);



        // Maps 0..40 onto 0..144 degrees; 20 gives 72.
        deg = (Global.IgnitionAngle / 40f) * 144f;
        if(deg < 0f)deg = 0f;
        if(deg > 144f)deg = 144f;
        PointerAnimation(mIgnitionPointer, deg);

        // Maps 8..16 V onto 30..150 degrees; 12 V gives 4 / 8 * 120 + 30 = 90.
        deg = (Global.VoltageValue -8f) / 8f * 120f + 30f;
        if(deg < 30f)deg = 30f;
        if(deg > 150f)deg = 150f;
        PointerAnimation(mVoltsPointer, deg);

        // Maps 0..100 % onto 0..180 degrees; 50 % gives 90.
        deg = Global.ExDeviceAngle / 100f * 180f;
        if(deg < 0f)deg = 0f;
        if(deg > 180f)deg = 180f;
        PointerAnimation(mYPVSPointer, deg);


        // One CSV row per monitor frame, holding the values already scaled above.
        if(LogFlg == true){
            WriteLOG();
        }
    }

    /**
     * With one value the animator starts from the view's current rotation, so each frame moves the
     * needle from where it is to deg in 50 ms.
     */
    private void PointerAnimation(ImageView view,float deg){	    								//針アニメ

        ObjectAnimator anm1 = ObjectAnimator.ofFloat(view,"rotation",deg);	//1つ目のアニメ
        anm1.setDuration(50);
        anm1.start();
        view.invalidate();

    }

    /**
     * Animates horizontal scale from its current value to per in 50 ms.
     */
    private void BarAnimation(ImageView view,float per){	    										//バーアニメ

        ObjectAnimator anm1 = ObjectAnimator.ofFloat(view,"scaleX",per);						//1つ目のアニメ
        anm1.setDuration(50);
        anm1.start();
        view.invalidate();
    }





    /**
     * Bytes are silently dropped when no device address is set or no service exists.
     */
    private void write(byte[] string) {
        if(Global.DeviceAddress.equals(""))return;
        if(Global.BluetoothService == null)return;

        Global.BluetoothService.write(string);
    }



    /**
     * Three-byte command frame whose last byte 0x33 is ASCII '3', the same type byte that marks
     * incoming monitor frames.
     */
    private void CommandStart() {

        byte[] SendBuf = new byte[3];
        SendBuf[0] = 0x03;
        SendBuf[1] = 0x00;
        SendBuf[2] = 0x33;
        write(SendBuf);

    }
    /**
     * Same frame layout as CommandStart, with command byte 0x34.
     */
    private void CommandFinish() {

        byte[] SendBuf = new byte[3];
        SendBuf[0] = 0x03;
        SendBuf[1] = 0x00;
        SendBuf[2] = 0x34;
        write(SendBuf);

    }

    /////////////////////////////////////////////////////////////////
    private void SetupDirectry() {
        // The log folder sits in the external storage root; the result of mkdir is not checked,
        // and FolderName becomes StartLOG's path prefix.
        File dir= new File(Environment.getExternalStorageDirectory(),"SP_TDCLOG");		//SP_TDCLOGフォルダ作成
        if( !dir.exists() ){
            dir.mkdir();

        }
        FolderName = dir.getPath();    // SP_TDCLOGフォルダのパス
    }


    private void StartLOG() {

        // Set before opening; the catch below clears it again so setMeter never writes to an
        // unopened file.
        LogFlg = true;
        String buf = "";
        buf += FolderName;
        buf += "/LOG";
        // File name is LOG plus yyyyMMddkkmm plus .csv, so two starts within the same minute open
        // the same file name; the second appends to it.
        CharSequence date = DateFormat.format("yyyyMMdd", Calendar.getInstance());
        buf += date.toString();
        CharSequence time = DateFormat.format("kkmm", Calendar.getInstance());
        buf += time.toString();
        buf += ".csv";

        LogFilePath = buf;
        try {
            // The second argument opens the file in append mode.
            LogFile = new FileWriter(buf, true);
        } catch (IOException e) {
            e.printStackTrace();
            LogFlg = false;
            mButton00.setChecked(false);
            return;
        }

        LogFileBuf = new BufferedWriter(LogFile);

        // Header of eight columns whose order matches, by position, the eight values WriteLOG
        // writes; it is written even when appending to an existing file.
        buf = "";
        buf += "RPM";
        buf += ",";
        buf += "VC%";
        buf += ",";
        buf += "BTDC";
        buf += ",";
        buf += "VOLTS";
        buf += ",";
        buf += "VC";
        buf += ",";
        buf += "VCMAX";
        buf += ",";
        buf += "VCMIN";
        buf += ",";
        buf += "YPVS";
        try {
            LogFileBuf.write(buf);
            LogFileBuf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rows go to the buffered writer and reach the file on flush or close in StopLOG; a failed
     * write is printed and the row is lost.
     */
    private void WriteLOG(){

        String buf = "";
        buf += String.valueOf(Global.RPM);
        buf += ",";
        buf += String.valueOf(Global.LoadFactorValue);
        buf += ",";
        buf += String.valueOf(Global.IgnitionAngle);
        buf += ",";
        buf += String.valueOf(Global.VoltageValue);
        buf += ",";
        buf += String.valueOf(Global.LoadValue);
        buf += ",";
        buf += String.valueOf(Global.PressureHighValue);
        buf += ",";
        buf += String.valueOf(Global.PressureLowValue);
        buf += ",";
        buf += String.valueOf(Global.ExDeviceAngle);
        try {
            LogFileBuf.write(buf);
            LogFileBuf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * LogFlg is cleared first, so setMeter stops writing before the writer closes.
     */
    private void StopLOG() {

        LogFlg = false;

        try {
            LogFileBuf.flush();
            LogFileBuf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Scanning the closed file makes it visible to the media store, and a toast reports when
        // the scan finishes.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{LogFilePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {


                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        Toast.makeText(MonitorActivity.this,"スキャン完了",Toast.LENGTH_SHORT).show();

                    }
                });

    }



}
