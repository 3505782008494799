/*
 * Assembles a DMR voice header or terminator burst in one static call. The 12-byte LC is filled
 * with the two IDs and masked RS(12,9) parity, spread over 196 bits by bptcEncode, and written
 * into the burst around the sync and slot type. The GF tables are filled once in the static block
 * and only read afterwards, so the methods share no other state.
 */
package app.dmr;

/**
 * Builds the 33-byte DMR data bursts that open and close a voice call: the full LC (group voice,
 * FLCO 0) with its RS(12,9) parity, coded with BPTC(196,96), the slot type (colour code + data
 * type, Golay(20,8)) and the BS-sourced data sync in the middle 48 bits.
 */
public final class DmrPacketBuilder {

    private static final byte[] DATA_SYNC = {(byte) 0xDF, (byte) 0xF5, (byte) 0x7D, (byte) 0x75, (byte) 0xDF, (byte) 0x5D};

    // Golay(20,8) parity rows: parity bit i is the XOR of the data bits selected by mask i (MSB first).
    private static final int[] GOLAY_ROWS = {0x4F, 0x68, 0xB4, 0xDA, 0xED, 0xB9, 0x13, 0xC6, 0xE3, 0x3E, 0x9F, 0x75};

    /**
     * GF_EXP holds 512 entries so gfMul can index it with a sum of two logs (at most 254 + 254 =
     * 508) without reducing mod 255.
     */
    private static final int[] GF_EXP = new int[512];
    private static final int[] GF_LOG = new int[256];

    static {
        // GF(256) with the primitive polynomial x^8 + x^4 + x^3 + x^2 + 1 (0x11D).
        int x = 1;
        // x is multiplied by x at each step; when bit 8 carries out, XOR with 0x11D brings it back
        // below 256. For example, 0x80 shifts to 0x100, and XOR 0x11D gives 0x1D.
        for (int i = 0; i < 255; i++) {
            GF_EXP[i] = x;
            GF_LOG[x] = i;
            x <<= 1;
            if ((x & 0x100) != 0) x ^= 0x11D;
        }
        for (int i = 255; i < 512; i++) GF_EXP[i] = GF_EXP[i - 255];
    }

    private DmrPacketBuilder() {
    }

    /**
     * terminator false gives a Voice LC Header (data type 1, RS mask 0x96), true a Terminator with LC
     * (data type 2, RS mask 0x99).
     */
    public static byte[] buildLinkControlBurst(boolean terminator, int srcId, int dstId, int colorCode) {
        // Bytes 0 to 2 stay zero, giving FLCO 0, FID 0 and service options 0; only the low 24 bits
        // of each ID are kept.
        byte[] lc = new byte[12];
        // FLCO 0 (group voice channel user), FID 0, service options 0
        lc[3] = (byte) (dstId >> 16);
        lc[4] = (byte) (dstId >> 8);
        lc[5] = (byte) dstId;
        lc[6] = (byte) (srcId >> 16);
        lc[7] = (byte) (srcId >> 8);
        lc[8] = (byte) srcId;
        // Parity covers bytes 0 to 8 and is computed before bytes 9 to 11 are filled.
        int[] parity = rs129(lc);
        int mask = terminator ? 0x99 : 0x96;
        // The register returns the highest degree at index 2, so it is written in reverse, each
        // byte XORed with the mask that marks header or terminator.
        lc[9] = (byte) (parity[2] ^ mask);
        lc[10] = (byte) (parity[1] ^ mask);
        lc[11] = (byte) (parity[0] ^ mask);

        // The first 98 coded bits fill burst bits 0-97 and the last 98 fill 166-263, which leaves
        // 98-165 for 10 slot-type bits, 48 sync bits and 10 more slot-type bits (264 = 33 × 8).
        boolean[] coded = bptcEncode(lc);
        byte[] burst = new byte[33];
        for (int i = 0; i < 98; i++) setBit(burst, i, coded[i]);
        for (int i = 0; i < 98; i++) setBit(burst, 166 + i, coded[98 + i]);
        // The sync starts at bit 108, in the middle of byte 13; shift it in bit by bit.
        for (int i = 0; i < 48; i++) {
            setBit(burst, 108 + i, ((DATA_SYNC[i >> 3] >> (7 - (i & 7))) & 1) != 0);
        }
        // Example: colour code 1 in a header gives 0x11; colorCode is masked to 4 bits, so 17 also
        // gives 0x11.
        int slotType = ((colorCode & 0x0F) << 4) | (terminator ? 2 : 1);
        int code = golay2087(slotType);
        // The 20-bit codeword is split: its top 10 bits go before the sync and its bottom 10
        // after.
        for (int i = 0; i < 10; i++) setBit(burst, 98 + i, ((code >> (19 - i)) & 1) != 0);
        for (int i = 0; i < 10; i++) setBit(burst, 156 + i, ((code >> (9 - i)) & 1) != 0);
        return burst;
    }

