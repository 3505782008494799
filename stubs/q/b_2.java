package q;

/** 替身：media3 会话内部的一个持有者（混淆名 q.b_2），k 指向 session.T0_2。 */
public final class b_2 {
    public Object k;

    public b_2(Object owner) {
        k = owner;
    }
}
