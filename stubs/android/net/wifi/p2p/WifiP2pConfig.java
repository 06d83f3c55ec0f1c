// Stand-in for the device maker's additions to WifiP2pConfig (vendor framework, not available
// off the device). The build merges these members into android-all; see README.md.
package android.net.wifi.p2p;

public class WifiP2pConfig {
    /** The device's name for GROUP_OWNER_INTENT_MIN. */
    public static final int MIN_GROUP_OWNER_INTENT = 0;
}
