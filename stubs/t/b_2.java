package t;

/** 替身：media3 DefaultDrmSession（混淆名 t.b_2），按引用计数释放。 */
public final class b_2 implements h_2 {
    public int referenceCount = 1;

    @Override
    public void b(Object eventDispatcher) {
        // Only counts down, never below zero, and ignores the dispatcher; media3 releases the
        // session and notifies the dispatcher on reaching zero.
        if (referenceCount > 0) referenceCount--;
    }
}
