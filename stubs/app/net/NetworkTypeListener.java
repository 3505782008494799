package app.net;

/** Stand-in for media3's NetworkTypeObserver.Listener. */
public interface NetworkTypeListener {
    void onNetworkTypeChanged(int networkType);
}
