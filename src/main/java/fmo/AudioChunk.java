/*
 * Immutable format code and byte payload; the data array is stored as given, not copied.
 */
package fmo;

/** FMO/RAW 里的一段音频：格式（0 PCM16LE、1 Opus、2 IMA ADPCM）与数据。 */
public final class AudioChunk {
    public final int format;
    public final byte[] data;

    public AudioChunk(int format, byte[] data) {
        this.format = format;
        this.data = data;
    }
}
