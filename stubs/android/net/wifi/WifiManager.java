// Stand-in for the device maker's additions to WifiManager (vendor framework, not available
// off the device). The build merges these members into android-all; see README.md.
package android.net.wifi;

import android.os.Bundle;
import android.os.Message;

public class WifiManager {
    /** Whether periodic Wi-Fi scans are stopped. */
    public boolean mPeriodicScanStopped;

    /** Code 18 with a Bundle "stop" stops or restarts periodic scans; answers 0, or -1 for another code. */
    public int callSECApi(Message msg) {
        if (msg.what != 18 || !(msg.obj instanceof Bundle)) return -1;
        mPeriodicScanStopped = ((Bundle) msg.obj).getBoolean("stop");
        return 0;
    }
}
