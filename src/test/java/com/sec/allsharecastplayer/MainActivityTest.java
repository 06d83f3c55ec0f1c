/*
 * Drives MainActivity under Robolectric through the sink's life: refusing to start, rotating help
 * slides that show the device name, listening as a Wi-Fi Display primary sink while resumed,
 * answering a source's connection request, and reacting once the P2P group forms. The helpers play
 * the framework's part. request calls the dialog listener the activity registered with
 * WifiP2pManager. connected stores group info on the activity's channel and then broadcasts the
 * connection change. Each step idles the main looper so that posted work and receivers run before
 * the assertions.
 */
package com.sec.allsharecastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SOURCE_MAC = "02:11:22:33:44:55";
    private static final String SOURCE_INTERFACE_MAC = "02:11:22:33:c4:55";

    /**
     * One controller per test; start() and controller.pause() act on this activity, and tests that
     * need a second activity build their own.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private MainActivity start() {
        MainActivity activity = controller.setup().get();
        // Runs what the activity posted during setup, so the first slide and the listening state
        // exist before any assertion.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WifiP2pManager p2p(Context context) {
        return (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int stickyState(Context context, String action) {
        // With a null receiver, registerReceiver returns the current sticky intent for the action,
        // so this reads the state extra of the last sticky broadcast, or -1 if it has none.
        return context.registerReceiver(null, new IntentFilter(action)).getIntExtra("state", -1);
    }

    private static WifiP2pDevice source(String name, int controlPort) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = SOURCE_MAC;
        device.wfdInfo = new WifiP2pWfdInfo();
        // The control port set here is what the activity puts in the player URI; connected passes
        // 7250 for the group owner, unlike the 7236 that request uses.
        device.wfdInfo.setControlPort(controlPort);
        return device;
    }

    /** The source asks to connect, through the listener the app gave the framework. */
    private static WifiP2pConfig request(MainActivity activity, String name, String pin) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = SOURCE_MAC;
        // Starts at 15 so the test can see the activity lower it to
        // WifiP2pConfig.MIN_GROUP_OWNER_INTENT.
        config.groupOwnerIntent = 15;
        // A PIN selects the display method, for which the activity shows the PIN dialog; a null
        // PIN selects push-button setup.
        config.wps.setup = pin == null ? WpsInfo.PBC : WpsInfo.DISPLAY;
        config.wps.pin = pin;
        p2p(activity).mDialogListener.onConnectionRequested(source(name, 7236), config);
        ShadowLooper.idleMainLooper();
        return config;
    }

    /** The framework reports the P2P group formed, with the source as owner or as client. */
    private static void connected(MainActivity activity, boolean sinkIsOwner, int ownerControlPort) throws Exception {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(source("Phone", ownerControlPort));
        // Group info is keyed by the channel in the activity's private mChannel field, so the
        // activity's own group-info request receives this group with the source as owner.
        shadowOf(p2p(activity)).setGroupInfo(ReflectionHelpers.getField(activity, "mChannel"), group);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        // false means the source owns the group and the sink joins as client; true makes the sink
        // the owner.
        info.isGroupOwner = sinkIsOwner;
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo(true)));
        ShadowLooper.idleMainLooper();
    }

    private static NetworkInfo networkInfo(boolean connected) {
        return networkInfo(ConnectivityManager.TYPE_WIFI_P2P, connected);
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        // Builds a NetworkInfo whose detailed and coarse states both read connected or both read
        // disconnected.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void refusesToStartWhileThisDeviceMirrorsItself() {
        // Each of these two properties makes onCreate finish at once, and each shows its own
        // toast.
        ShadowSystemProperties.override("wlan.mirror.enabling", "ready");
        assertTrue(controller.create().get().isFinishing());
        assertEquals("Screen mirroring can't start while Remote control is in use.", ShadowToast.getTextOfLatestToast());

        ShadowSystemProperties.override("wlan.mirror.enabling", "false");
        ShadowSystemProperties.override("wlan.wfd.engine", "true");
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        assertEquals("Screen mirroring can't start while Mirroring this device is in use.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startShowsHelpSlidesEveryFiveSecondsWithTheDeviceName() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The name shown comes first from the System device_name setting, then from the Global
        // DEVICE_NAME setting, and last from ANDROID_ID.
        Settings.System.putString(resolver, "device_name", "Living room");
        MainActivity activity = start();
        assertEquals("1. On your phone, open the quick panel and turn on screen mirroring.", text(activity, R.id.screen_mirroring1_content1));
        assertEquals("2. Choose this device from the list of devices your phone finds.", text(activity, R.id.screen_mirroring1_content2));
        assertEquals("Device name: Living room", text(activity, R.id.devNameView));

        // Clearing the System name while slides run shows that the name is looked up again on each
        // slide change.
        Settings.System.putString(resolver, "device_name", null);
        Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, "Kitchen");
        // Slides two to six come five seconds apart, and none of them holds the first slide's
        // content view.
        for (int slide = 2; slide <= 6; slide++) {
            ShadowLooper.idleMainLooper(5, SECONDS);
            assertNull(activity.findViewById(R.id.screen_mirroring1_content1));
            assertEquals("Device name: Kitchen", text(activity, R.id.devNameView));
        }

        Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, null);
        // With no name set, the label is "Android_" plus the first four characters of ANDROID_ID,
        // so "9f3c0a77e1" gives "Android_9f3c".
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9f3c0a77e1");
        // The seventh five-second step returns to the first slide, so the rotation holds six
        // slides.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals("1. On your phone, open the quick panel and turn on screen mirroring.", text(activity, R.id.screen_mirroring1_content1));
        assertEquals("Device name: Android_9f3c", text(activity, R.id.devNameView));
    }

    @Test
    public void listensAsPrimarySinkWhileResumed() {
        MainActivity activity = start();
        WifiP2pManager p2p = p2p(activity);
        WifiP2pWfdInfo info = p2p.mWfdInfo;
        // The activity has to publish these WFD capabilities before it starts listening as a sink.
        assertTrue(info.isEnabled() && info.isSessionAvailable() && info.isContentProtectionSupported());
        assertEquals(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK, info.getDeviceType());
        assertEquals(49152, info.getControlPort());
        assertEquals(40, info.getMaxThroughput());
        assertTrue(p2p.mListening);
        // The sticky listening broadcast carries state 1 while the activity is resumed and 0 after
        // pause.
        assertEquals(1, stickyState(activity, "android.intent.action.WIFI_DISPLAY_SINK_LISTENING"));
        assertTrue(((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).mPeriodicScanStopped);

        // The flag is cleared so that only the activity's reaction to the P2P-enabled broadcast
        // can set it again.
        p2p.mListening = false;
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        ShadowLooper.idleMainLooper();
        assertTrue(p2p.mListening);

        controller.pause();
        assertEquals(0, stickyState(activity, "android.intent.action.WIFI_DISPLAY_SINK_LISTENING"));
        // Pause disables the WFD info and stops listening, undoing what resume set up.
        assertFalse(p2p.mWfdInfo.isEnabled());
        assertFalse(p2p.mListening);

        ActivityController<MainActivity> withoutP2p = Robolectric.buildActivity(MainActivity.class);
        ((ShadowContextImpl) Shadow.extract(withoutP2p.get().getBaseContext())).removeSystemService(Context.WIFI_P2P_SERVICE);
        withoutP2p.setup().pause().stop().destroy();
    }

    @Test
    public void connectionRequestWithPinShowsTheCountdown() {
        MainActivity activity = start();
        WifiP2pConfig config = request(activity, "Galaxy", "12345670");
        // The activity lowers the group-owner intent to the minimum, so the source becomes group
        // owner.
        assertEquals(WifiP2pConfig.MIN_GROUP_OWNER_INTENT, config.groupOwnerIntent);
        // The expected address differs from the source's device address only in the fifth octet,
        // 44 becoming c4, so the activity stores a derived interface address, not the config's
        // address.
        assertEquals(SOURCE_INTERFACE_MAC, ReflectionHelpers.getField(activity, "mMacAddr"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connection PIN", shadowOf(dialog).getTitle().toString());
        assertEquals("PIN: 12345670", ((TextView) dialog.findViewById(R.id.pin_message)).getText().toString());
        TextView countdown = dialog.findViewById(R.id.confirmation_request_time);
        // The countdown starts at 29 seconds and drops by one each second: after 3 seconds it
        // reads 26.
        assertEquals("Galaxy wants to connect. Enter the PIN on it within 29 seconds.", countdown.getText().toString());
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("Galaxy wants to connect. Enter the PIN on it within 26 seconds.", countdown.getText().toString());

        // Pressing the positive button stops the countdown, so the text stays at 26 three seconds
        // later.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("Galaxy wants to connect. Enter the PIN on it within 26 seconds.", countdown.getText().toString());
    }

    @Test
    public void asGroupClientStartsThePlayerAndSavesTheSource() throws Exception {
        MainActivity activity = start();
        request(activity, "Galaxy", "12345670");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The group forms with the sink as client, and the PIN dialog is dismissed.
        connected(activity, false, 7250);
        assertFalse(dialog.isShowing());

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(WfdPlayer.class.getName(), player.getComponent().getClassName());
        // Host from the group owner address and port from the owner's WFD control port, 7250, not
        // the 7236 that came with the request.
        assertEquals("wfd://192.168.49.1:7250", player.getDataString());
        // The launch flags are checked as one combined value.
        assertEquals(0x30808000, player.getFlags());

        // After a disconnect and a pause and resume, the same source connects again with
        // push-button setup under a new name.
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo(false)));
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        request(activity, "Galaxy S", null);
        connected(activity, false, 7250);

        DBAdapter db = new DBAdapter(activity).open();
        Cursor saved = db.getAllEntries();
        // Two connections from one source leave one saved row, keyed by the interface MAC, and its
        // name column now holds the newer name.
        assertEquals(1, saved.getCount());
        saved.close();
        saved = db.getEntry(SOURCE_INTERFACE_MAC);
        assertEquals("Galaxy S", saved.getString(2));
        saved.close();
        db.close();

        controller.pause().resume();
        WifiP2pConfig withoutWfdInfo = new WifiP2pConfig();
        withoutWfdInfo.deviceAddress = SOURCE_MAC;
        // A request from a device without WFD info still sets mHasConnectedHistory, because the
        // source's interface MAC is already saved.
        p2p(activity).mDialogListener.onConnectionRequested(new WifiP2pDevice(), withoutWfdInfo);
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "mHasConnectedHistory"));
    }

    @Test
    public void asGroupOwnerWithoutTheSourceInArpListensAgainAfterTwentySeconds() throws Exception {
        MainActivity activity = start();
        request(activity, "Galaxy", null);
        connected(activity, true, 7250);
        WifiP2pManager p2p = p2p(activity);
        p2p.mListening = false;

        // Still not listening at 19 seconds and listening again by 21, which places the retry at
        // 20 seconds.
        ShadowLooper.idleMainLooper(19, SECONDS);
        assertFalse(p2p.mListening);
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(p2p.mListening);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void broadcastsRelistenOrFinish() {
        MainActivity activity = start();
        WifiP2pManager p2p = p2p(activity);
        p2p.mListening = false;
        // A P2P disconnect restarts listening without closing the activity.
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo(false)));
        ShadowLooper.idleMainLooper();
        assertTrue(p2p.mListening);
        assertFalse(activity.isFinishing());

        // A WIFI_DISPLAY broadcast with state 1 makes the activity finish.
        activity.sendBroadcast(new Intent("android.intent.action.WIFI_DISPLAY").putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A controller device count of 1 also finishes the activity, with the remote-control
        // toast.
        second.sendBroadcast(new Intent("com.sec.android.spc.SPC_CONTROLLER_DEVICE").putExtra("device_count", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(second.isFinishing());
        assertEquals("Screen mirroring can't start while Remote control is in use.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyRestartsScansAndDropsTheListenerUnlessMirroring() {
        MainActivity activity = start();
        // Whether scans resume and the listener is dropped depends on wlan.wfd.engine at destroy
        // time; "true" keeps scans stopped and keeps the listener.
        ShadowSystemProperties.override("wlan.wfd.engine", "true");
        controller.pause().stop().destroy();
        assertTrue(((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).mPeriodicScanStopped);
        assertNotNull(p2p(activity).mDialogListener);

        ShadowSystemProperties.override("wlan.wfd.engine", "false");
        // With the property "false", destroy restarts periodic scans and clears the dialog
        // listener.
        activity = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        assertFalse(((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).mPeriodicScanStopped);
        assertNull(p2p(activity).mDialogListener);
    }

    @Test
    public void helpers() {
        MainActivity activity = start();
        // validate accepts four dotted octets up to 255 and rejects an octet of 256 or only three
        // octets.
        assertTrue(activity.validate("192.168.49.255"));
        assertFalse(activity.validate("192.168.49.256"));
        assertFalse(activity.validate("192.168.49"));
        // A null address is looked up without throwing and gives null.
        assertNull(activity.getIpFromArpTable(null));
        assertFalse(activity.isWiFiConnected());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isWiFiConnected turns true only once a TYPE_WIFI network reports connected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(activity.isWiFiConnected());
    }
}
