/*
 * Holds the three strings of one shortcut; all fields are final and set once.
 */
package app.dmr;

/** 网页 SDR 快捷链接：标题、说明、地址。 */
public final class SdrPreset {
    public final String title;
    public final String subtitle;
    public final String url;

    public SdrPreset(String title, String subtitle, String url) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
    }
}
