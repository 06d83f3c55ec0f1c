// Stand-in for the device maker's additions to MediaPlayer (vendor framework, not available
// off the device). The build merges these members into android-all; see README.md.
package android.media;

public class MediaPlayer {
    /** RTSP control of a wfd:// session: 1800 play, 1801 pause, 1802 teardown. */
    public boolean setParameter(int key, String value) {
        switch (key) {
            case 1800:
                start();
                return true;
            case 1801:
                pause();
                return true;
            case 1802:
                stop();
                return true;
            default:
                return false;
        }
    }

    public native void start();

    public native void pause();

    public native void stop();
}
