/*
 * Receives a removed listener's key together with the flags collected for it while pending.
 */
package app.events;

import app.flags.EventFlags;

public interface StateListener {
    void onStateChanged(Object listener, EventFlags flags);
}
