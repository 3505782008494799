/*
 * Telephony display-info listener that reduces the override network type to code 10 or 5 and
 * stores it through NetworkStatus.updateState on the owner it was built with. EventReceiver
 * creates one when a connection maps to 5 on SDK 31 or later.
 */
package app.events;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public final class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final NetworkStatus owner;

    public DisplayInfoCallback(NetworkStatus owner) {
        this.owner = owner;
    }

    public final void onDisplayInfoChanged(TelephonyDisplayInfo info) {
        int overrideType = info.getOverrideNetworkType();
        boolean nr;
        // The NR override types raise the code to 10. Anything else keeps 5.
        if (overrideType != TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA && overrideType != TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE && overrideType != TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED) {
            nr = false;
        } else {
            nr = true;
        }

        int networkType;
        if (nr) {
            networkType = 10;
        } else {
            networkType = 5;
        }

        NetworkStatus.updateState(networkType, this.owner);
    }
}
