/*
 * Records each new location fix on its AprsClient by overwriting lastLocation. The provider and
 * status callbacks do nothing.
 */
package app.dmr;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationCallback implements LocationListener {

    public final AprsClient owner;

    @Override
    public final void onLocationChanged(Location location) {
        // Nothing is filtered, so the newest fix always replaces the previous one.
        owner.lastLocation = location;
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public LocationCallback(final AprsClient aprsClient) {
        owner = aprsClient;
    }

}
