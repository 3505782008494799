package t;

/** 替身：media3 DrmSession（混淆名 t.h_2）：b = release(eventDispatcher)。 */
public interface h_2 {
    void b(Object eventDispatcher);
}
