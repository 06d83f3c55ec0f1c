// Stand-in for the device maker's additions to WifiP2pWfdInfo (vendor framework, not available
// off the device). The build merges these members into android-all; see README.md.
package android.net.wifi.p2p;

public final class WifiP2pWfdInfo {
    /** The device's name for DEVICE_TYPE_PRIMARY_SINK. */
    public static final int PRIMARY_SINK = 1;

    public void setWfdEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setContentProtection(boolean supported) {
        setContentProtectionSupported(supported);
    }

    public native void setEnabled(boolean enabled);

    public native void setContentProtectionSupported(boolean enabled);
}
