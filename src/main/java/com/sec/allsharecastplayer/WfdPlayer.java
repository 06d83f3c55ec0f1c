/*
 * Plays a stream whose URI comes from the launching intent on a full-screen SurfaceView, and
 * forwards touches and keys to a UIBCInputHandler while that handler is active. onCreate builds
 * the MediaPlayer and registers a receiver. surfaceCreated then binds the surface and calls
 * prepareWfdPlayer, and prepareAsync leads to onPrepared, which sizes the view and starts
 * playback. The bPrepared flag is shared by the receiver, onPrepared and releaseWfdPlayer, and it
 * gates the play, pause and teardown parameter commands. Session state 1 or 0 is published as a
 * sticky WIFI_DISPLAY_SINK_STATE broadcast. On exit with launch mode -1, the Wi-Fi P2P group is
 * removed.
 */
package com.sec.allsharecastplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.UIBCInputHandler;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.DVFSHelper;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * The activity is its own OnPreparedListener; prepareWfdPlayer registers it, so onPrepared runs
 * once prepareAsync completes.
 */
public class WfdPlayer extends Activity implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "WfdPlayer";
    private static final boolean DEBUG = false;
    private final IntentFilter mIntentFilter = new IntentFilter();
    private MediaPlayer mMediaPlayer;
    /**
     * Set true only in onPrepared and cleared in releaseWfdPlayer; while false, the receiver drops
     * sink commands and releaseWfdPlayer releases the booster itself.
     */
    private boolean bPrepared = false;
    private UIBCInputHandler mUIBCHdl = null;
    /**
     * Last key code sent to the input handler; key2 is reset to 0 before every send.
     */
    private int key1 = 0;
    private int key2 = 0;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private WindowManager wm = null;
    /**
     * Static booster acquired in prepareWfdPlayer and released in onPrepared, onError, the prepare
     * failure path, or releaseWfdPlayer when never prepared.
     */
    private static DVFSHelper mCpuBooster = null;
    /**
     * True for 2500 ms after a first back press; message 0 on m_close_handler clears it.
     */
    private boolean mIsBackPressed = false;
    private boolean mIsSPC = false;
    private WifiP2pManager mWifiP2pManager = null;
    private Toast mFinishToast = null;
    /**
     * Read from the "launchMode" extra, -1 when absent; -1 removes the P2P group on exit, 3
     * ignores P2P disconnects, and 0 shows a toast when the surface is created.
     */
    private int mLaunchMode = -1;
    Context mContext;

    /**
     * Stays 0 unless the reflective lookup in prepareWfdPlayer replaces it.
     */
    private int mAudioType = 0;
    /**
     * -1 means no volume was saved, so releaseWfdPlayer restores nothing.
     */
    private int mOriginalVolume = -1;

    /**
     * Keys passed to MediaPlayer.setParameter by the receiver, each paired with a matching string
     * value.
     */
    public static final int KEY_PARAMETER_WIFIDISPLAY_PLAY       = 1800;
    public static final int KEY_PARAMETER_WIFIDISPLAY_PAUSE      = 1801;
    public static final int KEY_PARAMETER_WIFIDISPLAY_TEARDOWN   = 1802;

    SurfaceView mSfView;
    RelativeLayout mConnectingScreen;
    SurfaceHolder mSHolder;

    /**
     * P2P connection changes are handled whatever the player state; every other action needs a
     * live, prepared player.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "intent received " + action);
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Launch mode 3 keeps the activity running when the P2P link drops.
                if (mLaunchMode != 3) {
                    // A missing network info extra is ignored rather than treated as a disconnect.
                    if (networkInfo != null && (!networkInfo.isConnected())) {
                        Log.d(TAG, "WfdPlayer/network disconnected");
                        releaseWfdPlayer();
                        finish();
                    }
                }
            } else if (mMediaPlayer == null) {
                Log.e(TAG, "MediaPlayer is null");
            } else if (bPrepared == false) {
                Log.e(TAG, "WfdPlayer is not prepared!!!");
            } else if (action.equals("android.intent.action.WIFI_DISPLAY_SINK_PLAY")) {
                Log.d(TAG, "WfdPlayer issuing RTSP PLAY to mediaplayer");
                String val = "WIFIDISPLAY_PLAY";
                mMediaPlayer.setParameter(KEY_PARAMETER_WIFIDISPLAY_PLAY, val);
            } else if (action.equals("android.intent.action.WIFI_DISPLAY_SINK_PAUSE")) {
                Log.d(TAG, "WfdPlayer issuing RTSP PAUSE to mediaplayer");
                String val = "WIFIDISPLAY_PAUSE";
                mMediaPlayer.setParameter(KEY_PARAMETER_WIFIDISPLAY_PAUSE, val);
            } else if (action.equals("android.intent.action.WIFI_DISPLAY_SINK_TEARDOWN")) {
                Log.d(TAG, "WfdPlayer issuing RTSP TEARDOWN to mediaplayer");
                String val = "WIFIDISPLAY_TEARDOWN";
                mMediaPlayer.setParameter(KEY_PARAMETER_WIFIDISPLAY_TEARDOWN, val);
            }
        }
    };

    /**
     * Returns true in every case, so the view consumes all keys even when the handler is inactive.
     */
    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            Log.d(TAG, "WfdPlayer::onKey action = " + event.getAction());
            Log.d(TAG, "char = " + event.getCharacters());
            Log.d(TAG, "code = " + event.getKeyCode());
            Log.d(TAG, "number = " + event.getNumber());
            Log.d(TAG, "unicode = " + event.getUnicodeChar());

            if (mUIBCHdl != null) {
                if (mUIBCHdl.isActive()) {
                    key1 = keyCode;
                    key2 = 0;
                    Log.e(TAG, "key1 = " + keyCode);
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mUIBCHdl.keyUp(key1, key2);
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN){
                        mUIBCHdl.keyDown(key1, key2);
                    } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                        Log.e(TAG, "Multiple press: key2 not zero");
                    }
                }
            }
            return true;
        }
    };
    /**
     * Message 0, posted 2500 ms after a first back press, closes the double-press window.
     */
    private Handler m_close_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                mIsBackPressed = false;
                break;
            default:
                break;
            }
        }
    };
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        // Swaps the pointer at the given index with the first one
        private void switchCoordinates(int[] id, int[] x, int[] y, int index) {
            // Moves the pointer at index to slot 0 so the handler sees the changed pointer first;
            // with index 0 the arrays are left unchanged.
            int tempID = id[0];
            int tempX = x[0];
            int tempY = y[0];

            id[0] = id[index];
            x[0] = x[index];
            y[0] = y[index];

            id[index] = tempID;
            x[index] = tempX;
            y[index] = tempY;

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getActionMasked();
            int numPointers = event.getPointerCount();

            if (mUIBCHdl != null && mUIBCHdl.isActive()) {

                if (mSfView != null) {
                    // Coordinates are scaled to a 0..10000 range of the surface size
                    ViewGroup.LayoutParams params = mSfView.getLayoutParams();
                    // Example: a 1920 px wide view gives ratioW ≈ 5.208, so a touch at x = 960 is
                    // sent as 5000.
                    float ratioW = 10000.0f / params.width;
                    float ratioH = 10000.0f / params.height;

                    int x[] = new int[numPointers];
                    int y[] = new int[numPointers];
                    int id[] = new int[numPointers];

                    // Each index i keeps its own pointer id, so x[i], y[i] and id[i] always
                    // describe the same finger.
                    for (int i = 0; i < numPointers; ++i) {
                        x[i] = Math.round(event.getX(i) * ratioW);
                        y[i] = Math.round(event.getY(i) * ratioH);
                        id[i] = event.getPointerId(i);
                    }

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            mUIBCHdl.handleDown(numPointers, id, x, y);
                            break;

                        case MotionEvent.ACTION_UP:
                            mUIBCHdl.handleUp(numPointers, id, x, y);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            mUIBCHdl.handleMove(numPointers, id, x, y);
                            break;

                        // All pointers are still sent; only the one that went up or down is
                        // swapped to the front.
                        case MotionEvent.ACTION_POINTER_UP:
                            switchCoordinates(id, x, y, event.getActionIndex());
                            mUIBCHdl.handleUp(numPointers, id, x, y);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            switchCoordinates(id, x, y, event.getActionIndex());
                            mUIBCHdl.handleDown(numPointers, id, x, y);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Touches are consumed even when the handler is inactive or the view is gone.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Zero animation ids disable the entry transition.
        overridePendingTransition(0,0);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "WfdPlayer/onCreate");

        setTheme(android.R.style.Theme_DeviceDefault);

        mContext = getApplicationContext();

        mLaunchMode = getIntent().getIntExtra("launchMode", -1);
        mFinishToast = Toast.makeText(this, R.string.back_key_infromation, Toast.LENGTH_SHORT);
        // The window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The player must exist before initSurfaceview, because surfaceCreated binds it and starts
        // preparation.
        mMediaPlayer = new MediaPlayer();

        setContentView(R.layout.wfdplayer_main);

        initSurfaceview();

        // Without this feature the P2P action is not registered, so a dropped link does not close
        // the activity.
        if(mContext.getPackageManager().hasSystemFeature("com.sec.feature.wfd_support"))   {
            mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        }
        mIntentFilter.addAction("android.intent.action.WIFI_DISPLAY_SINK_PLAY");
        mIntentFilter.addAction("android.intent.action.WIFI_DISPLAY_SINK_PAUSE");
        mIntentFilter.addAction("android.intent.action.WIFI_DISPLAY_SINK_TEARDOWN");
        // Unregistered in onDestroy.
        registerReceiver(mReceiver, mIntentFilter);

        // Created after the listeners are installed; they null-check mUIBCHdl, so earlier events
        // are dropped.
        mUIBCHdl = new UIBCInputHandler(mContext);

    }

    /**
     * Sticky, so a receiver registered later still gets the latest state; 1 comes from prepare and
     * onPrepared, 0 from release and prepare failure.
     */
    private void broadcastWfdSessionInfo(int state) {
        Log.d(TAG, "broadcastWfdSessionInfo :" + state);
        Intent intent = new Intent("android.intent.action.WIFI_DISPLAY_SINK_STATE");
        intent.putExtra("state", state);
        mContext.sendStickyBroadcast(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Only the launch mode is updated; the stream URI captured in initSurfaceview is not
        // replaced.
        mLaunchMode = intent.getIntExtra("launchMode", -1);
        Log.d(TAG, "onNewIntent, intent received " + action);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // The periodic scan runs again while the activity is in the background; onResume stops it.
        startPeriodicScan();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        stopPeriodicScan();
        // surfaceDestroyed and onCompletion set mSfView to null, so returning to a dead session
        // finishes instead of showing an empty screen.
        if (mSfView == null) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Transient gain with no listener; onStop abandons it.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    protected void onStop() {
        AudioManager audioManager = (AudioManager)getSystemService (Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        super.onStop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "WfdPlayer/onPrepared");

        Log.d(TAG, "WfdPlayer/onPrepared " + mConnectingScreen.getVisibility());

        // Published again so listeners see state 1 once preparation has finished.
        broadcastWfdSessionInfo(1);

        bPrepared = true;
        // Fits the video into the screen by aspect ratio, taking the long side as width. Example:
        // at 1920x1080 with 1920x800 video, 2.4 > 1.777, so the view becomes 1920x800. With
        // 1280x720 video the ratios are equal, so the view becomes 1920x1080.
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        float videoProportion = (float) videoWidth / (float) videoHeight;
        float screenProportion;

        int SCW = getWindowManager().getDefaultDisplay().getWidth();
        int SCH = getWindowManager().getDefaultDisplay().getHeight();
        android.view.ViewGroup.LayoutParams lp = mSfView.getLayoutParams();

        // In portrait the long side SCH becomes the view width and the short side SCW its height
        // limit.
        if (SCH > SCW) {
            Log.d(TAG, "screenHeight > screenWidth");
            screenProportion = (float) SCH / (float) SCW;
            if (videoProportion > screenProportion) {
                lp.width = SCH;
                lp.height = (int) ((float) lp.width / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) SCW);
                lp.height = SCW;
            }
        } else {
            screenProportion = (float) SCW / (float) SCH;
            if (videoProportion > screenProportion) {
                lp.width = SCW;
                lp.height = (int) ((float) lp.width / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) SCH);
                lp.height = SCH;
            }
        }

        Log.d(TAG, "size : " + lp.width + " : " + lp.height
                + " : " + videoWidth + " : " + videoHeight
                + " : " + screenProportion + ": SCW" + SCW + ": SCH" + SCH);

        mSfView.setLayoutParams(lp);

        // Playback starts only after the new layout parameters are applied.
        startWfdPlayer();

        // The CPU boost acquired for preparation ends here, once preparation has succeeded.
        mCpuBooster.release();
        }

        private void initSurfaceview() {

            mConnectingScreen = (RelativeLayout) findViewById(R.id.wfdplayer_connecting);

            String board = SystemProperties.get("ro.product.board");
            Log.d(TAG, "board info: " + board);

            // Any board name containing "spc" hides the connecting screen from the start.
            if (board.matches(".*spc.*")) {
                Log.d(TAG, "SPC feature is on");
                mIsSPC = true;
            }
            Log.d(TAG, "spc is : " + mIsSPC);
            if(mIsSPC)
                mConnectingScreen.setVisibility(View.GONE);


        mSfView = (SurfaceView) findViewById(R.id.wfdplayer_video);
        mSHolder = mSfView.getHolder();
        mSfView.setOnTouchListener(mTouchListener);
        mSfView.setOnKeyListener(mKeyListener);
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);

        // Hides both the navigation bar and the status bar over the video.
        mSfView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The launch intent is captured once; its data URI is what surfaceCreated prepares.
        final Intent intent = getIntent();

        mSHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "WfdPlayer/surfaceDestroyed");
                // The player is released before the surface, and the view and holder are cleared
                // so that onResume finishes rather than reusing them.
                releaseWfdPlayer();
                mSHolder.getSurface().release();
                mSfView = null;
                mSHolder = null;

                if (!isFinishing()) {
                    Log.d(TAG, "WfdPlayer/surfaceDestroyed so we have to finish the activity, if not already finishing");
                    finish();
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "WfdPlayer/surfaceCreated");

                // Preparation is skipped if the player was already released before the surface
                // appeared.
                if (holder.getSurface() != null) {
                    if (mMediaPlayer!= null) {
                        mMediaPlayer.setDisplay(holder);
                        prepareWfdPlayer(intent);
                    } else {
                        Log.d(TAG, "mMediaPlayer is already null");
                    }
                }

                if (mLaunchMode == 0) {
                    Toast.makeText(mContext,getString(R.string.device_being_used_to_camera),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "WfdPlayer/surfaceChanged " + format);
            }
        });
    }

    /**
     * Every key down is consumed, including back, so the default back handling never runs from
     * here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "WfdPlayer::onKeyDown action = " + event.getAction()
                + " code = " + event.getKeyCode());
        if (mUIBCHdl != null) {
            if (mUIBCHdl.isActive()) {
                key1 = keyCode;
                key2 = 0;
                Log.e(TAG, "key1 = " + keyCode);
                    mUIBCHdl.keyDown(key1, key2);
                }
            }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "WfdPlayer::onKeyUp action = " + event.getAction()
                + " code = " + event.getKeyCode());
        if (mUIBCHdl != null) {
            if (mUIBCHdl.isActive()) {
                key1 = keyCode;
                key2 = 0;
                Log.e(TAG, "key1 = " + keyCode);
                mUIBCHdl.keyUp(key1, key2);
            }
        }
        // Back is handled on key up instead, after the key has been forwarded to the handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // While a player exists but is not playing, back is ignored entirely; once the player is
        // released, the two-press logic applies.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() == false) {
            Log.e(TAG, "skip the back key!! It was pressed before started");
        }
        else if(!mIsBackPressed)
        {
            // First press only warns and opens a 2500 ms window; a second press inside it exits.
            mFinishToast.show();
            mIsBackPressed = true;
            m_close_handler.sendEmptyMessageDelayed(0, 2500);
        }
        else
        {
            // The player is released and the group removed before super finishes the activity.
            releaseWfdPlayer();
            if(mLaunchMode == -1)
                disconnectP2pConnection();
            super.onBackPressed();
        }
    }

    private void prepareWfdPlayer(Intent intent) {
        // A missing URI fails at toString below, and the catch reports the error and broadcasts
        // state 0.
        Uri uri = intent.getData();
        try {
            Log.d(TAG, "WfdPlayer/prepareWfdPlayer");
            broadcastWfdSessionInfo(1);


            // A new booster is created on each prepare and stored in the static field that the
            // release paths use.
            mCpuBooster = new DVFSHelper(mContext, 0xC);

            int[] freq = mCpuBooster.getSupportedCPUFrequency();
            // The first supported frequency is added as the CPU option; a null list skips it.
            if (freq != null)
                mCpuBooster.addExtraOption("CPU", freq[0]);
            mCpuBooster.acquire();

            try {
                // Only the two caught exceptions leave mAudioType at 0; a missing field raises
                // NoSuchFieldException, which the outer catch handles, aborting preparation.
                Object obj = mContext.getSystemService(Context.AUDIO_SERVICE);
                Class cl = Class.forName("android.media.AudioManager");
                Field field = cl.getField("STREAM_SYSTEM_ENFORCED");
                mAudioType = (Integer) field.get(obj);
                Log.d(TAG, "Audio : " + mAudioType);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException " + e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "ClassNotFoundException " + e);
            }

            final AudioManager audioManager = (AudioManager)
                    getSystemService(Context.AUDIO_SERVICE);
            // The current volume is saved and the stream set to its maximum; releaseWfdPlayer
            // restores the saved value.
            mOriginalVolume = audioManager.getStreamVolume(mAudioType);
            audioManager.setStreamVolume(mAudioType,
                    audioManager.getStreamMaxVolume(mAudioType), 0);

            mMediaPlayer.setAudioStreamType(mAudioType);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // All listeners are set before setDataSource and prepareAsync so that no callback is
            // missed.
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "WfdPlayer/onCompletion : "
                            + Integer.toString(mAudioType));

                    releaseWfdPlayer();
                    // Clearing the view makes a later onResume finish as well.
                    mSfView = null;
                    finish();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "WfdPlayer/onError + what(" + what + ") extra("
                            + extra + ")");

                    mCpuBooster.release();
                    // Returning false makes MediaPlayer call the completion listener, so an error
                    // also releases the player and finishes.
                    return false;
                }
            });
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setDataSource(uri.toString());

            // Returns at once; onPrepared or onError follows asynchronously.
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            // Any failure above shows the message, marks the session as state 0 and drops the
            // boost.
            Toast.makeText(this, "error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            broadcastWfdSessionInfo(0);
            mCpuBooster.release();
        }
    }

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Zero sizes and a destroyed view are ignored; otherwise only a relayout is requested
            // and the layout parameters stay as onPrepared set them.
            if (width != 0 && height != 0 && (mSfView != null)) {

                SurfaceHolder sh = mSfView.getHolder();
                Log.d(TAG, "onVideoSizeChanged width=" + width + " height="
                        + height);

                if (sh != null)
                    mSfView.requestLayout();
            }
        }
    };

    private void startWfdPlayer() {

        if (mMediaPlayer != null) {
            Log.d(TAG, "WfdPlayer/startWfdPlayer=" + bPrepared + " : "
                    + mMediaPlayer.isPlaying());
            // The runnable is queued on the current thread's looper, so it runs after start()
            // below and can see isPlaying true.
            Handler handler = new Handler();
            handler.post(new Runnable() {

                boolean flag = true;
                public void run() {
                    // flag is cleared at the end of the first pass, so the body runs once; the
                    // screen is hidden only if playback has begun.
                    while (flag) {
                        if (mMediaPlayer.isPlaying()
                                && mConnectingScreen != null) {
                            try {
                                mConnectingScreen.setVisibility(View.GONE);
                                Thread.sleep(500);
                                Log.d(TAG, "gone");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        flag = false;
                    }
                }
            });
            // start() is called only when the player is prepared and not already playing.
            if (bPrepared) {
                if (!mMediaPlayer.isPlaying()) {
                    Log.d(TAG, "WfdPlayer/startWfdPlayer");
                mMediaPlayer.start();
            }
        }
    }
    }

    /**
     * Safe to call repeatedly: once the player is null, a call only clears bPrepared.
     */
    private void releaseWfdPlayer() {
        Log.d(TAG, "WfdPlayer/releaseWfdPlayer");
        if (mMediaPlayer!= null) {
            // stop is called only while playing, then reset and release; nulling the field makes
            // every other method skip the player.
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer= null;
            if (mOriginalVolume != -1)
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(mAudioType, mOriginalVolume, 0);
            // When prepared, onPrepared has already released the booster, so it is released here
            // only on the unprepared path.
            if (!bPrepared && mCpuBooster != null)
                mCpuBooster.release();

            // State 0 is broadcast only when a player was actually released.
            broadcastWfdSessionInfo(0);
        }
        bPrepared = false;
    }

    private void pauseWfdPlayer() {
        Log.d(TAG, "WfdPlayer/pauseWfdPlayer");
        // Pauses only while both the player and the view exist.
        if (mMediaPlayer!= null && mSfView != null) {
            mMediaPlayer.pause();
        }
    }

    private void resumeWfdPlayer() {
        // startWfdPlayer still requires bPrepared, so this resumes only a prepared player.
        if (!mMediaPlayer.isPlaying()) {
            Log.d(TAG,"WfdPlayer/resumeWfdPlayer");
            startWfdPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"WfdPlayer/onDestroy");
        // Matches the back path: the group is removed only when no launch mode was given.
        if(mLaunchMode == -1)
            disconnectP2pConnection();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void disconnectP2pConnection() {
        Log.d(TAG, "disconnectP2pConnection");
        mWifiP2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);

        if (mWifiP2pManager != null) {
            // A fresh channel is opened for each call; the removal result is only logged.
            WifiP2pManager.Channel channel = mWifiP2pManager.initialize(this, getMainLooper(), null);
            if (channel == null) {
                Log.e(TAG, "Failed to set up connection with wifi p2p service");
                mWifiP2pManager = null;
            } else {
                                mWifiP2pManager.removeGroup(channel,
                                                new WifiP2pManager.ActionListener() {
                                        public void onSuccess() {
                                                Log.d(TAG, " remove group success while exiting wfdPlayer");
                                        }
                                        public void onFailure(int reason) {
                                                Log.d(TAG, " remove group fail " + reason);
                                        }
                                }
                         );
            }

        }
    }

    // Message 18 toggles the periodic Wi-Fi scan through the vendor API
    private void stopPeriodicScan()
    {
        // Sent with stop set to true from onResume; nothing is sent while Wi-Fi is off.
        Log.d(TAG, "stopPeriodicScan");
        WifiManager tWifiManager = (WifiManager) getSystemService (Context.WIFI_SERVICE);
        if(tWifiManager != null && tWifiManager.isWifiEnabled())
        {
            Message msg = new Message();
            msg.what = 18;
            Bundle args = new Bundle();
            args.putBoolean("stop", true );
            msg.obj = args;
            tWifiManager.callSECApi(msg);
        }
    }

    private void startPeriodicScan()
    {
        // Counterpart called from onPause, sending stop set to false under the same Wi-Fi check.
        Log.d(TAG, "startPeriodicScan");
        WifiManager tWifiManager = (WifiManager) getSystemService (Context.WIFI_SERVICE);
        if(tWifiManager != null && tWifiManager.isWifiEnabled())
        {
            Message msg = new Message();
            msg.what = 18;
            Bundle args = new Bundle();
            args.putBoolean("stop", false );
            msg.obj = args;
            tWifiManager.callSECApi(msg);
        }
    }

}
