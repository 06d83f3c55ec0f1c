// Stand-in for the device's CPU frequency booster (vendor framework, not available off the
// device): it reads the CPU's frequencies and keeps what it is asked to do, in order.
package android.os;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DVFSHelper {
    private static final String FREQUENCIES =
            "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";

    /** The options, acquires and releases handed in, oldest first. */
    public final List<String> mRequests = new ArrayList<>();

    public DVFSHelper(Context context, int type) {
    }

    /** The CPU's frequencies in kHz, highest first; null when the machine lists none. */
    public int[] getSupportedCPUFrequency() {
        try {
            String list = new String(Files.readAllBytes(Paths.get(FREQUENCIES))).trim();
            if (list.isEmpty()) return null;
            return Arrays.stream(list.split("\\s+")).mapToInt(Integer::parseInt)
                    .boxed().sorted(Collections.reverseOrder()).mapToInt(i -> i).toArray();
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    public void addExtraOption(String name, int value) {
        mRequests.add(name + " " + value);
    }

    public void acquire() {
        mRequests.add("acquire");
    }

    public void release() {
        mRequests.add("release");
    }
}
