/*
 * Lets the user pick LED colors for three board modes and two brightness levels, previews each
 * change on the board while sliders move, and sends the chosen values when OK is pressed. Commands
 * are built as small byte buffers and handed to a bound BackgroundConnectService. They are queued
 * on a Handler that runs on its own HandlerThread, with short delays so rapid slider moves
 * collapse into one send. Once bound, the activity asks for the current config, and configUpdate
 * then reads the stored values from the service and moves the sliders. OK, Cancel, onStop and a
 * FINISH intent each lead to finish().
 */
package com.telsara.blackey.board;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.telsara.blackey.R;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.board.background.handler.ConfigHandler;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.utils.LoggerUtil;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

public class ConfigActivity  extends AppCompatActivity implements View.OnClickListener {
    private static final int CONFIG_PORT = 16241;
    private static final String TAG = "BK_ConfigActivity";
    private static final int MESSAGE_DELAY_MS = 10;
    public static final int MAX_COLOR_COUNT = 1024;
    /**
     * Command codes written into the first two bytes of every buffer sent to the service; DEMO
     * codes go out while sliders move, SET codes only after OK.
     */
    public static final int APP_GET_CONFIG = 0x8001;
    public static final int APP_DEMO_LED_COLOR = 0x8008;
    public static final int APP_DEMO_LED_BRIGHT = 0x800a;
    public static final int APP_DEMO_FINISH = 0x800b;
    public static final int APP_SET_LED_COLOR = 0x8007;
    public static final int APP_SET_LED_BRIGHT = 0x8009;
    public static final int APP_SET_LED_IDLE_BRIGHT = 0x800c;

    public static final int MODE_STANDBY = 0;
    public static final int MODE_ACTIVE = 1;
    public static final int MODE_PROJECT = 2;

    /**
     * Handler message kinds; all are processed on mHandlerThread, not on the UI thread.
     */
    private static final int MSG_DEMO_COLOR = 0;
    private static final int MSG_DEMO_BRIGHT = 1;
    private static final int MSG_UPDATE_LED = 2;
    private static final int MSG_DEMO_FINISH = 3;
    private static final int MSG_WAIT_CONFIG_UPDATE_COLOR = 4;
    private static final int MSG_WAIT_CONFIG_UPDATE_BRIGHT = 5;
    private static final int MSG_WAIT_CONFIG_UPDATE_IDLE_BRIGHT = 6;
    private static final int MSG_FINISH = 10;

    private ColorSeekBar mStandbyColorBar;
    private ColorSeekBar mActiveColorBar;
    private ColorSeekBar mProjectColorBar;
    /**
     * Colors start as opaque white; the change listeners store them with alpha stripped to 24
     * bits, and sendUpdateColor sends whatever these hold when OK is pressed.
     */
    private int mStandbyColor = 0xFFFFFFFF;
    private int mActiveColor = 0xFFFFFFFF;
    private int mProjectColor = 0xFFFFFFFF;
    private Button mCancelBtn;
    private Button mOkBtn;
    private SeekBar mBrightBar;
    private SeekBar mIdleBrightBar;
    /**
     * Runs on mHandlerThread, so sends and service reads in handleMessage stay off the UI thread;
     * it is created in onCreate and its thread is quit in onDestroy.
     */
    private Handler mHandler;
    HandlerThread mHandlerThread;
    private Network mNetwork;

    // Service
    private BackgroundConnectService mService = null;

    // Service connection
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            LoggerUtil.d(TAG, "onServiceConnected");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            BackgroundConnectService.LocalBinder localBinder = (BackgroundConnectService.LocalBinder) binder;
            // The service is kept only while bound; sendMsg checks it for null, so commands issued
            // before binding or after a disconnect are dropped.
            mService = localBinder.getService();
            mService.setConfigActivity(ConfigActivity.this);

