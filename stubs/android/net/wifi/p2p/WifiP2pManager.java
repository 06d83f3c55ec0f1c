// Stand-in for the device maker's additions to WifiP2pManager (vendor framework, not available
// off the device). The build merges these members into android-all; see README.md.
package android.net.wifi.p2p;

import android.content.Context;
import android.content.Intent;

public class WifiP2pManager {
    public static final String WIFI_P2P_STATE_CHANGED_ACTION = "android.net.wifi.p2p.STATE_CHANGED";
    public static final String EXTRA_WIFI_STATE = "wifi_p2p_state";
    public static final int WIFI_P2P_STATE_ENABLED = 2;

    private Context mContext;

    /** The listener for connection requests from a source; null when none is set. */
    public DialogListener mDialogListener;
    /** The WFD info last advertised. */
    public WifiP2pWfdInfo mWfdInfo;
    /** Whether the device is in P2P listen state. */
    public boolean mListening;

    public interface ActionListener {
        void onSuccess();
        void onFailure(int reason);
    }

    public static class Channel {
    }

    public interface DialogListener {
        void onAttached();
        void onDetached(int reason);
        void onShowPinRequested(String pin);
        void onConnectionRequested(WifiP2pDevice device, WifiP2pConfig config);
    }

    public void enableP2p(Channel c) {
        Intent intent = new Intent(WIFI_P2P_STATE_CHANGED_ACTION);
        intent.putExtra(EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED);
        mContext.sendStickyBroadcast(intent);
    }

    public void setDialogListener(Channel c, DialogListener listener) {
        mDialogListener = listener;
    }

    public void requestP2pListen(Channel c, ActionListener listener) {
        mListening = true;
        listener.onSuccess();
    }

    public void setWFDInfo(Channel c, WifiP2pWfdInfo wfdInfo, ActionListener listener) {
        mWfdInfo = wfdInfo;
        if (listener != null) listener.onSuccess();
    }

    /** Stopping discovery also ends the listen state, as the supplicant's stop-find does. */
    public void stopPeerDiscovery(Channel c, ActionListener listener) {
        mListening = false;
        if (listener != null) listener.onSuccess();
    }
}
