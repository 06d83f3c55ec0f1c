package com.sec.allsharecastplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single activity that owns the whole sink lifecycle; nothing here runs unless the activity is
 * resumed, because the receiver and the help-page runnable are registered only between onResume
 * and onPause.
 */
public class MainActivity extends Activity {

    final private static String TAG = "AllShareCastPlayer"; // Log Tag
    /**
     * Last URI handed to the player, kept only for logging.
     */
    private Uri mUri;
    /**
     * Filled once in onCreate by addActionsTo, and only when the P2P service exists; registered
     * and unregistered with mReceiver in onResume and onPause.
     */
    final private IntentFilter mIntentFilter = new IntentFilter();
    /**
     * Seconds the PIN dialog stays up; also the starting value of mLapseTime.
     */
    private final static int CONNECTION_TIMED_OUT = 30;

    /**
     * Static, so every instance of this activity shares one manager; it is set to null when no
     * channel could be made, and the null checks below rely on that.
     */
    private static WifiP2pManager mWifiP2pManager = null;
    private WifiP2pManager.Channel mChannel;
    /**
     * Group reported by the latest requestGroupInfo; cleared on disconnect and in onPause.
     */
    private static WifiP2pGroup mCreatedGroupInfo = null;
    /**
     * mWpsTimer drives the PIN dialog countdown; mIntentTimer polls for the source IP after a
     * connection.
     */
    private CountDownTimer mWpsTimer, mIntentTimer = null;
    private Context mContext;
    /**
     * Guards launchWfdPlayer so the player is started at most once per resume; onResume resets it.
     */
    private boolean mAlreadyLaunched = false;
    private int mCtrlPort = 7236;
    /**
     * MAC address of the peer, in the converted form from convertDevAddress when it came from a
     * connection request.
     */
    private String mMacAddr = null;
    private String mIpAddr = null;
    /**
     * True when the peer's MAC is already in the database, so the connected handler skips
     * inserting it again.
     */
    private boolean mHasConnectedHistory = false;
    private String mConnectedDevName = null;
    private AlertDialog mShowPinDialog = null;
    /**
     * Seconds still shown in the PIN dialog; decremented on each countdown tick.
     */
    private int mLapseTime;

    /**
     * Help pages shown in turn by mFlipperRunnable; index 0 must contain the two numbered text
     * views it edits.
     */
    private int[] mLayoutIds = {
            R.layout.screen_mirroring_help1,
            R.layout.screen_mirroring_help3_1,
            R.layout.screen_mirroring_help3_2,
            R.layout.screen_mirroring_help4_1,
            R.layout.screen_mirroring_help4_2,
            R.layout.screen_mirroring_help4_3
    };

    private Handler mHandler = null;

    private boolean DEBUG = false;

    private static final String PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * Flags set on the intent that starts the player activity.
     */
    private static final int FLAG_ACTIVITY = 0x30808000;

