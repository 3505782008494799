/*
 * Immutable pair of id and name; both fields are final.
 */
package app.dmr;

/** BM 通话组：设置 "bmTalkgroups" 里的一项 "id:name"。 */
public final class Talkgroup {
    public final int id;
    public final String name;

    public Talkgroup(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
