package assertions;

/** 替身：media3 Assertions（RadioPlaybackService 里叫 assertions.Checks）。 */
public final class Checks {
    private Checks() {
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