    /**
     * Removes the current P2P group asynchronously; when listen is true, listen mode restarts on
     * success and on failure alike, so the sink is advertised again either way.
     */
    private void disconnectCurrentP2p(final boolean listen) {
        if (mWifiP2pManager == null) return;
        mWifiP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, " remove group success");
                if (listen) turnOnListenMode();
            }

            @Override
            public void onFailure(int reason) {
                Log.d(TAG, " remove group fail " + reason);
                if (listen) turnOnListenMode();
            }
        });
    }

    /**
     * True only when the infrastructure Wi-Fi network is connected or connecting; returns false
     * when the system reports no Wi-Fi network info.
     */
    public boolean isWiFiConnected() {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info != null) {
            result = info.isConnectedOrConnecting();
        }

        return result;
    }

    /**
     * Starts the player at most once; the flag is set before the IP check, so a failed attempt
     * with no IP also blocks later attempts until onResume clears it.
     */
    private void launchWfdPlayer() {

        Log.d(TAG, "launchWfdPlayer");

        if (!mAlreadyLaunched) {
            mAlreadyLaunched = true;

            if (mIpAddr != null) {
                Intent tempIntent = new Intent();
                tempIntent.setClassName("com.sec.allsharecastplayer", "com.sec.allsharecastplayer.WfdPlayer");
                tempIntent.setFlags(FLAG_ACTIVITY);

                mUri = Uri.parse("wfd://" + mIpAddr + ":" + mCtrlPort);
                if (DEBUG) {
                    Log.d(TAG, "address " + mUri);
                }
                tempIntent.setData(mUri);

                startActivity(tempIntent);
            } else {
                Log.d(TAG, "Can't launch Player, source IP is null");
                // Without a source address there is nothing to play, so the group is dropped and
                // the sink goes back to listening.
                disconnectCurrentP2p(true);
            }
        }
    }

    /**
     * Looks up the IP for a MAC in the kernel ARP table; returns null when macStr is null, when no
     * row matches, or on any read error.
     */
    public String getIpFromArpTable(String macStr) {
        if (DEBUG) Log.d(TAG, "getIpFromArpTable, mac address = " + macStr);
        String ipString = null;
        if (macStr == null) return null;

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/proc/net/arp"), "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Rows are space-aligned columns: the IP address is column 0 and the hardware
                // address is column 3.
                String[] parts = line.split(" +");
                if (parts != null && parts.length >= 4 && macStr.equals(parts[3])) {
                    ipString = parts[0];
                    if (DEBUG) Log.d(TAG, "case 1. converted to" + ipString);
                    break;
                }

                // Also tries the address with the 0x80 bit of its fifth octet flipped, since the
                // ARP row may list either form of the peer's MAC.
                if (parts != null && parts.length >= 4 && convertDevAddress(macStr).equals(parts[3])) {
                    ipString = parts[0];
                    if (DEBUG) Log.d(TAG, "case2. converted to" + ipString);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
        }
        return ipString;
    }

    /**
     * Checks that ip is a full dotted IPv4 string by PATTERN; the pattern is compiled again on
     * every call.
     */
    public boolean validate(final String ip) {
        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    /**
     * Builds a hidden WifiP2pWfdInfo by reflection. Port and throughput are set only when they are
     * above -1, and the device type is looked up as a named field of that class, e.g.
     * "PRIMARY_SINK". Returns null if the class can't be created; if a later step throws, the
     * object is returned with only the earlier setters applied.
     */
    private Object getWifiP2pWfdInfo(boolean setSessionAvailable, boolean setWfdEnable, boolean isContentProtected, int ctrlPort, int maxTput, String devType) {
        Class[] paramTypes = {Boolean.TYPE};

        Object wifiP2pWfdInfo = null;
        try {
            Class klass = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
            wifiP2pWfdInfo = klass.newInstance();

            Method method = klass.getMethod("setSessionAvailable", paramTypes );
            method.invoke(wifiP2pWfdInfo, setSessionAvailable);
            method = klass.getMethod("setWfdEnabled", paramTypes);
            method.invoke(wifiP2pWfdInfo, setWfdEnable);
            method = klass.getMethod("setContentProtection", paramTypes);
            method.invoke(wifiP2pWfdInfo, isContentProtected);

            paramTypes = new Class[] {Integer.TYPE};
            if (ctrlPort > -1) {
                method = klass.getMethod("setControlPort", paramTypes);
                method.invoke(wifiP2pWfdInfo, ctrlPort);
            }

            if (maxTput > -1) {
                method = klass.getMethod("setMaxThroughput", paramTypes);
                method.invoke(wifiP2pWfdInfo, maxTput);
            }

            if (devType != null) {
                // devType is a field name, not a value; its int value is read from the object and
                // passed to setDeviceType.
                Field field = klass.getField(devType);
                int devTypeValue = field.getInt(wifiP2pWfdInfo);
                method = klass.getMethod("setDeviceType", paramTypes);
                method.invoke(wifiP2pWfdInfo, devTypeValue);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wifiP2pWfdInfo;
    }

    /**
     * Calls the hidden WifiP2pManager.setWFDInfo on the shared manager. Any reflection failure is
     * only printed, and in that case the listener is never called.
     */
    private void setWFDInfo(WifiP2pManager.Channel channel, Object wfdInfo, WifiP2pManager.ActionListener listener) {
        try {
            Class klass = Class.forName("android.net.wifi.p2p.WifiP2pManager");
            Class<?>[] paramTypes = new Class<?>[3];
            Class clazz = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
            paramTypes[0] = Class.forName("android.net.wifi.p2p.WifiP2pManager$Channel");
            paramTypes[1] = clazz;
            paramTypes[2] = Class.forName("android.net.wifi.p2p.WifiP2pManager$ActionListener");

            Method method = klass.getMethod("setWFDInfo", paramTypes);
            Log.d(TAG, "Found method: "+method);
			method.invoke(mWifiP2pManager, channel, wfdInfo, listener);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Advertises the sink's WFD info (session available, content protection on, control port
     * 49152, throughput 40, primary sink) and then asks the framework to enter P2P listen. Both
     * calls are asynchronous and only log their results.
     */
    private void requestP2pListen() {
        Log.d(TAG, "requestP2pListen");

        if (mWifiP2pManager != null && mChannel != null) {
            setWFDInfo(mChannel, getWifiP2pWfdInfo(true, true, true, 49152, 40, "PRIMARY_SINK"), new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "SetWfdInfo success");
                }

                @Override
                public void onFailure(int reason) {
                    Log.d(TAG, "SetWfdInfo fail");
                }
            });

            mWifiP2pManager.requestP2pListen(mChannel, new WifiP2pManager.ActionListener() {
                public void onSuccess() {
                    Log.d(TAG, "requestP2pListen success");
                }

                public void onFailure(int reason) {
                    Log.d(TAG, "requestP2pListen fail " + reason);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // A running source session or the mirroring property at "ready" blocks this screen;
        // finish() does not end this method, so the setup below still runs.
        if (isWFDSourceRunning()) {
            Toast.makeText(this, getString(R.string.msg_cant_enter_while_screen_mirroring, getString(R.string.mirror_mouse), getString(R.string.screen_mirroring)), Toast.LENGTH_LONG).show();
            finish();
        } else if (SystemProperties.get("wlan.mirror.enabling", "false").equals("ready")) {
            Toast.makeText(this, getString(R.string.msg_cant_enter_while_screen_mirroring, getString(R.string.remote_control), getString(R.string.screen_mirroring)), Toast.LENGTH_LONG).show();
            finish();
        }

        // mContext and mHandler must be set here, before onResume posts mFlipperRunnable, which
        // uses both.
        mContext = this;
        mHandler = new Handler();

        mWifiP2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
        if (mWifiP2pManager != null) {
            mChannel = mWifiP2pManager.initialize(this, getMainLooper(), null);

            // A null channel means the P2P service can't be used, so the manager is nulled and
            // every later guard on it skips P2P work.
            if (mChannel == null) {
                Log.e(TAG, "Failed to set up connection with wifi p2p service");
                mWifiP2pManager = null;
            } else {
                mWifiP2pManager.enableP2p(mChannel);
                // The dialog listener receives incoming connection requests from sources;
                // onDestroy clears it again.
                mWifiP2pManager.setDialogListener(mChannel, new WifiP2pManager.DialogListener() {
                    public void onAttached() {
                    }

                    public void onDetached(int reason) {
                    }

                    public void onShowPinRequested(String pin) {
                        Log.d(TAG, "onShowPinRequested");
                    }

                    public void onConnectionRequested(WifiP2pDevice device, WifiP2pConfig config) {
                        Log.d(TAG, " onConnectionRequested");

                        if (mWifiP2pManager == null) {
                            Log.d(TAG, "mWifiP2pManager == null");
                            return;
                        }

                        // Reads the source's advertised control port and name when its WFD info is
                        // present; otherwise mCtrlPort keeps its earlier value.
                        Object deviceWfdInfo = getDeviceWfdInfo(device);
                        if (device != null && deviceWfdInfo != null) {
                            mCtrlPort = getControlPort(deviceWfdInfo);
                            Log.d(TAG, "onConnectionRequested wfdInfo=" + mCtrlPort);
                            mConnectedDevName = device.deviceName;
                            Log.d(TAG, "devName = " + mConnectedDevName);
                        }

                        if (config.wps.setup == WpsInfo.PBC) {
                            Log.d(TAG, "onConnectionRequested PBC");
                        }

                        if (config.wps.setup == WpsInfo.KEYPAD) {
                            Log.d(TAG, "onConnectionRequested KEYPAD");
                        }

                        if (config.wps.setup == WpsInfo.DISPLAY) {
                            Log.d(TAG, "onConnectionRequested DISPLAY");
                        }


                        // Stores the peer address with its fifth octet's 0x80 bit flipped; an
                        // address shorter than 14 characters makes convertDevAddress throw here.
                        mMacAddr = convertDevAddress(config.deviceAddress);

                        Log.d(TAG, "macAddr = " + mMacAddr);

                        // Stays 0 when the reflective lookup fails; otherwise it is the
                        // framework's minimum group owner intent.
                        int groupOwnerIntent = 0;
                        try {
                            Class klass = Class.forName("android.net.wifi.p2p.WifiP2pConfig");
                            Object wifiP2pConfig = klass.newInstance();
                            Field gfield = klass.getField("MIN_GROUP_OWNER_INTENT");
                            groupOwnerIntent = (int)gfield.get(wifiP2pConfig);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "groupOwnerIntent = " + groupOwnerIntent);
                        // A low intent asks the framework to let the source become group owner.
                        config.groupOwnerIntent = groupOwnerIntent;

                        // Looks up the peer before connecting, which may also rename its stored
                        // entry, so the connected handler knows whether to insert it.
                        mHasConnectedHistory = isSavedDevice(mMacAddr, mConnectedDevName);
                        mWifiP2pManager.connect(mChannel, config,
                                new WifiP2pManager.ActionListener() {
                                    public void onSuccess() {
                                        Log.d(TAG, " connect success");
                                        // A PIN in the config means the user must enter it on the
                                        // source, so the PIN is shown with a countdown.
                                        if (config.wps.pin != null) {
                                            View textEntryView = LayoutInflater.from(mContext)
                                                    .inflate(R.layout.pin_dialog_view, null, false);
                                            final TextView invitationMsg = (TextView) textEntryView.findViewById(R.id.confirmation_request_time);
                                            TextView pinText = (TextView) textEntryView.findViewById(R.id.pin_message);
                                            pinText.setText(getString(R.string.pin_message) + config.wps.pin);

                                            mLapseTime = CONNECTION_TIMED_OUT;
                                            // Ticks once a second for 30 seconds; each tick lowers
                                            // mLapseTime first, so the first message shows 29.
                                            mWpsTimer = new CountDownTimer(CONNECTION_TIMED_OUT * 1000, 1000) {
                                                public void onTick(long millisUntilFinished) {
                                                    if (config != null) {
                                                        invitationMsg.setText(getString(R.string.incoming_request_confirmation, mConnectedDevName, --mLapseTime));
                                                    }
                                                }

                                                public void onFinish() {
                                                    mLapseTime = CONNECTION_TIMED_OUT;
                                                    // On timeout the PIN dialog closes by itself;
                                                    // mShowPinDialog is assigned just below, before the
                                                    // first tick can run.
                                                    mShowPinDialog.dismiss();
                                                }
                                            }.start();

                                            mShowPinDialog = new AlertDialog.Builder(mContext)
                                                    .setTitle(getString(R.string.pin_dialog_title))
                                                    .setView(textEntryView)
                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Pressing OK stops the countdown; the dialog closes
                                                            // through the button's default behavior.
                                                            mWpsTimer.cancel();
                                                        }
                                                    })
                                                    .create();
                                            mShowPinDialog.show();
                                        }

                                    }

                                    public void onFailure(int reason) {
                                        Log.d(TAG, " connect fail " + reason);
                                    }
                                });

                    }
                });
            }

            addActionsTo(mIntentFilter);
        } else {
            Log.e(TAG, "mWifiP2pManager is null !");
        }

    }

    /**
     * Reads the public wfdInfo field of a device by reflection; returns null when the field is
     * missing or client is null, since reading an instance field from null throws and is caught.
     */
    private Object getDeviceWfdInfo(WifiP2pDevice client) {

        Object ret = null;
        try {
            Field field = Class.forName("android.net.wifi.p2p.WifiP2pDevice").getField("wfdInfo");
            Log.d(TAG, "getDeviceWfdInfo Found field: " + field);
            ret = field.get(client);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Calls getControlPort on a WFD info object by reflection; any failure, including a null
     * wfdInfo, leaves the default 7236.
     */
    private int getControlPort(Object wfdInfo) {
        int port = 7236;
        try {
            Class klass = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
            Method method = klass.getMethod("getControlPort");
            Log.d(TAG, "getControlPort Found method: "+method);
            port = (int)method.invoke(wfdInfo);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getControlPort port: "+port);

        return port;
    }

    /**
     * True when a screen-mirroring source session is active, checked through both the vendor WFD
     * engine and the platform's wifi display status; false when there is no display service.
     */
    private boolean isWFDSourceRunning() {
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        if (displayManager != null) {
            if (displayManager.isWfdEngineRunning()) {
                Log.i(TAG, "wfd is connected from sec-wfd");
                return true;
            }

            WifiDisplayStatus wifiDisplayStatus = displayManager.getWifiDisplayStatus();

            if (wifiDisplayStatus.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
                Log.i(TAG, "wfd is connected from google-wfd");
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when macAddr is already stored. If the stored name differs from a non-null
     * devName, the entry is renamed in place. The cursor and database are closed on both paths.
     */
    private boolean isSavedDevice(String macAddr, String devName) {
        DBAdapter db = new DBAdapter(getApplicationContext());
        Cursor cursor;

        db.open();

        cursor = db.getEntry(macAddr);
        if (cursor.getCount() == 0) {
            Log.d(TAG, "It's not saved one. new device!");
            cursor.close();
            db.close();
            return false;
        }
        if (devName != null && devName.compareTo(cursor.getString(cursor.getColumnIndex(DBAdapter.DEV_NAME))) != 0) {
            db.updateEntry(cursor.getInt(cursor.getColumnIndex("id")), macAddr, devName);
            if (DEBUG) Log.d(TAG, cursor.getString(cursor.getColumnIndex(DBAdapter.DEV_NAME)) + " is changed to" + devName);
        }
        cursor.close();
        db.close();
        return true;
    }

    /**
     * Inserts the peer as a known device; an insert result of -1 is treated as a failure and only
     * logged.
     */
    private void updateSavedDeviceDb(String macAddr, String devName) {

        if (DEBUG) Log.d(TAG, "updateSavedDeviceDb, macAddr=" + macAddr);
        DBAdapter db = new DBAdapter(getApplicationContext());
        long ret=0;
        db.open();
        ret = db.insertEntry(macAddr, devName);

        if (ret == -1) Log.d(TAG, "updateSavedDeviceDb error occured in inserting");

        db.close();
    }

    /**
     * Gets the name shown on the help pages, trying System "device_name", then the Global setting
     * named by the DEVICE_NAME constant, then "Android_" plus the first four characters of
     * ANDROID_ID. Returns null when all three are missing.
     */
    private String getDevName(Context c) {
        String defineDeviceName = null;
        String device_name = Settings.System.getString(getApplicationContext().getContentResolver(), "device_name");

        if(device_name == null) {
            try {
                Class klass = Class.forName("android.provider.Settings");
                Object settingsObject = klass.newInstance();
                // The constant is static, so the Settings instance created above is only a
                // required argument and is not used for its own state.
                klass = Class.forName("android.provider.Settings$Global");
                Field deviceNameField = klass.getField("DEVICE_NAME");
                Log.d(TAG, "getDevName field = " + deviceNameField);
                defineDeviceName = (String)deviceNameField.get(settingsObject);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "defineDeviceName = " + defineDeviceName);
            device_name = Settings.Global.getString(c.getContentResolver(), defineDeviceName);

            if(device_name == null) {
                String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
                if(android_id != null)
                    device_name = "Android_" + android_id.substring(0, 4);
            }

        }
        return device_name;
    }

    /**
     * Flips bit 0x80 of the octet at characters 12 to 13 of a colon-separated MAC, e.g.
     * "02:11:22:33:44:55" becomes "02:11:22:33:c4:55". devAddr must be at least 14 characters
     * long.
     */
    private String convertDevAddress(String devAddr) {
        Formatter fm = new Formatter();
        String subStr = devAddr.substring(12, 14);
        int octet = 0;
        String convertedOctet = "";

        try {
            // If the two characters aren't hex, convertedOctet stays empty and that octet is
            // dropped from the returned string.
            octet = Integer.parseInt(subStr, 16);
            octet ^= 0x80;
            fm.format("%02x", octet);
            convertedOctet = String.format("%02x", octet);
            if (DEBUG)
                Log.d(TAG, "convertDevAddress by fomatter : " + fm.toString() + "by String : " + convertedOctet);

            // Cross-check between the Formatter and String.format output; a mismatch is only
            // logged, and convertedOctet is kept as formatted.
            if (!convertedOctet.equals(fm.toString()))
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            Log.e(TAG, "Exception occurd");
            e.printStackTrace();
        } finally {
            fm.close();
        }
        return devAddr.substring(0, 12) + convertedOctet + devAddr.substring(14, devAddr.length());
    }

    /**
     * Actions handled by mReceiver: P2P state and connection changes, the wifi display state, and
     * the SPC controller device count.
     */
    private void addActionsTo(IntentFilter filter) {
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction("android.intent.action.WIFI_DISPLAY");
        filter.addAction("com.sec.android.spc.SPC_CONTROLLER_DEVICE");
    }

    /**
     * Clears the per-connection fields before listening, so a new connection can't reuse the
     * previous peer's MAC, IP or name.
     */
    private void turnOnListenMode() {
        mConnectedDevName = null;
        mMacAddr = null;
        mIpAddr = null;
        requestP2pListen();

        // Announce that the sink is listening
        broadcastWFDListeningChanged(1);
    }

    /**
     * Shows the next help page every 5 seconds and posts itself again even after an error, so it
     * runs until onPause removes it.
     */
    final Runnable mFlipperRunnable = new Runnable() {
        int currentIndex = 0;

        @Override
        public void run() {
            try {
                // Wraps the index, e.g. after page 5 the index 6 becomes 0, so the six pages
                // repeat in order.
                currentIndex = currentIndex % mLayoutIds.length;
                setContentView(mLayoutIds[currentIndex]);
                if (currentIndex == 0) {
                    // setContentView inflates fresh views, so the "1. " and "2. " prefixes are
                    // added once per display and never pile up.
                    TextView tv = (TextView) findViewById(R.id.screen_mirroring1_content1);
                    tv.setText("1. " + tv.getText());
                    tv = (TextView) findViewById(R.id.screen_mirroring1_content2);
                    tv.setText("2. " + tv.getText());
                }
                // Each page has a devNameView showing this device's name as sources will see it.
                TextView tv = (TextView) findViewById(R.id.devNameView);
                String setDevText = String.format(mContext.getString(R.string.screen_mirroring_device_name), getDevName(mContext));
                tv.setText(setDevText);
                tv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
                currentIndex++;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(this, 5 * 1000);
        }
    };

    /**
     * Handles the P2P state, P2P connection, wifi display and SPC controller broadcasts; it is
     * registered only while the activity is resumed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            Log.i(TAG, "BroadCast Received Action : " + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra counts as disabled; only the enabled state starts listening.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    Log.d(TAG, "WIFI_P2P_STATE_CHANGED_ACTION / WIFI_P2P_STATE_ENABLED");
                    turnOnListenMode();
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

                final WifiP2pInfo wifiP2pInfo = (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (DEBUG) Log.d(TAG, "WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION");

                // A disconnected link ends the session, so group info is dropped and listen mode
                // restarts.
                if (networkInfo != null && !networkInfo.isConnected()) {
                    mCreatedGroupInfo = null;
                    turnOnListenMode();
                } else if (mWifiP2pManager != null) {

                    Log.d(TAG, "BroadCast Received Action : P2p connected");
                    //This will be called when P2P connected.
                    mWifiP2pManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {

                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            mCreatedGroupInfo = group;

                            Log.d(TAG, "onGroupInfoAvailable mCreatedGroupInfo = " + mCreatedGroupInfo);
                            if (mCreatedGroupInfo == null) {
                                Log.i(TAG, "mCreatedGroupInfo is null.");
                                return;
                            }


                            // As a client with no MAC from a connection request, the group owner
                            // is the source, so its address is used.
                            if (wifiP2pInfo != null && !wifiP2pInfo.isGroupOwner && mMacAddr == null) {
                                mMacAddr = mCreatedGroupInfo.getOwner().deviceAddress;
                            }

                            // First-time sources are saved so that later connections are
                            // recognised by isSavedDevice.
                            if (!mHasConnectedHistory) {
                                updateSavedDeviceDb(mMacAddr, mConnectedDevName);
                            }

                            if (!mAlreadyLaunched && mIpAddr == null && wifiP2pInfo != null && wifiP2pInfo.groupOwnerAddress != null) {
                                // As a client, the source is group owner, so its address and its
                                // advertised control port are known right away and the player
                                // starts at once.
                                if (!wifiP2pInfo.isGroupOwner) {
                                    Log.d(TAG, "I am GC");
                                    mIpAddr = wifiP2pInfo.groupOwnerAddress.getHostAddress();
                                    mCtrlPort = getControlPort(getDeviceWfdInfo(group.getOwner()));
                                    launchWfdPlayer();
                                } else {
                                    Log.d(TAG, "I am GO");
                                }
                            }

                            // The group owner, or a client whose launch did not run, has to find
                            // the source's IP in the ARP table, polled every 100 ms for up to 20
                            // seconds.
                            if (!mAlreadyLaunched) {
                                mIntentTimer = new CountDownTimer(20 * 1000, 100) {
                                    private int mTickCount = 0;
                                    public void onTick(long millisUntilFinished) {
                                        // Once a lookup returns an address, mTickCount is set to
                                        // 3, and the next three ticks count it down to 3, 2, 1 and
                                        // then 0. The player starts on the tick that reaches 0,
                                        // about 300 ms later. After that the count goes negative
                                        // and never launches again.
                                        if (mIpAddr == null && mMacAddr != null) {
                                            mIpAddr = getIpFromArpTable(mMacAddr);
                                            mTickCount = 3;
                                        } else {
                                            if (mTickCount-- > 0) {
                                                // last tick
                                                if (mTickCount == 0) {
                                                    launchWfdPlayer();
                                                }
                                            }

                                        }
                                    }

                                    public void onFinish() {

                                        Log.d(TAG, "mIntentTimer onFinish");
                                        // A count of 1 or 2 means the address was found just
                                        // before time ran out, so the player starts now. With no
                                        // address and no launch, the group is dropped and
                                        // listening restarts.
                                        if (mTickCount > 0 && mTickCount < 3) {
                                            launchWfdPlayer();
                                        } else if (mIpAddr == null && !mAlreadyLaunched){
                                            disconnectCurrentP2p(true);
                                            turnOnListenMode();
                                        }
                                    }
                                };

                                mIntentTimer.start();
                            }
                        }
                    });


                    // Connection has happened, so a PIN dialog still on screen is closed;
                    // mWpsTimer is non-null here because the dialog is only created after its
                    // timer.
                    if (mShowPinDialog != null) {
                        mShowPinDialog.dismiss();
                        mWpsTimer.cancel();
                    }
                }

            } else if (action.equals("android.intent.action.WIFI_DISPLAY")) {
                int state = intent.getIntExtra("state", 0);

                // State 1 ends this screen.
                if (state == 1) {
                    finish();
                }
            } else if(action.equals("com.sec.android.spc.SPC_CONTROLLER_DEVICE")) {
                int controllerDeviceCnt = intent.getIntExtra("device_count", 0);
                // A connected SPC remote controller ends this screen with a message.
                if(controllerDeviceCnt > 0) {
					Log.d(TAG, "Remote Control of SPC connected, finish the application");
                    Toast.makeText(mContext, getString(R.string.msg_cant_enter_while_screen_mirroring, getString(R.string.remote_control), getString(R.string.screen_mirroring)), Toast.LENGTH_LONG).show();
                    finish();
                }	
            }
        }
    };

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // While a source session is running, the P2P group and settings are left alone. Otherwise
        // the group is removed without relistening, periodic scanning is allowed again, and the
        // dialog listener is cleared.
        if (!isWFDSourceRunning()) {
            disconnectCurrentP2p(false);
            stopWifiPeriodicScanning(false);
            if (mWifiP2pManager != null) {
                mWifiP2pManager.setDialogListener(mChannel, null);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Announce that the sink stopped listening
        broadcastWFDListeningChanged(0);

        if (mIntentTimer != null) {
            Log.d(TAG, "onPause, cancel timer");
            // Stops a pending ARP poll so it can't launch the player after the screen is gone.
            mIntentTimer.cancel();
        }


        if (mWifiP2pManager != null && mChannel != null) {
            Log.d(TAG, "clearing the wifi p2p info");

            // Advertises WFD as disabled with no session, leaving port, throughput and device type
            // unset.
            setWFDInfo(mChannel, getWifiP2pWfdInfo(false, false, false, -1, -1, null), new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Log.d(TAG, "SetWfdInfo success");
                }

                @Override
                public void onFailure(int reason) {
                    Log.d(TAG, "SetWfdInfo fail");
                }
            });
            Log.d(TAG, "onPause, stopPeerDiscovery");
            mWifiP2pManager.stopPeerDiscovery(mChannel, null);
        }
        // Clears the per-connection state so the next resume starts fresh.
        mIntentTimer = null;
        mConnectedDevName = null;
        mMacAddr = null;
        mIpAddr = null;
        mCreatedGroupInfo = null;

        // Pairs with registerReceiver in onResume; the flipper is stopped here too, so neither
        // runs in the background.
        unregisterReceiver(mReceiver);
        mHandler.removeCallbacks(mFlipperRunnable);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Allows one new player launch for this resume.
        mAlreadyLaunched = false;
        mHandler.post(mFlipperRunnable);

        Log.d(TAG, "onResume, stop Wifi periodic scanning");
        // Periodic Wi-Fi scanning is paused while the sink screen is shown and allowed again in
        // onDestroy.
        stopWifiPeriodicScanning(true);

        // Drops any leftover group; its callback then starts listen mode, which advertises the WFD
        // info and broadcasts listening state 1.
        disconnectCurrentP2p(true);

        registerReceiver(mReceiver, mIntentFilter);
    }

    private void broadcastWFDListeningChanged(int state) {
        Log.d(TAG, "broadcastWFDListeningChanged :" + state);
        // Sent sticky, so receivers registered later still get the latest listening state.
        Intent activityIntent = new Intent("android.intent.action.WIFI_DISPLAY_SINK_LISTENING");
        activityIntent.putExtra("state", state); // 0: not listening, 1: listening
        mContext.sendStickyBroadcast(activityIntent);
    }

    /**
     * Pauses or resumes periodic Wi-Fi scanning through a vendor WifiManager call, passing isStop
     * as the "stop" entry of a Bundle; nothing happens when Wi-Fi is off.
     */
    private void stopWifiPeriodicScanning(boolean isStop) {
        WifiManager tWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (tWifiManager != null && tWifiManager.isWifiEnabled()) {
            Message msg = new Message();
            msg.what = 18;
            Bundle args = new Bundle();
            args.putBoolean("stop", isStop);
            msg.obj = args;
            tWifiManager.callSECApi(msg);
        }
    }
}
