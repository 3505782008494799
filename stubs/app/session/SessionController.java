package app.session;

/** Stand-in for media3's MediaControllerImplBase: the bound session and the controller stub. */
public final class SessionController {
    public SessionBinder session;
    public Object stub;
}
