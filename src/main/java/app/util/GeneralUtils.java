/*
 * Static helpers shared across the app: building LinearLayouts, thin string-concatenation
 * wrappers, checks that throw NullPointerException when an int is 0, helpers that build a message
 * and pass it with a tag to m.b_2.B, and a mapping from token numbers to their names. Each method
 * is standalone and none keeps any state.
 */
package app.util;

import android.widget.LinearLayout;

import cn.pelredex.dmr.MainActivity;

import java.util.HashMap;

public abstract class GeneralUtils {

    /**
     * 创建horizontal or vertical的LinearLayout
     */
    public static LinearLayout createLayout(MainActivity context, int orientation, int gravity) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        return layout;
    }

    /**
     * str + value
     */
    public static String appendInt(int value, String str) {
        // append(int) writes the value in decimal, so appendInt(5, "id=") gives "id=5". A null str
        // makes the StringBuilder constructor throw NullPointerException, and the same holds for
        // the other wrappers below.
        return new StringBuilder(str).append(value).toString();
    }

    /**
     * str + value
     */
    public static String appendLong(String str, long value) {
        return new StringBuilder(str).append(value).toString();
    }

    /**
     * str + other
     */
    public static String concat(String str, String other) {
        return new StringBuilder(str).append(other).toString();
    }

    /**
     * str + value
     */
    public static String appendObject(String str, Throwable value) {
        // A null value is appended as "null". Otherwise its toString() is used, which is the class
        // name followed by any message.
        return new StringBuilder(str).append(value).toString();
    }

    /**
     * 依次把 line 和 element 追加到 str 并返回结果
     */
    public static String appendChar(StringBuilder str, String line, String element) {
        // The caller's builder is changed in place, so repeated calls on one builder keep adding
        // to the same text.
        str.append(line);
        str.append(element);
        return str.toString();
    }

    /**
     * value 为 0 时抛出 NullPointerException
     */
    public static void requireNonZero(int value) {
        if (value == 0) {
            NullPointerException nullPointerException = new NullPointerException();
            M0.b_2.g(nullPointerException, M0.b_2.class.getName());
            throw nullPointerException;
        }
    }

    /**
     * value 为 0 时抛出带调用方方法名和参数名 paramName 的 NullPointerException
     */
    public static void requireNonZeroParameter(int value, String paramName) {
        if (value == 0) {
            // The scan skips to the first M0.b_2 frame and then past every consecutive M0.b_2
            // frame. The frame after those is taken as the caller.
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            int i = 0;
            String helperName = M0.b_2.class.getName();
            while (!frames[i].getClassName().equals(helperName)) {
                ++i;
            }
            while (frames[i].getClassName().equals(helperName)) {
                ++i;
            }
            StackTraceElement caller = frames[i];
            // For example, paramName "view" with caller Foo.bar gives "Parameter specified as
            // non-null is null: method Foo.bar, parameter view".
            String message = "Parameter specified as non-null is null: method "
                    + caller.getClassName()
                    + "."
                    + caller.getMethodName()
                    + ", parameter "
                    + paramName;
            NullPointerException nullPointerException = new NullPointerException(message);
            M0.b_2.g(nullPointerException, M0.b_2.class.getName());
            throw nullPointerException;
        }
    }

    /**
     * 以 tag 和 prefix + error 调用 m.b_2.B
     */
    public static void logError(int error, String prefix, String tag) {
        // The number is written in decimal after prefix, so prefix "err " with error 3 gives "err
        // 3".
        m.b_2.B(tag, new StringBuilder(prefix).append(error).toString());
    }

    /**
     * 依次放入两个键值对
     */
    public static void putPair(int valueA, HashMap map, String keyA, int valueB, String keyB) {
        // If keyA equals keyB, only valueB remains under that key.
        map.put(keyA, valueA);
        map.put(keyB, valueB);
    }

    /**
     * 总是抛出 ClassCastException
     */
    public static void throwCast(Object obj) {
        throw new ClassCastException();
    }

    /**
     * 以 tag 和 prefix + text 调用 m.b_2.B
     */
    public static void logConcat(String prefix, String text, String tag) {
        m.b_2.B(tag, new StringBuilder(prefix).append(text).toString());
    }

    /**
     * obj 不为 null 时抛出 ClassCastException
     */
    public static void checkNotCast(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    /**
     * 把令牌编号转换为名称
     */
    public static String tokenName(int value) {
        // Numbers 1 to 10 map to their names. 0, negative values and anything above 10 give the
        // four-letter string "null", not a null reference.
        return switch (value) {
            case 1 -> "BEGIN_ARRAY";
            case 2 -> "END_ARRAY";
            case 3 -> "BEGIN_OBJECT";
            case 4 -> "END_OBJECT";
            case 5 -> "NAME";
            case 6 -> "STRING";
            case 7 -> "NUMBER";
            case 8 -> "BOOLEAN";
            case 9 -> "NULL";
            case 10 -> "END_DOCUMENT";
            default -> "null";
        };
    }
}
