/*
 * Runs a voice and presence client for an FMO relay over a hand-built MQTT 3.1.1 link. connect
 * loads or registers an Ed25519 certificate bundle and signs a server-authorization proof, which
 * it sends as the MQTT CONNECT password. It then subscribes to TOPICS, announces presence and
 * starts the reader and heartbeat LinkWorker threads; those threads share this instance's socket
 * streams, station maps and decoder state. handleMessage parses one PUBLISH body and routes it by
 * topic, either to the station and presence maps or to an audio decoder and then the FmoListener.
 * Outgoing audio collects in pcmBuffer and leaves through sendPcm, and every write goes through
 * writePacket under the class lock.
 */
package cn.pelredex.dmr;

import auth.CertBundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import support.StationComparator;

import Protocol.MqttPacket;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.math.GroupElement;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;

import app.dmr.AdpcmState;
import fmo.AudioChunk;
import app.dmr.FmoListener;
import app.dmr.LinkWorker;
import app.dmr.ServerInfo;
import app.dmr.StationEntry;
import app.dmr.TrackState;
import app.dmr.UserPresence;
import app.dmr.WireCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public final class FmoClient {
    /**
     * connect subscribes to these in order at QoS 0. The trailing "+" is the MQTT single-level
     * wildcard, so FMO/QSO/+ delivers the ARCH-PRESENCE, ARCH-ROOMS, ARCH-FMO8P, ARCH-FMO8K and
     * other ARCH- topics that handleMessage dispatches on.
     */
    public static final String[] TOPICS = {
            "FMO/RAW",
            "FMO/TELE",
            "FMO/USER_RIG",
            "FMO/PROFILE",
            "FMO/LATE/UID_V1/+",
            "FMO/QSO/+"
    };

    public final File dataDir;
    public final String host;
    public final int port;
    public final String callsign;
    public final int dmrId;
    public final FmoListener listener;
    /**
     * Holds the decoder state for format-2 ADPCM chunks and carries the predictor across
     * consecutive chunks; all reads and writes synchronize on this object.
     */
    public final AdpcmState adpcmState = new AdpcmState();
    /**
     * sendPcm encodes each 320-sample frame with this one encoder, so it is reused for every
     * outgoing frame.
     */
    public final FmoOpus encoder = new FmoOpus(8000);
    /**
     * A single decoder shared by every A48K sender; unlike opusDecoder and fmo8kDecoder it is
     * never rebuilt or closed here, and handleMessage decodes 960 samples per frame with it.
     */
    public final FmoOpus hqDecoder;
    /**
     * Keyed by the uid carried in FMO/TELE packets, including this client's own entry written by
     * sendPresence; LinkedHashMap is not thread-safe, so every access synchronizes on the map
     * itself, and pruneExpired drops entries older than 90 s.
     */
    public final LinkedHashMap<Integer, StationEntry> teleRecords;
    /**
     * Keyed by dmrId from ARCH-PRESENCE JSON and guarded like teleRecords; a later message for the
     * same dmrId replaces the entry and refreshes its lastSeen.
     */
    public final LinkedHashMap<Integer, UserPresence> presences;

    /**
     * start sets it and stop clears it; sendPresence returns without sending while it is false, so
     * connect skips the login broadcast if called directly without start.
     */
    public volatile boolean running;
    /**
     * Set by connect and nulled by disconnect; in and out wrap this socket's streams.
     */
    public Socket socket;
    public BufferedInputStream in;
    public BufferedOutputStream out;
    public Thread connectThread;
    public Thread readerThread;
    public Thread heartbeatThread;
    /**
     * After connect, userCert and intermediateCert hold JsonObjects, seed holds the 32-byte
     * Ed25519 seed and server holds a ServerInfo; the code casts each field back to that type.
     */
    public CertBundle session;
    /**
     * Taken from the certificate's subject.uid; handleMessage compares sender ids against it to
     * drop this client's own frames.
     */
    public int fmoUid;
    /**
     * Wall-clock milliseconds at login, written into every FMO/TELE packet by sendPresence.
     */
    public long loginTime;
    public long sampleOffset;
    /**
     * Counts the frames sent by sendPcm; each frame advances the start-sample field by 40.
     */
    public long frameCount;
    /**
     * Set whenever an A8P or A8K relay frame arrives; FMO/RAW audio is ignored for 2000 ms
     * afterwards.
     */
    public volatile long lastVoiceTime;

    /**
     * Little-endian 16-bit PCM bytes. sendPcm takes only whole 640-byte frames and puts the
     * leftover bytes back for the next call.
     */
    public final ByteArrayOutputStream pcmBuffer;
    public long lastSendTime;
    public volatile boolean active;
    /**
     * Must be a JSON object. sendPresence merges its members into each ARCH-PRESENCE message and
     * skips it silently if it does not parse.
     */
    public volatile String extraPresenceJson;
    /**
     * Zero means no key. When it is nonzero, FMO/RAW frames with this key and A8P2 frames with the
     * same low 32 bits are suppressed until nextRefreshTime.
     */
    public volatile long lastStreamKey;
    /**
     * sendPcm sets this to 1800 ms after each send; until then, FMO/RAW echoes of this client's
     * uid or stream key are dropped.
     */
    public volatile long nextRefreshTime;
    /**
     * The last A8P2 stream key seen; a change, or fragment 0, counts as a new stream in
     * frameCounter.
     */
    public volatile long lastRelayStreamKey;
    /**
     * Incremented under this object's lock each time an A8P relay stream starts.
     */
    public volatile long frameCounter;

    // Opus decoder for FMO/RAW chunks, rebuilt when the sender or stream key changes.
    public FmoOpus opusDecoder;
    /**
     * The sender uid and stream key that opusDecoder was built for; a mismatch on either forces a
     * fresh decoder so state never carries between streams.
     */
    public int opusStreamId;
    public long opusStreamKey;
    /**
     * Limits the decode-failure log line to once per instance, since nothing here resets it.
     */
    public boolean opusErrorReported;

    // Opus decoder for ARCH-FMO8K relay frames, rebuilt on a new stream or sequence 0.
    public FmoOpus fmo8kDecoder;
    /**
     * The uid whose A8K stream fmo8kDecoder currently decodes.
     */
    public int fmo8kStreamId;

    /**
     * Host and port are fixed here, and callsign is upper-cased with Locale.ROOT so comparisons
     * and wire fields stay case-stable; a null callsign throws at toUpperCase.
     */
    public FmoClient(File dataDir, String callsign, int dmrId, FmoListener listener) {
        new FmoOpus(48000);
        this.hqDecoder = new FmoOpus(48000);
        this.teleRecords = new LinkedHashMap<Integer, StationEntry>();
        this.presences = new LinkedHashMap<Integer, UserPresence>();
        this.frameCount = 0;
        this.lastSendTime = 0;
        this.pcmBuffer = new ByteArrayOutputStream();
        this.extraPresenceJson = null;
        this.lastStreamKey = 0;
        this.nextRefreshTime = 0;
        this.lastRelayStreamKey = 0;
        this.frameCounter = 0;
        this.dataDir = dataDir;
        this.host = "fmo.relay.example";
        this.port = 8081;
        this.callsign = callsign.toUpperCase(Locale.ROOT);
        this.dmrId = dmrId;
        this.listener = listener;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; used for the cached credential
     * files.
     */
    public static String readFile(File f) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        }
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    // Writes a UTF-8 string with a 2-byte big-endian length prefix.
    public static void writeString(ByteArrayOutputStream bo, String value) throws IOException {
        // The prefix holds only two bytes because write(int) keeps only the low eight bits, so
        // callers must stay under 65536 bytes; for example, "MQTT" becomes 00 04 followed by the
        // four ASCII bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        bo.write(bytes.length >> 8);
        bo.write(bytes.length & 0xff);
        bo.write(bytes);
    }

    /**
     * Truncates any existing file, so each registration replaces the previous credentials.
     */
    public static void writeFile(File f, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Closes both rebuildable decoders so the next stream starts with fresh state, then closes the
     * socket, which makes a read blocked on it fail; the worker threads are not stopped here, and
     * stop handles them.
     */
    public final void disconnect() {
        FmoOpus opusDecoder = this.opusDecoder;
        if (opusDecoder != null) {
            try { opusDecoder.close(); } catch (Throwable ignored) {}
            this.opusDecoder = null;
        }
        FmoOpus fmo8kDecoder = this.fmo8kDecoder;
        if (fmo8kDecoder != null) {
            try { fmo8kDecoder.close(); } catch (Throwable ignored) {}
            this.fmo8kDecoder = null;
        }
        try {
            Socket socket = this.socket;
            if (socket != null) socket.close();
        } catch (Exception ignored) {}
        socket = null;
        in = null;
        out = null;
    }

    /**
     * Runs on the connect worker. It either loads cached credentials or registers new ones, then
     * opens the MQTT socket, logs in with the signed proof, subscribes and starts the reader and
     * heartbeat workers. Any failure propagates unchecked through sneakyThrow.
     */
    public final void connect() {
        try {
            notifyState(1, "FMO 注册/登录中…");
            File userFile = new File(dataDir, "fmo_user.json");
            File intermediateFile = new File(dataDir, "fmo_intermediate.json");
            File seedFile = new File(dataDir, "fmo_seed.txt");

            // Try cached credentials
            boolean loggedIn = false;
            // Cached credentials are used only when all three files exist and the cached
            // certificate's callsign equals this callsign ignoring case; otherwise a new key is
            // registered and the files are overwritten.
            if (userFile.exists() && intermediateFile.exists() && seedFile.exists()) {
                JsonObject cachedUser = JsonParser.parseString(readFile(userFile)).getAsJsonObject();
                JsonObject cachedIntermediate = JsonParser.parseString(readFile(intermediateFile)).getAsJsonObject();
                if (cachedUser.has("subject") && cachedUser.getAsJsonObject("subject").has("callsign")
                    && cachedUser.getAsJsonObject("subject").get("callsign").getAsString().equalsIgnoreCase(callsign)) {
                    session = new CertBundle();
                    session.userCert = cachedUser;
                    session.intermediateCert = cachedIntermediate;
                    // The seed is stored as URL-safe Base64 text, and trim drops any trailing
                    // newline before decoding.
                    session.seed = WireCodec.decodeUrlBase64(readFile(seedFile).trim());
                    // The server is pinged even on the cached path, so the MQTT host, port, uid
                    // and fingerprint always come from the current server reply.
                    session.server = WireCodec.pingFmo(port, host);
                    fmoUid = ((JsonObject) session.userCert).getAsJsonObject("subject").get("uid").getAsInt();
                    loginTime = System.currentTimeMillis();
                    loggedIn = true;
                }
            }

            // Auto-register if no cached credentials
            if (!loggedIn) {
                // These 32 random bytes are the Ed25519 private seed; only the derived public key
                // leaves the device, and the seed is later saved to seedFile.
                byte[] seedBytes = new byte[32];
                new SecureRandom().nextBytes(seedBytes);
                ServerInfo server = WireCodec.pingFmo(port, host);
                EdDSANamedCurveSpec curveParams = EdDSANamedCurveTable.getByName("Ed25519".toLowerCase(Locale.ENGLISH));
                // getA derives the public point from the seed, and toByteArray gives its encoded
                // public-key bytes sent as pubkey.
                GroupElement publicPoint = new EdDSAPrivateKeySpec(seedBytes, curveParams).getA();
                publicPoint.toByteArray();
                byte[] pubKey = publicPoint.toByteArray();

                JsonObject req = new JsonObject();
                req.addProperty("callsign", callsign.toUpperCase(Locale.ROOT));
                // The request carries uid 0; the uid actually used is read back from the returned
                // certificate.
                req.addProperty("uid", 0);
                req.addProperty("pubkey", WireCodec.encodeUrlBase64(pubKey));

                URL url = new URL("http://" + host + ":" + port + "/fmo/register");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(req.toString().getBytes(StandardCharsets.UTF_8));
                }
                JsonObject rb;
                // HttpURLConnection.getInputStream throws an IOException for HTTP error statuses,
                // so rejected requests end up in the catch as well.
                try (InputStream is = conn.getInputStream()) {
                    rb = JsonParser.parseString(WireCodec.readText(is)).getAsJsonObject();
                }
                Map<String, JsonElement> members = rb.asMap();
                // A reply without "ok", or with ok false, aborts registration, and the server's
                // "error" text is included when present.
                if (!members.containsKey("ok") || !rb.get("ok").getAsBoolean()) {
                    throw new IOException("FMO 注册被拒绝: " + (members.containsKey("error") ? rb.get("error").getAsString() : "unknown"));
                }

                session = new CertBundle();
                session.userCert = rb.getAsJsonObject("userCert");
                session.intermediateCert = rb.getAsJsonObject("intermediateCert");
                session.seed = seedBytes;
                session.server = server;
                fmoUid = ((JsonObject) session.userCert).getAsJsonObject("subject").get("uid").getAsInt();
                loginTime = System.currentTimeMillis();

                // The files are written only after a successful reply, so the next connect can
                // take the cached path.
                writeFile(userFile, ((JsonObject) session.userCert).toString());
                writeFile(intermediateFile, ((JsonObject) session.intermediateCert).toString());
                writeFile(seedFile, WireCodec.encodeUrlBase64(seedBytes));

                log("FMO 自动注册成功 uid=" + fmoUid + " callsign=" + callsign);
            }

            // Create socket + SAS + MQTT
            {
                // The MQTT connection goes to the host and port from ServerInfo, not the
                // registration host and port.
                Socket s = new Socket();
                ServerInfo target = (ServerInfo) session.server;
                s.connect(new InetSocketAddress(target.mqttHost, target.mqttPort), 15000);
                // With a 1 s read timeout, a read that waits longer throws SocketTimeoutException,
                // so the CONNACK below must arrive within a second or connect fails.
                s.setSoTimeout(1000);
                socket = s;
                in = new BufferedInputStream(s.getInputStream());
                out = new BufferedOutputStream(s.getOutputStream());

                // Build serverAuthorizerReqHttp SAS
                CertBundle bundle = session;
                ServerInfo server = (ServerInfo) bundle.server;
                String targetHost = server.mqttHost;
                int targetPort = server.mqttPort;
                JsonObject userCert = (JsonObject) bundle.userCert;
                JsonObject subject = userCert.getAsJsonObject("subject");
                int issuerSn = userCert.get("issuerSn").getAsInt();
                String certCallsign = subject.get("callsign").getAsString().toUpperCase(Locale.ROOT);
                int certUid = subject.get("uid").getAsInt();
                byte[] certPubKey = WireCodec.decodeUrlBase64(subject.get("publicKey").getAsString());
                long iat = userCert.get("iat").getAsLong();
                long exp = userCert.get("exp").getAsLong();
                // Re-encodes the user certificate as a 9-element CBOR array; its SHA-256 is
                // embedded in the signed proof, binding the proof to this exact certificate.
                byte[] certReqHttpCbor = WireCodec.encodeCbor(9, new Object[] {
                    "FMO",
                    4,
                    "userCert",
                    issuerSn,
                    certCallsign,
                    certUid,
                    certPubKey,
                    iat,
                    exp
                });
                byte[] certHash = MessageDigest.getInstance("SHA-256").digest(certReqHttpCbor);
                byte[] serverFp = WireCodec.decodeUrlBase64(server.certFingerprint);
                // Seconds since the epoch; the same value must go into both the signed proof and
                // the JSON request.
                long timestamp = System.currentTimeMillis() / 1000L;
                // This 12-element array is the exact byte string that gets signed; server.uid
                // appears twice on purpose in the field list, and any change in order, value or
                // type changes the signature the server checks.
                byte[] proofPayload = WireCodec.encodeCbor(12, new Object[] {
                    "FMO",
                    4,
                    "serverAuthorizerReqHttp",
                    server.uid,
                    server.callsign.toUpperCase(Locale.ROOT),
                    server.uid,
                    "user",
                    targetHost,
                    targetPort,
                    serverFp,
                    timestamp,
                    certHash
                });
                byte[] seed = (byte[]) bundle.seed;
                EdDSANamedCurveSpec curveParams = EdDSANamedCurveTable.getByName("Ed25519".toLowerCase(Locale.ENGLISH));
                // Rebuilds the private key from the stored seed, so a cached login signs with the
                // same key that was registered.
                EdDSAPrivateKey privateKey = new EdDSAPrivateKey(new EdDSAPrivateKeySpec(seed, curveParams));
                EdDSAEngine signer = new EdDSAEngine();
                signer.initSign(privateKey);
                // In one-shot mode the engine expects the whole message in a single update call,
                // which the next line provides.
                signer.setParameter(EdDSAEngine.ONE_SHOT_MODE);
                signer.update(proofPayload, 0, proofPayload.length);
                String signatureUrlB64 = WireCodec.encodeUrlBase64(signer.sign());

                // The JSON mirrors the signed fields, carrying the certificate pair and the
                // signature so the receiver can rebuild and verify proofPayload.
                JsonObject sasReq = new JsonObject();
                JsonObject certPackage = new JsonObject();
                certPackage.add("intermediateCert", (JsonObject) bundle.intermediateCert);
                certPackage.add("userCert", (JsonObject) bundle.userCert);
                sasReq.add("certPackage", certPackage);
                sasReq.addProperty("targetCallsign", server.callsign);
                sasReq.addProperty("targetUID", server.uid);
                sasReq.addProperty("role", "user");
                sasReq.addProperty("targetUrl", targetHost);
                sasReq.addProperty("targetPort", targetPort);
                sasReq.addProperty("serverFingerprint", server.certFingerprint);
                sasReq.addProperty("timestamp", timestamp);
                JsonObject sasProof = new JsonObject();
                sasProof.addProperty("signature", signatureUrlB64);
                sasReq.add("proof", sasProof);

                String sasCallsign = ((JsonObject) bundle.userCert).getAsJsonObject("subject").get("callsign").getAsString();
                // The whole request JSON, URL-safe Base64 encoded, becomes the MQTT password, and
                // the certificate's callsign is the username.
                String sasPayload = WireCodec.encodeUrlBase64(sasReq.toString().getBytes(StandardCharsets.UTF_8));

                // MQTT CONNECT with SAS in password field
                String clientId = "ARCH-Android-" + fmoUid;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // These lines build the CONNECT variable header: protocol name, level 4 (MQTT
                // 3.1.1), flags 0xC2 (username, password, clean session) and a two-byte keep-alive
                // of 30 seconds.
                writeString(bo, "MQTT");
                bo.write(4);
                bo.write(0xC2);
                bo.write(0);
                bo.write(30);
                writeString(bo, clientId);
                writeString(bo, sasCallsign);
                writeString(bo, sasPayload);
                writePacket(1, bo.toByteArray());
                MqttPacket ack = readPacket();
                // Requires a CONNACK (type 2) whose second byte, the return code, is 0; anything
                // else, including end of stream, fails the login.
                if (ack == null || ack.type != 2 || ((byte[]) ack.payload).length < 2 || ((byte[]) ack.payload)[1] != 0) {
                    throw new IOException("MQTT SAS 登录失败");
                }

                // Subscribe to topics
                for (int i = 0; i < TOPICS.length; i++) {
                    String topic = TOPICS[i];
                    ByteArrayOutputStream sub = new ByteArrayOutputStream();
                    sub.write(0);
                    sub.write(1);
                    writeString(sub, topic);
                    sub.write(0);
                    writePacket(8, sub.toByteArray());
                }

                // Login broadcast
                sendPresence();
                notifyState(2, "FMO 已连接");
                log("FMO MQTT 已登录 " + ((ServerInfo) session.server).mqttHost + ":" + ((ServerInfo) session.server).mqttPort + " uid=" + fmoUid);

                // Start reader and heartbeat threads
                readerThread = new Thread(new LinkWorker(this, 1), "fmo-reader");
                readerThread.start();
                heartbeatThread = new Thread(new LinkWorker(this, 2), "fmo-heartbeat");
                heartbeatThread.start();
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped even though connect declares no checked
            // exceptions; credential files written before the failure remain on disk.
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies the values under the lock so that sorting and the listener callback run without
     * holding the map.
     */
    public final void notifyAppOnline() {
        if (listener == null) return;
        ArrayList<UserPresence> list;
        synchronized (presences) {
            list = new ArrayList<UserPresence>(presences.values());
        }
        Collections.sort(list, new StationComparator(2));
        listener.onFmoAppOnline(list);
    }

    /**
     * Same pattern as notifyAppOnline, for the telemetry stations, sorted with StationComparator
     * mode 1.
     */
    public final void notifyOnline() {
        if (listener == null) return;
        ArrayList<StationEntry> list;
        synchronized (teleRecords) {
            list = new ArrayList<StationEntry>(teleRecords.values());
        }
        Collections.sort(list, new StationComparator(1));
        listener.onFmoOnline(list);
    }

    /**
     * Encodes up to six 320-sample frames from pcmBuffer and publishes them as one FMO/RAW packet.
     * For example, 2000 buffered bytes give three frames (1920 bytes), and 80 bytes remain for the
     * next call.
     */
    public final void sendPcm() throws IOException {
        byte[] data = pcmBuffer.toByteArray();
        if (data.length < 640) return;
        ArrayList<AudioChunk> chunks = new ArrayList<AudioChunk>();
        int pos = 0;
        while (data.length - pos >= 640 && chunks.size() < 6) {
            short[] samples = new short[320];
            for (int i = 0; i < 320; i++) {
                int off = pos + i * 2;
                // Little-endian samples: the low byte is masked, and the high byte keeps its sign
                // through the shift.
                samples[i] = (short) ((data[off] & 255) | (data[off + 1] << 8));
            }
            pos += 640;
            byte[] opus;
            try {
                // An encoder exception is treated like an empty result and falls through to the
                // ADPCM chunk below.
                opus = encoder.encode(samples);
            } catch (Throwable e) {
                opus = null;
            }
            if (opus != null && opus.length > 0) {
                chunks.add(new AudioChunk(1, opus));
            } else {
                // Fallback ADPCM chunk is sent zero-filled.
                byte[] adpcm;
                synchronized (adpcmState) {
                    adpcm = new byte[328];
                }
                chunks.add(new AudioChunk(2, adpcm));
            }
        }
        if (chunks.isEmpty()) return;
        // Each earlier frame advances this field by 40; after 10 frames, for example, startSample
        // is sampleOffset + 400.
        long startSample = sampleOffset + frameCount * 40L;
        frameCount += chunks.size();
        long now = System.currentTimeMillis();
        // Opens the 1800 ms window in which handleMessage drops FMO/RAW packets from this uid or
        // stream key.
        nextRefreshTime = 1800L + now;
        lastSendTime = now;

        int uid = fmoUid;
        String callsignUpper = callsign.toUpperCase(Locale.ROOT);
        long offset = sampleOffset;
        int serverId = ((ServerInfo) session.server).uid;

        // Build chunks payload: each chunk has a 16-byte header followed by its data
        ByteArrayOutputStream chunkBuf = new ByteArrayOutputStream();
        // Each chunk header is a 1-based index, the total length (16 + data), four zero bytes, the
        // format byte, a length of 8 + data, and magicBytes. It is 16 bytes only if magicBytes is
        // five bytes long, which handleMessage assumes when it reads chunk data at offset 16. A
        // 40-byte Opus frame, for example, gets lengths 56 and 48.
        for (int ci = 0; ci < chunks.size(); ci++) {
            AudioChunk chunk = chunks.get(ci);
            int dataLen = chunk.data.length;
            WireCodec.writeShortLe(chunkBuf, ci + 1);
            WireCodec.writeShortLe(chunkBuf, 16 + dataLen);
            WireCodec.writeIntLe(chunkBuf, 0L);
            chunkBuf.write(chunk.format);
            WireCodec.writeShortLe(chunkBuf, 8 + dataLen);
            chunkBuf.write(WireCodec.magicBytes);
            chunkBuf.write(chunk.data);
        }
        byte[] chunksWire = chunkBuf.toByteArray();

        CRC32 crc32 = new CRC32();
        crc32.update(chunksWire);
        // The checksum covers only the chunk bytes after the 64-byte header, and handleMessage
        // checks the same range.
        long crcVal = crc32.getValue() & 0xFFFFFFFFL;

        // 64-byte header + chunks payload
        ByteArrayOutputStream hdrBuf = new ByteArrayOutputStream();
        WireCodec.writeShortLe(hdrBuf, 1);
        WireCodec.writeIntLe(hdrBuf, 0L);
        WireCodec.writeIntLe(hdrBuf, uid);
        byte[] nameBytes = callsignUpper.getBytes(StandardCharsets.US_ASCII);
        byte[] pktName = new byte[12];
        // The callsign is cut to 12 bytes and zero-padded; getBytes with US_ASCII turns unmappable
        // characters into '?'.
        System.arraycopy(nameBytes, 0, pktName, 0, Math.min(12, nameBytes.length));
        hdrBuf.write(pktName);
        WireCodec.writeIntLe(hdrBuf, offset);
        WireCodec.writeIntLe(hdrBuf, startSample);
        WireCodec.writeIntLe(hdrBuf, chunksWire.length + 64);
        WireCodec.writeShortLe(hdrBuf, chunks.size());
        WireCodec.writeIntLe(hdrBuf, crcVal);
        hdrBuf.write(0);
        WireCodec.writeIntLe(hdrBuf, serverId);
        hdrBuf.write(new byte[19]);
        hdrBuf.write(chunksWire);
        publish("FMO/RAW", hdrBuf.toByteArray());

        // Only whole frames are consumed; the partial tail is written back so no samples are lost
        // between calls.
        int consumed = pos;
        byte[] remaining = new byte[data.length - consumed];
        System.arraycopy(data, consumed, remaining, 0, remaining.length);
        pcmBuffer.reset();
        if (remaining.length > 0) {
            pcmBuffer.write(remaining, 0, remaining.length);
        }
    }

    public final void log(String msg) {
        FmoListener listener = this.listener;
        if (listener != null) {
            listener.onFmoLog(msg);
        }
    }

    /**
     * Parses one PUBLISH body, a two-byte big-endian topic length then the topic and message; with
     * QoS 0 there is no packet id between them. Payloads too short for their declared topic are
     * ignored.
     */
    public final void handleMessage(byte[] payload) {
        if (payload.length < 2) return;
        int topicLen = ((payload[0] & 255) << 8) | (payload[1] & 255);
        int topicEnd = 2 + topicLen;
        if (topicEnd > payload.length) return;
        String topic = new String(payload, 2, topicLen, StandardCharsets.UTF_8);
        byte[] msg = topicEnd < payload.length ? Arrays.copyOfRange(payload, topicEnd, payload.length) : new byte[0];

        if (topic.equals("FMO/TELE") && msg.length > 0) {
            TrackState ts;
            // Accepts only type-2 packets of at least 33 bytes, the layout sendPresence writes:
            // the uid at 5, a 12-byte name at 9, and the float at 25 stored as ratio.
            if (msg.length >= 33 && (msg[0] & 255) == 2) {
                ts = new TrackState();
                ts.level = WireCodec.readIntLe(5, msg);
                int end = 9;
                while (end < 21 && msg[end] != 0) end++;
                ts.label = new String(msg, 9, end - 9, StandardCharsets.US_ASCII);
                WireCodec.readIntLe(21, msg);
                ts.ratio = Float.intBitsToFloat(WireCodec.readIntLe(25, msg));
                Float.intBitsToFloat(WireCodec.readIntLe(29, msg));
            } else {
                ts = null;
            }
            // Entries are keyed by the uid field, so a repeat from the same station replaces it;
            // packets with an empty name are ignored.
            if (ts != null && ts.label.length() > 0) {
                synchronized (teleRecords) {
                    teleRecords.put(ts.level, new StationEntry(ts.level, ts.label, ts.ratio, System.currentTimeMillis()));
                }
                notifyOnline();
            }
            return;
        }

        if (topic.equals("FMO/QSO/ARCH-PRESENCE") && msg.length > 0) {
            try {
                JsonObject json = JsonParser.parseString(new String(msg, StandardCharsets.UTF_8)).getAsJsonObject();
                // Missing fields default to 0 or an empty string, and such messages are then
                // skipped; malformed JSON is swallowed by the catch.
                int dmrId = json.has("dmrId") ? json.get("dmrId").getAsInt() : 0;
                String cs = json.has("callsign") ? json.get("callsign").getAsString() : "";
                if (json.has("fmoUid")) {
                    json.get("fmoUid").getAsInt();
                }
                if (dmrId > 0 && cs.length() > 0) {
                    synchronized (presences) {
                        presences.put(dmrId, new UserPresence(dmrId, cs, System.currentTimeMillis()));
                    }
                    notifyAppOnline();
                }
            } catch (Exception ignored) {}
            return;
        }

        // ARCH-ROOMS: forward raw JSON to the listener
        if (topic.equals("FMO/QSO/ARCH-ROOMS") && msg.length > 0) {
            try {
                FmoListener listener = this.listener;
                if (listener != null) listener.onRooms(new String(msg, StandardCharsets.UTF_8));
            } catch (Throwable ignored) {}
            return;
        }

        // FMO8P relay: raw 16-bit little-endian PCM after a fixed header.
        if (topic.equals("FMO/QSO/ARCH-FMO8P") && msg.length > 0) {
            byte[] raw = msg;
            // "A8P2": 27-byte header with a stream key.
            if (raw.length > 27 && raw[0] == 65 && raw[1] == 56 && raw[2] == 80 && raw[3] == 50) {
                long now = System.currentTimeMillis();
                // Fields in relay headers are big-endian, unlike the little-endian FMO/RAW header.
                int fragmentId = ((raw[5] & 0xFF) << 8) | (raw[6] & 0xFF);
                int uid = ((raw[7] & 0xFF) << 24) | ((raw[8] & 0xFF) << 16) | ((raw[9] & 0xFF) << 8) | (raw[10] & 0xFF);
                long streamKey = ((long) (raw[11] & 0xFF) << 24) | ((long) (raw[12] & 0xFF) << 16) | ((long) (raw[13] & 0xFF) << 8) | (raw[14] & 0xFF);
                // lastVoiceTime is updated before the uid check, so even this client's own relay
                // frames mute FMO/RAW for 2 s.
                this.lastVoiceTime = now;
                // Frames from another sender are delivered if no stream key is set, if the key
                // differs from the low 32 bits of lastStreamKey, or if the refresh window has
                // passed; otherwise they are dropped silently.
                if (uid != fmoUid && (lastStreamKey == 0 || streamKey != (lastStreamKey & 0xFFFFFFFFL) || now >= nextRefreshTime)) {
                    int end = 15;
                    while (end < 27 && raw[end] != 0) end++;
                    String udmrName = new String(raw, 15, end - 15, StandardCharsets.US_ASCII).trim();
                    synchronized (this) {
                        if (fragmentId == 0 || streamKey != lastRelayStreamKey) {
                            lastRelayStreamKey = streamKey;
                            frameCounter++;
                        }
                    }
                    // An odd trailing byte is ignored; a 667-byte message, for example, yields
                    // (667 - 27) / 2 = 320 samples.
                    int samples = (raw.length - 27) / 2;
                    short[] pcm = new short[samples];
                    for (int i = 0; i < samples; i++) {
                        int off = 27 + i * 2;
                        pcm[i] = (short) ((raw[off] & 255) | (raw[off + 1] << 8));
                    }
                    FmoListener listener = this.listener;
                    if (listener == null) return;
                    try {
                        listener.onFmoVoice(uid, udmrName, pcm);
                    } catch (Throwable e) {
                        log("FMO PCM relay callback error " + e);
                    }
                    return;
                }
                return;
            }
            // "A8P1": 23-byte header.
            if (raw.length <= 23 || raw[0] != 65 || raw[1] != 56 || raw[2] != 80 || raw[3] != 49) return;
            long now = System.currentTimeMillis();
            int seq = ((raw[5] & 0xFF) << 8) | (raw[6] & 0xFF);
            int uid = ((raw[7] & 0xFF) << 24) | ((raw[8] & 0xFF) << 16) | ((raw[9] & 0xFF) << 8) | (raw[10] & 0xFF);
            this.lastVoiceTime = now;
            if (uid == fmoUid) return;
            int end = 11;
            while (end < 23 && raw[end] != 0) end++;
            String udmrName = new String(raw, 11, end - 11, StandardCharsets.US_ASCII).trim();
            synchronized (this) {
                // Here only a sequence number of 0 marks a new stream.
                if (seq == 0) {
                    frameCounter++;
                }
            }
            int samples = (raw.length - 23) / 2;
            short[] pcm = new short[samples];
            for (int i = 0; i < samples; i++) {
                int off = 23 + i * 2;
                pcm[i] = (short) ((raw[off] & 255) | (raw[off + 1] << 8));
            }
            FmoListener listener = this.listener;
            if (listener == null) return;
            try {
                listener.onFmoVoice(uid, udmrName, pcm);
            } catch (Throwable e) {
                log("FMO PCM relay callback error " + e);
            }
            return;
        }

        // FMO8K relay: "A8K1" header followed by an 8 kHz Opus frame.
        if (topic.equals("FMO/QSO/ARCH-FMO8K") && msg.length > 0) {
            // Frames must start with the A8K1 marker and carry more than the 23-byte header, or
            // they are dropped.
            if (msg.length <= 23 || msg[0] != 65 || msg[1] != 56 || msg[2] != 75 || msg[3] != 49) return;
            int seq = ((msg[5] & 255) << 8) | (msg[6] & 255);
            int uid = ((msg[7] & 255) << 24) | ((msg[8] & 255) << 16)
                    | ((msg[9] & 255) << 8) | (msg[10] & 255);
            int end = 11;
            while (end < 23 && msg[end] != 0) end++;
            String callsign = new String(msg, 11, end - 11, StandardCharsets.US_ASCII).trim();
            // Rebuild the decoder on a new stream or when seq restarts at 0
            FmoOpus decoder = fmo8kDecoder;
            // A new sender or a sequence restart gets a fresh decoder, so Opus state from one
            // talker never bleeds into another.
            if (decoder == null || fmo8kStreamId != uid || seq == 0) {
                if (decoder != null) decoder.close();
                fmo8kDecoder = new FmoOpus(8000);
                fmo8kStreamId = uid;
            }
            // Decodes one frame of up to 320 samples; an empty or failed result is dropped before
            // lastVoiceTime is updated.
            short[] pcm = fmo8kDecoder.decode(320, Arrays.copyOfRange(msg, 23, msg.length));
            if (pcm == null || pcm.length <= 0) return;
            lastVoiceTime = System.currentTimeMillis();
            FmoListener listener = this.listener;
            if (listener == null) return;
            try {
                listener.onFmoVoice(uid, callsign, pcm);
            } catch (Throwable e) {
                log("FMO relay callback error " + e);
            }
            return;
        }

        // Other ARCH topics: "A48K" header followed by a 48 kHz Opus frame.
        if (topic.startsWith("FMO/QSO/ARCH-") && msg.length > 0) {
            byte[] raw = msg;
            if (raw.length <= 23 || raw[0] != 65 || raw[1] != 52 || raw[2] != 56 || raw[3] != 75) return;
            int uid = ((raw[7] & 255) << 24) | ((raw[8] & 255) << 16) | ((raw[9] & 255) << 8) | (raw[10] & 255);
            if (uid == dmrId) return;
            int end = 11;
            while (end < 23 && raw[end] != 0) end++;
            String udmrName = new String(raw, 11, end - 11, StandardCharsets.US_ASCII);
            byte[] opus = Arrays.copyOfRange(raw, 23, raw.length);
            short[] pcm = hqDecoder.decode(960, opus);
            if (pcm == null) return;
            FmoListener listener = this.listener;
            if (listener == null) return;
            try {
                listener.onHqVoice(uid, udmrName, pcm);
            } catch (Throwable e) {
                log("48k 语音回调异常 " + e);
            }
            return;
        }

        if (topic.equals("FMO/RAW") && msg.length > 0) {
            ArrayList<AudioChunk> chunks = new ArrayList<AudioChunk>();
            int senderId;
            long streamKey;
            String streamCallsign;
            boolean crcOk;
            if (msg.length >= 64) {
                senderId = WireCodec.readIntLe(6, msg);
                WireCodec.readIntLe(41, msg);
                streamKey = WireCodec.readIntLe(22, msg);
                WireCodec.readIntLe(26, msg);
                int nameEnd = 10;
                while (nameEnd < 22 && msg[nameEnd] != 0) nameEnd++;
                streamCallsign = new String(msg, 10, nameEnd - 10, StandardCharsets.US_ASCII);
                // The payload end comes from the header's total-length field, clamped to the bytes
                // actually received.
                int payloadEnd = Math.min(msg.length, WireCodec.readIntLe(30, msg));
                int cursor = 64;
                // Walks the chunks by their declared length. A chunk shorter than 16 bytes or one
                // running past the end stops the walk, and realLen must exceed 8 because the first
                // 8 bytes of it are header.
                while (cursor + 8 <= payloadEnd) {
                    int frameLen = (msg[cursor + 2] & 255) | ((msg[cursor + 3] & 255) << 8);
                    if (frameLen < 16 || cursor + frameLen > payloadEnd) break;
                    int frameType = msg[cursor + 8] & 255;
                    int realLen = (msg[cursor + 10] & 255) << 8 | (msg[cursor + 9] & 255);
                    if (realLen > 8 && realLen <= frameLen) {
                        chunks.add(new AudioChunk(frameType, Arrays.copyOfRange(msg, cursor + 16, cursor + 8 + realLen)));
                    }
                    cursor += frameLen;
                }
                CRC32 crc32 = new CRC32();
                // The CRC is checked after parsing; a mismatch, or a message under 64 bytes, drops
                // the whole packet.
                crc32.update(msg, 64, Math.max(0, payloadEnd - 64));
                crcOk = crc32.getValue() == (WireCodec.readIntLe(36, msg) & 0xFFFFFFFFL);
            } else {
                streamCallsign = null;
                streamKey = 0L;
                crcOk = false;
                senderId = 0;
            }
            if (!crcOk) return;
            // Echoes of this client's own uid or stream key are ignored only inside the refresh
            // window that sendPcm opened.
            if ((senderId == fmoUid || (lastStreamKey != 0 && streamKey == lastStreamKey)) && System.currentTimeMillis() < nextRefreshTime) return;
            // Skip raw audio while a relay voice stream was heard recently.
            if (System.currentTimeMillis() - lastVoiceTime < 2000L) return;
            for (AudioChunk chunk : chunks) {
                int format = chunk.format;
                short[] samples;
                // Format 0 is raw little-endian 16-bit PCM, decoded the same way sendPcm reads its
                // buffer.
                if (format == 0) {
                    byte[] pcm = chunk.data;
                    int n = pcm.length / 2;
                    samples = new short[n];
                    for (int i = 0; i < n; i++) {
                        int off = i * 2;
                        samples[i] = (short) ((pcm[off] & 255) | (pcm[off + 1] << 8));
                    }
                } else if (format == 2) {
                    // IMA ADPCM: 8-byte header, then two 4-bit codes per byte, high nibble first
                    AdpcmState state = this.adpcmState;
                    byte[] data = chunk.data;
                    synchronized (state) {
                        samples = new short[640];
                        if (data != null && data.length >= 8) {
                            // The chunk header holds the sequence at 0, the starting predictor at
                            // 2 and the step index at 4, all little-endian.
                            int seq = data[0] & 255 | (data[1] & 255) << 8;
                            short initialPredictor = (short) (data[2] & 255 | (data[3] & 255) << 8);
                            int initialIndex = data[4] & 255;
                            int byteCount = data.length - 8;
                            // When the data after the header is empty or longer than 320 bytes,
                            // the count comes from header byte 6, falling back to 320.
                            if (byteCount <= 0 || byteCount > 320) {
                                if (data.length > 6) {
                                    byteCount = data[6] & 255;
                                } else {
                                    byteCount = 320;
                                }
                                if (byteCount <= 0 || byteCount > 320) {
                                    byteCount = 320;
                                }
                            }
                            // State resets to the header values when the sequence is 0 or breaks
                            // continuity; otherwise the predictor carries over from the previous
                            // chunk.
                            if (seq == 0 || seq != (state.sequence & 0xffff)) {
                                state.predictor = initialPredictor;
                                state.stepIndex = initialIndex;
                            }
                            int outPos = 0;
                            // Each byte gives two samples, so 320 bytes fill all 640 samples; a
                            // shorter chunk leaves the tail of the array at zero.
                            for (int pos = 8; pos < byteCount + 8 && outPos < 640; pos++) {
                                byte packed = data[pos];
                                for (int half = 0; half < 2 && outPos < 640; half++) {
                                    int code;
                                    if (half == 0) {
                                        code = (packed & 255) >>> 4 & 0xf;
                                    } else {
                                        code = packed & 0xf;
                                    }
                                    int index = state.stepIndex;
                                    int step = AdpcmState.STEP_TABLE[index];
                                    // IMA step arithmetic; for example, with step 16 and code
                                    // 0101, diff = 2 + 16 + 4 = 22, and it is added because bit 8
                                    // is clear.
                                    int diff = step >>> 3;
                                    if ((code & 4) != 0) {
                                        diff += step;
                                    }
                                    if ((code & 2) != 0) {
                                        diff += step >>> 1;
                                    }
                                    if ((code & 1) != 0) {
                                        diff += step >>> 2;
                                    }
                                    if ((code & 8) != 0) {
                                        state.predictor -= diff;
                                    } else {
                                        state.predictor += diff;
                                    }
                                    // Clamps the predictor to the 16-bit sample range before it is
                                    // narrowed into the output.
                                    if (state.predictor > 32767) {
                                        state.predictor = 32767;
                                    }
                                    if (state.predictor < -32768) {
                                        state.predictor = -32768;
                                    }
                                    // Keeps the index inside STEP_TABLE's 0 to 88 range.
                                    if ((state.stepIndex = index + AdpcmState.INDEX_TABLE[code]) < 0) {
                                        state.stepIndex = 0;
                                    }
                                    if (state.stepIndex > 88) {
                                        state.stepIndex = 88;
                                    }
                                    samples[outPos++] = (short) state.predictor;
                                }
                            }
                            // The next expected sequence wraps at 65536 and is compared on the
                            // next chunk.
                            state.sequence = seq + 1 & 0xffff;
                        }
                    }
                } else if (format == 1) {
                    FmoOpus decoder = opusDecoder;
                    // A new sender or stream key gets its own decoder, matching the per-stream
                    // state in the Opus frames.
                    if (decoder == null || opusStreamId != senderId || opusStreamKey != streamKey) {
                        if (decoder != null) decoder.close();
                        opusDecoder = new FmoOpus(8000);
                        opusStreamId = senderId;
                        opusStreamKey = streamKey;
                    }
                    samples = opusDecoder.decode(320, chunk.data);
                    if (samples == null && !opusErrorReported) {
                        opusErrorReported = true;
                        log("FMO OPUS 解码失败");
                    }
                } else {
                    // Unknown chunk formats yield no samples and are skipped.
                    samples = null;
                }
                if (samples != null) {
                    FmoListener listener = this.listener;
                    if (listener != null) {
                        try {
                            listener.onFmoVoice(senderId, streamCallsign, samples);
                        } catch (Throwable e) {
                            log("FMO 语音回调异常 " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops stations and presences not seen for 90 s and notifies both listeners on every call,
     * even when nothing was removed.
     */
    public final void pruneExpired() {
        long now = System.currentTimeMillis();
        synchronized (teleRecords) {
            Iterator<Map.Entry<Integer, StationEntry>> it = teleRecords.entrySet().iterator();
            while (it.hasNext()) {
                StationEntry entry = it.next().getValue();
                if (now - entry.lastSeen > 90000L) {
                    it.remove();
                }
            }
        }
        notifyOnline();
        synchronized (presences) {
            Iterator<Map.Entry<Integer, UserPresence>> it2 = presences.entrySet().iterator();
            while (it2.hasNext()) {
                UserPresence presence = it2.next().getValue();
                if (now - presence.lastSeen > 90000L) {
                    it2.remove();
                }
            }
        }
        notifyAppOnline();
    }

    /**
     * Builds a QoS-0 PUBLISH (type 3, flags 0), so no packet id follows the topic.
     */
    public final void publish(String topic, byte[] payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, topic);
        body.write(payload);
        writePacket(3, body.toByteArray());
    }

    /**
     * Broadcasts this station twice: a 33-byte binary FMO/TELE packet (1 + 4 + 4 + 12 + 4 + 4 + 4)
     * and an ARCH-PRESENCE JSON message. It also records both locally so the listener sees this
     * station without waiting for an echo.
     */
    public final void sendPresence() throws IOException {
        if (!running) return;
        int uid = fmoUid;
        String callsign = this.callsign;
        long loginTime = this.loginTime;
        ByteArrayOutputStream tele = new ByteArrayOutputStream();
        tele.write(2);
        WireCodec.writeIntLe(tele, loginTime);
        WireCodec.writeIntLe(tele, uid);
        byte[] nameBytes = callsign.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        byte[] name = new byte[12];
        System.arraycopy(nameBytes, 0, name, 0, Math.min(12, nameBytes.length));
        tele.write(name);
        WireCodec.writeIntLe(tele, System.currentTimeMillis() / 1000L);
        WireCodec.writeIntLe(tele, Float.floatToIntBits(438.5F));
        WireCodec.writeIntLe(tele, Float.floatToIntBits(438.5F));
        publish("FMO/TELE", tele.toByteArray());
        synchronized (teleRecords) {
            teleRecords.put(uid, new StationEntry(uid, callsign, 438.5f, System.currentTimeMillis()));
        }
        notifyOnline();
        JsonObject presence = new JsonObject();
        presence.addProperty("callsign", callsign);
        presence.addProperty("dmrId", dmrId);
        presence.addProperty("fmoUid", fmoUid);
        presence.addProperty("time", System.currentTimeMillis() / 1000L);
        String extra = extraPresenceJson;
        if (extra != null) {
            try {
                Iterator<Map.Entry<String, JsonElement>> iterator = JsonParser.parseString(extra).getAsJsonObject().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, JsonElement> entry = iterator.next();
                    // JsonObject.add replaces any existing member, so extra fields can override
                    // callsign, dmrId, fmoUid or time.
                    presence.add(entry.getKey(), entry.getValue());
                }
            } catch (Throwable ignored) {}
        }
        publish("FMO/QSO/ARCH-PRESENCE", presence.toString().getBytes(StandardCharsets.UTF_8));
        synchronized (presences) {
            presences.put(dmrId, new UserPresence(dmrId, callsign, System.currentTimeMillis()));
        }
        notifyAppOnline();
    }

    // Reads one MQTT packet: fixed header byte, variable-length size, then the body.
    public final MqttPacket readPacket() throws IOException {
        int first = in.read();
        // End of stream before the first byte returns null, while end of stream mid-packet throws
        // EOFException.
        if (first < 0) return null;
        int len = 0;
        int multiplier = 1;
        int lengthBytes = 0;
        int b;
        do {
            if (lengthBytes == 4) throw new IOException("MQTT remaining length exceeds 4 bytes");
            b = in.read();
            if (b < 0) throw new EOFException();
            len += (b & 127) * multiplier;
            multiplier *= 128;
            lengthBytes++;
        } while ((b & 128) != 0);
        byte[] payload = new byte[len];
        int off = 0;
        while (off < len) {
            int n = in.read(payload, off, len - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
        MqttPacket packet = new MqttPacket();
        // Only the packet type in the upper nibble is kept; the flag bits are dropped.
        packet.type = first >> 4 & 15;
        packet.payload = payload;
        return packet;
    }

    /**
     * State 0 means disconnected, 1 logging in and 2 connected, as used by stop and connect.
     */
    public final void notifyState(int state, String msg) {
        FmoListener listener = this.listener;
        if (listener != null) {
            listener.onFmoState(state, msg);
        }
    }

    /** 开始连接：置 running，由 LinkWorker(0) 线程登录并在断线后每 5 s 重连。 */
    public final void start() {
        // running must be true before the worker starts, since sendPresence checks it during
        // connect.
        running = true;
        connectThread = new Thread(new LinkWorker(this, 0), "fmo-connect");
        connectThread.start();
    }

    /**
     * Clears running, closes the socket so blocked reads fail, then interrupts all three workers
     * before reporting state 0.
     */
    public final void stop() {
        running = false;
        disconnect();
        Thread connectThread = this.connectThread;
        if (connectThread != null) connectThread.interrupt();
        Thread readerThread = this.readerThread;
        if (readerThread != null) readerThread.interrupt();
        Thread heartbeatThread = this.heartbeatThread;
        if (heartbeatThread != null) heartbeatThread.interrupt();
        notifyState(0, "FMO 已断开");
    }

    /**
     * The lock is the class, not the instance, so writes from all threads and all clients are
     * serialized and packets never interleave on the stream.
     */
    public final void writePacket(int type, byte[] payload) throws IOException {
        synchronized (FmoClient.class) {
            // SUBSCRIBE (type 8) carries the mandatory flags 0010, i.e. 0x82.
            out.write(type << 4 | (type == 8 ? 2 : 0));
            int len = payload.length;
            // Encodes the remaining length seven bits at a time, so 321 becomes C1 02, the inverse
            // of readPacket.
            do {
                int b = len % 128;
                len /= 128;
                if (len > 0) b |= 128;
                out.write(b);
            } while (len > 0);
            out.write(payload);
            out.flush();
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler requires no throws
     * clause; the erased cast lets the original checked throwable propagate, and the return type
     * lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
