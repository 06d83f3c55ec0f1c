// Stand-in for the device maker's additions to DisplayManager (vendor framework, not available
// off the device). The build merges these members into android-all; see README.md.
package android.hardware.display;

import android.os.SystemProperties;

public final class DisplayManager {
    /** Whether the device's own display source (mirroring this device) runs. */
    public boolean isWfdEngineRunning() {
        return "true".equals(SystemProperties.get("wlan.wfd.engine"));
    }
}