    /**
     * Multiplies through the log tables; zero has no log, so it is handled first.
     */
    static int gfMul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return GF_EXP[GF_LOG[a] + GF_LOG[b]];
    }

    /** RS(12,9) parity over the first 9 bytes, generator x^3 + 14x^2 + 56x + 64; returns the register. */
    static int[] rs129(byte[] msg) {
        // p[2] is the highest-degree cell: each message byte is XORed with it as feedback and
        // spread through the generator coefficients 14, 56 and 64.
        int[] p = new int[3];
        for (int i = 0; i < 9; i++) {
            int d = (msg[i] & 0xFF) ^ p[2];
            p[2] = p[1] ^ gfMul(14, d);
            p[1] = p[0] ^ gfMul(56, d);
            p[0] = gfMul(64, d);
        }
        return p;
    }

    /** 8 data bits followed by 12 parity bits. */
    static int golay2087(int data) {
        // Data occupies bits 19-12; parity bit i lands at bit 11-i as the parity of data &
        // GOLAY_ROWS[i].
        int code = (data & 0xFF) << 12;
        for (int i = 0; i < 12; i++) {
            if ((Integer.bitCount(data & GOLAY_ROWS[i]) & 1) != 0) code |= 1 << (11 - i);
        }
        return code;
    }

    /** BPTC(196,96): 13 x 15 matrix after a reserved first bit, Hamming(15,11) rows, Hamming(13,9) columns, interleave 181. */
    static boolean[] bptcEncode(byte[] lc) {
        boolean[] m = new boolean[196];
        int pos = 0;
        // m[0] is the reserved bit and m[1..3] stay false; LC bits go to m[4..11], then 11 per row
        // for rows 1-8: 8 + 88 = 96 bits.
        for (int a = 4; a <= 11; a++) m[a] = bit(lc, pos++);
        for (int r = 1; r <= 8; r++) {
            for (int a = 1; a <= 11; a++) m[r * 15 + a] = bit(lc, pos++);
        }
        boolean[] d = new boolean[15];
        // Row r spans m[r*15+1 .. r*15+15]; positions 11-14 get Hamming(15,11) parity. Rows 9-12
        // are filled by the column pass below.
        for (int r = 0; r < 9; r++) {
            System.arraycopy(m, r * 15 + 1, d, 0, 15);
            d[11] = d[0] ^ d[1] ^ d[2] ^ d[3] ^ d[5] ^ d[7] ^ d[8];
            d[12] = d[1] ^ d[2] ^ d[3] ^ d[4] ^ d[6] ^ d[8] ^ d[9];
            d[13] = d[2] ^ d[3] ^ d[4] ^ d[5] ^ d[7] ^ d[9] ^ d[10];
            d[14] = d[0] ^ d[1] ^ d[2] ^ d[4] ^ d[6] ^ d[7] ^ d[10];
            System.arraycopy(d, 0, m, r * 15 + 1, 15);
        }
        boolean[] c = new boolean[13];
        // Each column takes one bit from each of the 13 rows; rows 9-12 are overwritten with
        // Hamming(13,9) parity, so the row parity columns are covered as well.
        for (int col = 0; col < 15; col++) {
            for (int a = 0; a < 13; a++) c[a] = m[col + 1 + a * 15];
            c[9] = c[0] ^ c[1] ^ c[3] ^ c[5] ^ c[6];
            c[10] = c[0] ^ c[1] ^ c[2] ^ c[4] ^ c[6] ^ c[7];
            c[11] = c[0] ^ c[1] ^ c[2] ^ c[3] ^ c[5] ^ c[7] ^ c[8];
            c[12] = c[0] ^ c[2] ^ c[4] ^ c[5] ^ c[8];
            for (int a = 0; a < 13; a++) m[col + 1 + a * 15] = c[a];
        }
        boolean[] out = new boolean[196];
        // 181 and 196 share no factor, so a → a·181 mod 196 is a permutation and every output bit
        // is written exactly once; for example, bit 1 goes to 181.
        for (int a = 0; a < 196; a++) out[(a * 181) % 196] = m[a];
        return out;
    }

    /**
     * MSB-first bit i of b, the same order setBit uses.
     */
    private static boolean bit(byte[] b, int i) {
        return ((b[i >> 3] >> (7 - (i & 7))) & 1) != 0;
    }

    private static void setBit(byte[] b, int i, boolean v) {
        if (v) b[i >> 3] |= (byte) (0x80 >> (i & 7));
        else b[i >> 3] &= (byte) ~(0x80 >> (i & 7));
    }
}
