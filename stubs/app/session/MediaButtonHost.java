package app.session;

/** Stand-in for media3's MediaSessionLegacyStub chain owner.session.impl that holds the legacy controller. */
public final class MediaButtonHost {
    public Owner owner;

    public static final class Owner {
        public Session session;
    }

    public static final class Session {
        public Object impl;
    }
}
