/*
 * Only stores the capabilities it is given.
 */
package app.audio;

/** Stand-in for media3's AudioCapabilitiesReceiver: keeps the capabilities of the current audio route. */
public class AudioRouteMonitor {
    public Object config;
    public Object device;
    public AudioCaps capabilities;

    public void onCapabilitiesChanged(AudioCaps caps) {
        capabilities = caps;
    }
}
