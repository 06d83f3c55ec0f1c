// Stand-in for the device's UIBC input channel (vendor framework, not available off the device):
// it keeps each input event handed to it, in order, where the device would send it to the source.
package android.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UIBCInputHandler {
    /** The events handed in, oldest first. */
    public final List<String> mEvents = new ArrayList<>();
    /** Whether the source took up input forwarding for this session. */
    public boolean mActive = true;

    public UIBCInputHandler(Context context) {
    }

    public boolean isActive() {
        return mActive;
    }

    public void keyDown(int key1, int key2) {
        mEvents.add("keyDown " + key1 + " " + key2);
    }

    public void keyUp(int key1, int key2) {
        mEvents.add("keyUp " + key1 + " " + key2);
    }

    public void handleDown(int count, int[] id, int[] x, int[] y) {
        touch("down", count, id, x, y);
    }

    public void handleUp(int count, int[] id, int[] x, int[] y) {
        touch("up", count, id, x, y);
    }

    public void handleMove(int count, int[] id, int[] x, int[] y) {
        touch("move", count, id, x, y);
    }

    private void touch(String action, int count, int[] id, int[] x, int[] y) {
        mEvents.add(action + " " + count + " id" + Arrays.toString(id) + " x" + Arrays.toString(x)
                + " y" + Arrays.toString(y));
    }
}
