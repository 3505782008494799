/*
 * Describes one track, with every text field except url replaced by an empty string when null, and
 * builds a display subtitle from the parts.
 */
package app.dmr;

public final class TrackInfo {
    public final String id;
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String description;
    public final String url;
    
    public TrackInfo(String id, String title, String artist,
                     String album, String genre, String description,
                     String url) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
        this.description = description != null ? description : "";
        // url alone is kept as given, so it may be null.
        this.url = url;
    }
    
    /**
     * Joins artist, album and genre with " · ", skipping empty parts and an album equal to the
     * artist. For example, artist "A", album "A" and genre "Jazz" gives "A · Jazz".
     */
    public String subtitle() {
        StringBuilder sb = new StringBuilder();
        if (!artist.isEmpty()) sb.append(artist);
        if (!album.isEmpty()) {
            if (!album.equals(artist)) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(album);
            }
        }
        if (!genre.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(genre);
        }
        return sb.toString();
    }
}
