/*
 * Receives the key of each listener record that a kind 0 DispatchTask delivers to.
 */
package app.events;

public interface EventCallback {
    void accept(Object listener);
}
