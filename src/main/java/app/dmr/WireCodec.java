/*
 * Static byte-level helpers: little-endian integer writes and reads, unpadded URL-safe Base64 both
 * ways, and a small CBOR encoder for one array of text, byte-string and integer items. pingFmo
 * fetches /fmo/ping over HTTP, reads the body via readText and maps the JSON reply to a
 * ServerInfo. Nothing is shared between calls.
 */
package app.dmr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * FMO 报文基础编解码.
 *
 * <p>提供 URL 安全 Base64、小端序与 CBOR 轻量编码, 以及注册服务 ping 的响应解析.
 */
public abstract class WireCodec {
  public static final byte[] magicBytes = {61, 20, 0, -32, 61};
  public static final char[] urlAlphabet =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  /**
   * Writes the low 16 bits, low byte first; higher bits are dropped, so 0x1234 gives 34 12.
   */
  public static void writeShortLe(ByteArrayOutputStream out, int v) throws IOException {
    out.write(v & 255);
    out.write(v >>> 8 & 255);
  }

  /**
   * Same order for the low 32 bits of v, so 0x12345678 becomes 78 56 34 12.
   */
  public static void writeIntLe(ByteArrayOutputStream out, long v) throws IOException {
    out.write((int) (v & 255));
    out.write((int) (v >>> 8 & 255));
    out.write((int) (v >>> 16 & 255));
    out.write((int) (v >>> 24 & 255));
  }

  /**
   * Inverse of writeIntLe: needs four bytes from pos, and a last byte of 0x80 or more gives a
   * negative int.
   */
  public static int readIntLe(int pos, byte[] data) {
    return (data[pos] & 255)
        | ((data[pos + 1] & 255) << 8)
        | ((data[pos + 2] & 255) << 16)
        | ((data[pos + 3] & 255) << 24);
  }

  /**
   * Unpadded URL-safe Base64: each group of three bytes gives four characters, and a trailing one
   * or two bytes give two or three, e.g. {0xFF} becomes "_w" (indexes 63 and 48).
   */
  public static String encodeUrlBase64(byte[] input) {
    StringBuilder sb = new StringBuilder();
    for (int pos = 0; pos < input.length; pos += 3) {
      int b2;
      int b1;
      int b0 = input[pos] & 255;
      int pos1 = pos + 1;
      if (pos1 < input.length) {
        b1 = input[pos1] & 255;
      } else {
        b1 = 0;
      }
      int pos2 = pos + 2;
      if (pos2 < input.length) {
        b2 = input[pos2] & 255;
      } else {
        b2 = 0;
      }
      sb.append(urlAlphabet[b0 >> 2]);
      sb.append(urlAlphabet[((b0 & 3) << 4) | (b1 >> 4)]);
      if (pos1 < input.length) {
        sb.append(urlAlphabet[((b1 & 15) << 2) | (b2 >> 6)]);
      }
      if (pos2 < input.length) {
        sb.append(urlAlphabet[b2 & 63]);
      }
    }
    return sb.toString();
  }

  /**
   * Characters outside the alphabet, such as '=' padding, are skipped, and leftover bits short of
   * a byte are dropped, so "_w" decodes back to {0xFF}.
   */
  public static byte[] decodeUrlBase64(String input) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int buf = 0;
    int bits = 0;
    for (char c : input.toCharArray()) {
      int v;
      if (c >= 'A' && c <= 'Z') {
        v = c - 'A';
      } else if (c >= 'a' && c <= 'z') {
        v = (c - 'a') + 26;
      } else if (c >= '0' && c <= '9') {
        v = (c - '0') + 52;
      } else if (c == '-') {
        v = 62;
      } else if (c != '_') {
        continue;
      } else {
        v = 63;
      }
      buf = (buf << 6) | v;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        out.write((buf >> bits) & 255);
      }
    }
    return out.toByteArray();
  }

  /**
   * The array head uses total as its count, not args.length, so callers must pass the real item
   * count; e.g. (2, "hi", 5) gives 82 62 68 69 05. Integer and Long use major type 0, and any
   * other type throws.
   */
  public static byte[] encodeCbor(int total, Object... args) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeCborHead(out, 4, total);
    for (Object arg : args) {
      if (arg instanceof String) {
        byte[] utf8 = ((String) arg).getBytes(StandardCharsets.UTF_8);
        writeCborHead(out, 3, utf8.length);
        out.write(utf8);
      } else if (arg instanceof byte[]) {
        byte[] bytes = (byte[]) arg;
        writeCborHead(out, 2, bytes.length);
        out.write(bytes);
      } else {
        long value;
        if (arg instanceof Integer) {
          value = ((Integer) arg).intValue();
        } else if (arg instanceof Long) {
          value = (Long) arg;
        } else {
          throw new IllegalArgumentException("cbor type");
        }
        writeCborHead(out, 0, value);
      }
    }
    return out.toByteArray();
  }

  /**
   * The head byte is major in the top three bits plus either n itself below 24, or 24, 25 or 26
   * followed by one, two or four big-endian bytes; e.g. major 3 with n = 300 gives 79 01 2C.
   * Larger values keep only their low 32 bits.
   */
  public static void writeCborHead(ByteArrayOutputStream out, int major, long n) {
    int base = major << 5;
    if (n < 24) {
      out.write(base | ((int) n));
      return;
    }
    if (n <= 255) {
      out.write(base | 24);
      out.write((int) n);
      return;
    }
    if (n <= 65535) {
      out.write(base | 25);
      out.write((int) (n >> 8));
      out.write((int) n);
      return;
    }
    out.write(base | 26);
    out.write((int) (n >> 24));
    out.write((int) (n >> 16));
    out.write((int) (n >> 8));
    out.write((int) n);
  }

  /**
   * Network failures and error statuses of 400 or above (thrown by getInputStream) come out as
   * IOException; uid, callsign and certFingerprint have no fallback, unlike the MQTT fields.
   */
  public static ServerInfo pingFmo(int port, String host) throws IOException {
    String base = "http://" + host + ":" + port;
    URL url = new URL(base + "/fmo/ping");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(15000);
    conn.setRequestProperty("Accept", "application/json");
    try (InputStream in = conn.getInputStream()) {
      JsonObject json = JsonParser.parseString(readText(in)).getAsJsonObject();
      Map<String, JsonElement> fields = json.asMap();
      // Throws unless "ok" is present and true and "server" is present.
      if (!fields.containsKey("ok")
          || !json.get("ok").getAsBoolean()
          || !fields.containsKey("server")) throw new IOException("FMO 注册服务无响应");
      JsonObject server = json.getAsJsonObject("server");
      ServerInfo info = new ServerInfo();
      info.uid = server.get("uid").getAsInt();
      info.callsign = server.get("callsign").getAsString();
      info.certFingerprint = server.get("certFingerprint").getAsString();
      Map<String, JsonElement> serverFields = server.asMap();
      // 响应未提供时回落到传入的 host 与默认端口 1883
      info.mqttHost =
          serverFields.containsKey("mqttHost") ? server.get("mqttHost").getAsString() : host;
      info.mqttPort =
          serverFields.containsKey("mqttPort") ? server.get("mqttPort").getAsInt() : 1883;
      return info;
    }
  }

  /**
   * All bytes are collected before decoding, so a UTF-8 character split across two 4096-byte reads
   * still decodes whole; the loop ends when read returns 0 or -1.
   */
  public static String readText(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (true) {
      int n = in.read(buf);
      if (n > 0) {
        out.write(buf, 0, n);
      } else {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
    }
  }
}
