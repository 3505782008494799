package app.source;

/** Stand-in for the media3 object whose registry receives forwarded session events. */
public final class PromptHost {
    public Object registry;
}