            // try to fetch current led config
            queryBlackastConfig();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            LoggerUtil.d(TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    private ColorSeekBar.OnColorChangeListener mStandbyColorHandler = new ColorSeekBar.OnColorChangeListener() {
        @Override
        public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
            LoggerUtil.d(TAG, "mStandbyColorHandler: " + colorBarPosition + ", " + alphaBarPosition + ", " + Color.valueOf(color));
            // Reads the bar's current color and masks off alpha before previewing, e.g. 0xFF336699
            // becomes 0x336699.
            mStandbyColor = mStandbyColorBar.getColor() & 0xffffff;
            demoColor(mStandbyColor);
        }
    };

    private ColorSeekBar.OnColorChangeListener mActiveColorHandler = new ColorSeekBar.OnColorChangeListener() {
        @Override
        public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
            LoggerUtil.d(TAG, "mActiveColorHandler: " + colorBarPosition + ", " + alphaBarPosition + ", " + Color.valueOf(color));
            mActiveColor = mActiveColorBar.getColor() & 0xffffff;
            demoColor(mActiveColor);
        }
    };

    private ColorSeekBar.OnColorChangeListener mProjectColorHandler = new ColorSeekBar.OnColorChangeListener() {
        @Override
        public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
            LoggerUtil.d(TAG, "mProjectColorHandler: " + colorBarPosition + ", " + alphaBarPosition + ", " + Color.valueOf(color));
            mProjectColor = mProjectColorBar.getColor() & 0xffffff;
            demoColor(mProjectColor);
        }
    };

    @Override
    public void onClick(View v) {
        // OK queues the SET commands before the finish command; both use the same 10 ms delay on
        // the same queue, so the update is sent first. Cancel sends no SET command.
        switch (v.getId()) {
            case R.id.okBtn:
                updateLedConfig();
                demoFinish();
                break;
            case R.id.canbelBtn:
                demoFinish();
                break;

            default:
                LoggerUtil.d(TAG, "Invalid view, skip it");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LoggerUtil.d(TAG, "onNewIntent");
        super.onNewIntent(intent);

        // Only an action of exactly FINISH closes the activity; intents without an action are
        // ignored.
        if (intent.getAction() != null) {
            LoggerUtil.d(TAG, "onNewIntent getAction: " + intent.getAction());
            if (intent.getAction().compareTo("FINISH") == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerUtil.i(TAG, "onCreate");
        setContentView(R.layout.color_picker_layout);

        mOkBtn = findViewById(R.id.okBtn);
        mCancelBtn = findViewById(R.id.canbelBtn);
        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mBrightBar = findViewById(R.id.brightnessBar);
        mBrightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are previewed, so setProgress from onBrightConfig does not echo
                // a command back.
                if(fromUser) {
                    demoBright(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mIdleBrightBar = findViewById(R.id.idleBrightnessBar);
        mIdleBrightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // Idle brightness is treated as a percentage of the main brightness: with
                    // brightness 80 and idle 33 the preview is 80*33/100 = 26 after integer
                    // truncation. The value sent on OK is the raw idle progress, not this product.
                    int brightValue = mBrightBar.getProgress();
                    int idleBrightValue = brightValue * progress / 100;
                    demoBright(idleBrightValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mStandbyColorBar = findViewById(R.id.standbyColorBar);
        mActiveColorBar = findViewById(R.id.activeColorBar);
        mProjectColorBar = findViewById(R.id.projectColorBar);

        // All three bars share the same color seeds and 1024 positions, so a stored color is
        // matched against the same palette for each.
        initColorBar(mStandbyColorBar);
        initColorBar(mActiveColorBar);
        initColorBar(mProjectColorBar);

        mHandlerThread = new HandlerThread("ConfigHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LoggerUtil.d(TAG, "handleMessage: " + msg.what + ", " + msg.arg1);
                super.handleMessage(msg);
                switch(msg.what) {
                    case MSG_DEMO_COLOR:
                        sendDemoColor(msg.arg1);
                        break;
                    case MSG_DEMO_BRIGHT:
                        sendDemoBright(msg.arg1);
                        break;
                    case MSG_UPDATE_LED:
                        sendUpdateColor();
                        sendUpdateBright();
                        sendUpdateIdleBright();
                        break;
                    case MSG_DEMO_FINISH:
                        sendDemoFinish();
                        break;
                    case MSG_WAIT_CONFIG_UPDATE_COLOR:
                        mStandbyColor = mService.getStandbyColor();
                        mActiveColor = mService.getActiveColor();
                        mProjectColor = mService.getProjectColor();
                        // An empty palette means a bar has not built its colors yet;
                        // getColorIndexFromCache then returns -1 and this message re-posts itself
                        // every 100 ms until all three bars are ready.
                        int standbyColorIndex = getColorIndexFromCache(mStandbyColor, mStandbyColorBar);
                        int activeColorIndex = getColorIndexFromCache(mActiveColor, mActiveColorBar);
                        int projectColorIndex = getColorIndexFromCache(mProjectColor, mProjectColorBar);
                        if(standbyColorIndex < 0 || activeColorIndex < 0 || projectColorIndex < 0) {
                            Message colorMsg = mHandler.obtainMessage(MSG_WAIT_CONFIG_UPDATE_COLOR);
                            mHandler.sendMessageDelayed(colorMsg, 100);
                            LoggerUtil.d(TAG, "the colorbar is not ready retry later");
                        }
                        else {
                            int standbyColorValue = mStandbyColorBar.getColors().get(standbyColorIndex);
                            int activeColorValue = mActiveColorBar.getColors().get(activeColorIndex);
                            int projectColorValue = mProjectColorBar.getColors().get(projectColorIndex);
                            // Each bar is moved to the palette entry nearest the stored color, so
                            // an exact match is not required. Views are changed on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mStandbyColorBar.setColor(standbyColorValue);
                                    mActiveColorBar.setColor(activeColorValue);
                                    mProjectColorBar.setColor(projectColorValue);

                                    //make sure the the config update later than color setup
                                    onColorConfig();
                                }
                            });
                        }
                        break;
                    case MSG_WAIT_CONFIG_UPDATE_BRIGHT:
                        // Brightness and idle brightness arrive as separate updates, and each is
                        // applied to its bar as soon as its message runs.
                        onBrightConfig(mService.getBoardBrightness());
                        break;
                    case MSG_WAIT_CONFIG_UPDATE_IDLE_BRIGHT:
                        onIdleBrightConfig(mService.getBoardIdleBrightness());
                        break;
                    case MSG_FINISH:
                        finish();
                        break;
                }
            }
        };
    }

    /**
     * Picks the palette entry with the smallest sum of absolute RGB differences, ignoring alpha.
     * The start distance 765 is the largest possible sum, and the strict less-than keeps the first
     * of equal matches. For 0x336699 against entries 0x000000 (distance 306) and 0x3366AA
     * (distance 17), it returns index 1. It returns -1 only for an empty list.
     */
    private int getColorIndexFromCache(int color, ColorSeekBar colorbar) {
        List<Integer> colorbarCache = colorbar.getColors();
        if(colorbarCache.size() == 0) {
            return -1;
        }
        int index = 0;
        int distance = 255 * 3;
        for(int i = 0; i < colorbarCache.size(); i++) {
            int diffR = Math.abs(Color.red(color) - Color.red(colorbarCache.get(i)));
            int diffG = Math.abs(Color.green(color) - Color.green(colorbarCache.get(i)));
            int diffB = Math.abs(Color.blue(color) - Color.blue(colorbarCache.get(i)));
            int d = diffR + diffG + diffB;
            if(d < distance) {
                distance = d;
                index = i;
            }
        }
        return index;
    }

    private void initColorBar(ColorSeekBar colorBar) {
        colorBar.setColorSeeds(R.array.colorbar);
        colorBar.setMaxPosition(MAX_COLOR_COUNT);
    }

    private void queryBlackastConfig() {
        // A two-byte request holding just the command code.
        byte[] buffer = new byte[2];
        ConnectUtil.fillInTwoBytes(buffer, APP_GET_CONFIG, 0);
        sendMsg(buffer);
    }

    private void onBrightConfig(int b) {
        LoggerUtil.d(TAG, "onBrightConfig: " + b);
        mBrightBar.setProgress(b, true);
    }

    private void onIdleBrightConfig(int ib) {
        LoggerUtil.d(TAG, "onIdleBrightConfig: " + ib);
        mIdleBrightBar.setProgress(ib, true);
    }

    /**
     * Until this runs, bar moves are neither previewed nor recorded, so the mode colors stay at
     * their loaded or default values.
     */
    private void onColorConfig() {
        LoggerUtil.d(TAG, "onColorConfig");
        //avoid onColorChangeListener, set the changeListener later than set color
        mProjectColorBar.setOnColorChangeListener(mProjectColorHandler);
        mActiveColorBar.setOnColorChangeListener(mActiveColorHandler);
        mStandbyColorBar.setOnColorChangeListener(mStandbyColorHandler);
    }

    private void demoColor(int color) {
        // Removing the pending message first debounces drags: of many moves within 10 ms, only the
        // last color is sent.
        mHandler.removeMessages(MSG_DEMO_COLOR);
        Message msg = mHandler.obtainMessage(MSG_DEMO_COLOR);
        msg.arg1 = color;
        mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
    }

    private void sendDemoColor(int color) {
        // Six bytes: the command code at 0, then the color in four bytes from offset 2.
        byte[] buffer = new byte[6];
        ConnectUtil.fillInTwoBytes(buffer, APP_DEMO_LED_COLOR, 0);
        ConnectUtil.fillInFourBytes(buffer, color, 2, false);
        sendMsg(buffer);
    }

    private void demoBright(int bright) {
        mHandler.removeMessages(MSG_DEMO_BRIGHT);
        Message msg = mHandler.obtainMessage(MSG_DEMO_BRIGHT);
        msg.arg1 = bright;
        mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
    }

    private void sendDemoBright(int bright) {
        // Four bytes: the command code, then the brightness in two bytes from offset 2.
        byte[] buffer = new byte[4];
        ConnectUtil.fillInTwoBytes(buffer, APP_DEMO_LED_BRIGHT, 0);
        ConnectUtil.fillInTwoBytes(buffer, bright, 2, false);
        sendMsg(buffer);
    }

    private void updateLedConfig() {
        mHandler.removeMessages(MSG_UPDATE_LED);
        Message msg = mHandler.obtainMessage(MSG_UPDATE_LED);
        mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
    }

    private void sendUpdateColor() {
        // Sixteen bytes: the code at 0, bytes 2 and 3 left at zero, then the standby, active and
        // project colors at offsets 4, 8 and 12.
        byte[] buffer = new byte[16];
        ConnectUtil.fillInTwoBytes(buffer, APP_SET_LED_COLOR, 0);
        ConnectUtil.fillInFourBytes(buffer, mStandbyColor, 4, false);
        ConnectUtil.fillInFourBytes(buffer, mActiveColor, 8, false);
        ConnectUtil.fillInFourBytes(buffer, mProjectColor, 12, false);
        sendMsg(buffer);
    }

    private void sendUpdateBright() {
        byte[] buffer = new byte[3];
        ConnectUtil.fillInTwoBytes(buffer, APP_SET_LED_BRIGHT, 0);
        // Only the low 8 bits of the progress fit; e.g. 200 is stored as the byte 0xC8.
        buffer[2] = (byte) mBrightBar.getProgress();
        sendMsg(buffer);
    }

    private void sendUpdateIdleBright() {
        byte[] buffer = new byte[3];
        ConnectUtil.fillInTwoBytes(buffer, APP_SET_LED_IDLE_BRIGHT, 0);
        buffer[2] = (byte) mIdleBrightBar.getProgress();
        sendMsg(buffer);
    }
    private void demoFinish() {
        // The sync dialog appears at once, while the finish command goes out 10 ms later on the
        // handler thread.
        ProgressDialogFragment progressDialog =
                ProgressDialogFragment.create(getApplicationContext(), ConnectActivity.SYNC_APP_CONFIG);
        progressDialog.show(getSupportFragmentManager(), "progress");

        LoggerUtil.d(TAG, "demoFinish");
        mHandler.removeMessages(MSG_DEMO_FINISH);
        Message msg = mHandler.obtainMessage(MSG_DEMO_FINISH);
        mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
    }

    private void sendDemoFinish() {
        byte[] buffer = new byte[2];
        ConnectUtil.fillInTwoBytes(buffer, APP_DEMO_FINISH, 0);
        sendMsg(buffer);
        // finish() runs 100 ms after the finish command is handed to the service.
        triggerFinish();
    }

    public void triggerFinish() {
        LoggerUtil.d(TAG, "triggerFinish");
        // Calls from sendDemoFinish and onStop collapse into one pending finish.
        mHandler.removeMessages(MSG_FINISH);
        Message msg = mHandler.obtainMessage(MSG_FINISH);
        mHandler.sendMessageDelayed(msg, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LoggerUtil.d(TAG, "onStart");
        // Binding in onStart pairs with unbinding in onStop, and each bind triggers a fresh config
        // query in onServiceConnected.
        bindService(new Intent(getApplicationContext(),BackgroundConnectService.class),
                mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoggerUtil.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LoggerUtil.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LoggerUtil.d(TAG, "onStop");
        // Leaving the screen ends the activity: finish is queued before the service is unbound.
        triggerFinish();
        unbindService(mConnection);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mService != null) {
            // Clears the service's reference to this activity.
            mService.setConfigActivity(null);
        }
        // quitSafely delivers messages that are already due and drops later ones, so a pending
        // delayed finish or send may not run.
        mHandlerThread.quitSafely();
        LoggerUtil.d(TAG, "onDestroy");
    }

    /**
     * Reads a length followed by a copy of it; a mismatch is logged and reported as 0.
     */
    private int getMsgLength(DataInputStream dataInputStream) throws IOException {
        int len = dataInputStream.readInt();
        int checksum = dataInputStream.readInt();
        if(len != checksum) {
            LoggerUtil.e(TAG, "getMsgLength is wrong");
            len = 0;
        }
        return len;
    }

    /**
     * Maps a protocol code to a handler message; the matching values are then read from the
     * service on the handler thread 10 ms later.
     */
    public void configUpdate(int protocol) {
        // color config update
        if(protocol == ConfigHandler.BKB_LED_COLOR) {
            Message msg = mHandler.obtainMessage(MSG_WAIT_CONFIG_UPDATE_COLOR);
            mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
        }
        // brightness config update
        else if(protocol == ConfigHandler.BKB_LED_BRIGHT) {
            Message msg = mHandler.obtainMessage(MSG_WAIT_CONFIG_UPDATE_BRIGHT);
            mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
        }
        // idle brightness config update
        else if(protocol == ConfigHandler.BKB_LED_IDLE_BRIGHT) {
            Message msg = mHandler.obtainMessage(MSG_WAIT_CONFIG_UPDATE_IDLE_BRIGHT);
            mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
        }
        else {
            LoggerUtil.w(TAG, "receive unknown protocol: " +Integer.toHexString(protocol));
        }
    }

    private void sendMsg(byte[] msg) {
        // Commands are dropped silently when the service is not bound.
        if (mService != null) {
            mService.sendAppConfigMsg(msg);
        }
    }
}
