package com.sec.allsharecastplayer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.media.UIBCInputHandler;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.DVFSHelper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class WfdPlayerTest {
    private static final String STREAM = "wfd://192.168.49.1:7236";

    /**
     * Pass -1 to leave out the launchMode extra; the tests use 0 and 3 as well.
     */
    private static ActivityController<WfdPlayer> launch(int launchMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WfdPlayer.class).setData(Uri.parse(STREAM));
        if (launchMode != -1) intent.putExtra("launchMode", launchMode);
        return Robolectric.buildActivity(WfdPlayer.class, intent).setup();
    }

    /** The source offers a 720x576 stream, and the window system creates the surface. */
    private static WfdPlayer play(ActivityController<WfdPlayer> controller, boolean streamKnown) {
        WfdPlayer player = controller.get();
        if (streamKnown) {
            // Duration 60000 ms and a preparation delay of 0, so preparation completes when the
            // looper next idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaPlayer stream = shadowOf(mediaPlayer(player));
            // The shadow reports no video size by itself, so the fields the activity reads for
            // scaling are set directly.
            ReflectionHelpers.setField(stream, "videoWidth", 720);
            ReflectionHelpers.setField(stream, "videoHeight", 576);
        }
        Surface surface = new Surface(new SurfaceTexture(0));
        // The holder returns a real Surface backed by a SurfaceTexture, so the activity has a
        // surface to pass to the media player.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Every callback the activity registered on the video view gets surfaceCreated, just as
        // when the window system creates the surface.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView(player)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        return player;
    }

    private static MediaPlayer mediaPlayer(WfdPlayer player) {
        return ReflectionHelpers.getField(player, "mMediaPlayer");
    }

    private static SurfaceView surfaceView(WfdPlayer player) {
        return player.findViewById(R.id.wfdplayer_video);
    }

    private static ShadowMediaPlayer.State state(WfdPlayer player) {
        return shadowOf(mediaPlayer(player)).getState();
    }

    private static int sinkState(Context context) {
        // Reads the state extra of the sticky sink-state broadcast: 1 while playing, 0 after an
        // error or close.
        return context.registerReceiver(null, new IntentFilter("android.intent.action.WIFI_DISPLAY_SINK_STATE")).getIntExtra("state", -1);
    }

    private static void broadcast(WfdPlayer player, Intent intent) {
        player.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The player's audio, with the system-enforced stream (unknown to the shadow) and the voice call stream at 2. */
    private static AudioManager audio(WfdPlayer player) {
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        Map<Integer, Object> streams = ReflectionHelpers.getField(shadowOf(audio), "streamStatus");
        // The same status object is stored under both keys, so from here on the music and
        // system-enforced streams share one volume.
        streams.put(AudioManager.STREAM_SYSTEM_ENFORCED, streams.get(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM_ENFORCED, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        return audio;
    }

    /** The last thing asked of the CPU booster. */
    private static String lastBoost() {
        // The booster is a static field, so its request list grows across every player in a test,
        // and this returns the newest request from any of them.
        DVFSHelper booster = ReflectionHelpers.getStaticField(WfdPlayer.class, "mCpuBooster");
        return booster.mRequests.get(booster.mRequests.size() - 1);
    }

    private static void pressBack(WfdPlayer player) {
        // Back has to arrive as a down followed by an up to count as one press.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsTheSurfaceAndTheConnectingScreen() {
        WfdPlayer player = launch(-1).get();
        assertEquals(View.VISIBLE, surfaceView(player).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.wfdplayer_connecting).getVisibility());

        ShadowSystemProperties.override("ro.product.board", "spc_board");
        assertEquals(View.GONE, launch(-1).get().findViewById(R.id.wfdplayer_connecting).getVisibility());
    }

    @Test
    public void playsTheStreamFullScreen() {
        ActivityController<WfdPlayer> controller = launch(-1);
        AudioManager audio = audio(controller.get());
        WfdPlayer player = play(controller, true);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(mediaPlayer(player)).getDataSource());
        assertEquals(View.GONE, player.findViewById(R.id.wfdplayer_connecting).getVisibility());
        ViewGroup.LayoutParams size = surfaceView(player).getLayoutParams();
        // 720x576 scaled to height 360 gives width 720 × 360 / 576 = 450.
        assertEquals(450, size.width);
        assertEquals(360, size.height);
        assertEquals(1, sinkState(player));
        assertEquals(AudioManager.STREAM_SYSTEM_ENFORCED, shadowOf(mediaPlayer(player)).getTheAudioStreamType());
        // Playback raises the system-enforced stream to its maximum and leaves the voice call
        // stream at 2.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM_ENFORCED), audio.getStreamVolume(AudioManager.STREAM_SYSTEM_ENFORCED));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        DVFSHelper booster = ReflectionHelpers.getStaticField(WfdPlayer.class, "mCpuBooster");
        // The booster is acquired while the stream prepares and released once playback starts.
        assertEquals("acquire", booster.mRequests.get(booster.mRequests.size() - 2));
        assertEquals("release", lastBoost());

        // Launch mode 0 shows the camera toast once playing.
        play(launch(0), true);
        assertEquals("The phone is showing its camera on this screen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownStreamShowsTheError() {
        WfdPlayer player = play(launch(-1), false);
        // Without media info for the URI the shadow fails the stream; the activity shows an "error
        // : " toast and sets the sink state to 0.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error : "));
        assertEquals(0, sinkState(player));
    }

    @Test
    public void rtspControlOnlyOncePrepared() {
        ActivityController<WfdPlayer> controller = launch(-1);
        WfdPlayer player = controller.get();
        // Before preparation, pause requests from the source are ignored and the player stays
        // IDLE.
        broadcast(player, new Intent("android.intent.action.WIFI_DISPLAY_SINK_PAUSE"));
        assertEquals(ShadowMediaPlayer.State.IDLE, state(player));

        play(controller, true);
        // After preparation the source's pause, play and teardown broadcasts reach the player in
        // turn.
        broadcast(player, new Intent("android.intent.action.WIFI_DISPLAY_SINK_PAUSE"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(player));
        broadcast(player, new Intent("android.intent.action.WIFI_DISPLAY_SINK_PLAY"));
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
        broadcast(player, new Intent("android.intent.action.WIFI_DISPLAY_SINK_TEARDOWN"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, state(player));
    }

    @Test
    public void touchesAndKeysGoToTheSource() {
        WfdPlayer player = play(launch(-1), true);
        SurfaceView surface = surfaceView(player);
        long now = SystemClock.uptimeMillis();
        // Coordinates are sent to the source on a 0 to 10000 scale of the 450x360 surface: 225,180
        // is the centre, 5000,5000.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 225, 180, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90, 72, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 90;
        at[0].y = 72;
        at[1].x = 45;
        at[1].y = 36;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Pointer index 1 goes down; the handler lists the pointer that acts first, so ids read
        // [1, 0] and 45,36 maps to 1000.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 72, 0));
        // Keys are forwarded with their key code, 29 for A, and 0 as the second value.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

        UIBCInputHandler uibc = ReflectionHelpers.getField(player, "mUIBCHdl");
        assertEquals(Arrays.asList(
                "down 1 id[0] x[5000] y[5000]",
                "move 1 id[0] x[2000] y[2000]",
                "down 2 id[1, 0] x[1000, 2000] y[1000, 2000]",
                "up 2 id[1, 0] x[1000, 2000] y[1000, 2000]",
                "up 1 id[0] x[2000] y[2000]",
                "keyDown 29 0",
                "keyUp 29 0"), uibc.mEvents);
    }

    @Test
    public void backTwiceWithinTwoAndAHalfSecondsCloses() {
        ActivityController<WfdPlayer> controller = launch(-1);
        WfdPlayer player = controller.get();
        // Before the stream plays, Back shows no toast.
        pressBack(player);
        assertNull(ShadowToast.getLatestToast());

        play(controller, true);
        pressBack(player);
        assertEquals("Press Back again to stop mirroring.", ShadowToast.getTextOfLatestToast());
        // 2.6 seconds is past the 2.5-second window, so this press only shows the toast again and
        // playback continues.
        ShadowLooper.idleMainLooper(2600, MILLISECONDS);
        pressBack(player);
        assertFalse(player.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));

        // This press falls within the window, so the activity finishes, releases the media player
        // and broadcasts sink state 0.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        pressBack(player);
        assertTrue(player.isFinishing());
        assertNull(mediaPlayer(player));
        assertEquals(0, sinkState(player));

        ActivityController<WfdPlayer> withoutInput = launch(-1);
        ((UIBCInputHandler) ReflectionHelpers.getField(withoutInput.get(), "mUIBCHdl")).mActive = false;
        play(withoutInput, true);
        pressBack(withoutInput.get());
        pressBack(withoutInput.get());
        assertTrue(withoutInput.get().isFinishing());
    }

    @Test
    public void disconnectOrCompletionCloses() {
        // Enables a system feature that the disconnect handling checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.sec.feature.wfd_support", true);
        Intent disconnected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.DISCONNECTED));
        // Launch mode 3 ignores a P2P disconnect; the default mode finishes on it.
        WfdPlayer remote = play(launch(3), true);
        broadcast(remote, disconnected);
        assertFalse(remote.isFinishing());
        ActivityController<WfdPlayer> controller = launch(-1);
        AudioManager audio = audio(controller.get());
        WfdPlayer player = play(controller, true);
        broadcast(player, disconnected);
        assertTrue(player.isFinishing());
        assertNull(mediaPlayer(player));
        // Closing restores the system-enforced volume that playback raised to the maximum.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_SYSTEM_ENFORCED));

        controller = launch(-1);
        // A launchMode delivered by a new intent takes effect the same way as one set at launch.
        controller.newIntent(new Intent().putExtra("launchMode", 3));
        broadcast(controller.get(), disconnected);
        assertFalse(controller.get().isFinishing());

        controller = launch(-1);
        audio = audio(controller.get());
        WfdPlayer finished = play(controller, true);
        // Completion of the stream also finishes the activity and restores the volume.
        shadowOf(mediaPlayer(finished)).invokeCompletionListener();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_SYSTEM_ENFORCED));
        assertTrue(finished.isFinishing());

        // A preparation delay of -1 means preparation never completes, so the booster stays
        // acquired until the disconnect releases it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, -1));
        WfdPlayer preparing = play(launch(-1), false);
        assertEquals("acquire", lastBoost());
        broadcast(preparing, disconnected);
        assertEquals("release", lastBoost());

        WfdPlayer failed = play(launch(-1), true);
        // A media error during playback releases the booster as well.
        shadowOf(mediaPlayer(failed)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("release", lastBoost());
    }

    @Test
    public void periodicScansFollowPauseAndResume() {
        ActivityController<WfdPlayer> controller = launch(-1);
        WifiManager wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
        // Periodic scans are stopped while the player is resumed and restarted on pause.
        assertTrue(wifi.mPeriodicScanStopped);
        controller.pause();
        assertFalse(wifi.mPeriodicScanStopped);
        controller.resume();
        assertTrue(wifi.mPeriodicScanStopped);
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // The player asks for transient audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }
}
