/*
 * Orders server rows by their first field, numerically when both parse as long. Example: "9" comes
 * before "10"; for "A2" and "a10", text order puts "a10" first.
 */
package app.dmr;

import java.util.Comparator;

/**
 * 服务器行 {id, label, host, port} 的排序（kind 13）：按 id 排，两个 id 都是数字时按数值，否则不分大小写。
 */
public final class IndexedComparator implements Comparator<String[]> {
    public final int kind;

    public IndexedComparator(int kind) { this.kind = kind; }

    @Override
    public int compare(String[] a, String[] b) {
        try {
            return Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0]));
        } catch (NumberFormatException notNumbers) {
            return a[0].compareToIgnoreCase(b[0]);
        }
    }
}
