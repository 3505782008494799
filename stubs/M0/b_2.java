/*
 * Drops frames through the last one of the named class; with no match it keeps them all.
 */
package M0;

/**
 * 替身：kotlin.jvm.internal.Intrinsics（混淆名 M0.b_2）。它的 sanitizeStackTrace(Throwable, String)
 * 在 kotlin-stdlib 里不公开，这里按同样的做法写：去掉栈顶直到最后一个该类的帧。
 */
public final class b_2 {
    private b_2() {
    }

    public static <T extends Throwable> T g(T throwable, String classNameToDrop) {
        StackTraceElement[] stack = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stack.length; i++) {
            if (classNameToDrop.equals(stack[i].getClassName())) last = i;
        }
        throwable.setStackTrace(java.util.Arrays.copyOfRange(stack, last + 1, stack.length));
        return throwable;
    }
}
