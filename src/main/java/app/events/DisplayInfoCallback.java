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
        boolean highSpeed;
        // Override types 3, 4 and 5 are the NR values of TelephonyDisplayInfo and raise the code
        // to 10. Anything else keeps 5.
        if (overrideType != 3 && overrideType != 4 && overrideType != 5) {
            highSpeed = false;
        } else {
            highSpeed = true;
        }

        int networkType;
        if (highSpeed) {
            networkType = 10;
        } else {
            networkType = 5;
        }

        NetworkStatus.updateState(networkType, this.owner);
    }
}
