/*
 * Callback interface that receives a single int value.
 */
package app.dmr;

public interface ValueCallback {
    void onValue(int value);
}
