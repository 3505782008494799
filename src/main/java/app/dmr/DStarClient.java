/*
 * Runs a D-Star link to a reflector over one UDP socket. connect resolves the host, opens the
 * socket, starts three DStarTask workers (modes 0 to 2), sends a link packet and waits for the
 * first reply; stop and disconnect tear the link down and report a state through the listener.
 * Outgoing voice frames are built on a single-thread executor, so they leave in the order they
 * were queued, and every socket send holds sendLock. The volatile fields hold state shared with
 * the workers, and queueLock guards both queues. When a VoiceDecoder is attached, the readiness
 * checks follow its HBP client instead of this socket.
 */
package app.dmr;

import android.content.Context;

import cn.pelredex.dmr.MainActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;

public final class DStarClient {

   public final Object sendLock = new Object();
   public final Context context;
   public volatile boolean reconnect;
   public volatile RadioCallbacks listener;
   public volatile VoiceDecoder voiceDecoder;
   public final Object queueLock = new Object();
   public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
   public final ArrayDeque pendingQueue = new ArrayDeque();
   public final ArrayDeque audioQueue = new ArrayDeque();
   public final cn.pelredex.dmr.Vocoder vocoder = new cn.pelredex.dmr.Vocoder();
   public volatile boolean connected;
   /**
    * 0 means no reflector reply has been seen since connect; connect waits for it to become
    * nonzero, and isActive needs it to be under 12 s old.
    */
   public volatile long lastSeenTime = 0L;
   public volatile DatagramSocket socket;
   public volatile int remotePort = 30051;
   public volatile String rpt1Call = "";
   public volatile String infoText = "";
   public volatile String module = "A";
   /**
    * Tag chosen per connection in the range 1..65534 and written big-endian into bytes 43-44 of
    * each voice frame.
    */
   public volatile int streamId;
   /**
    * Voice frame counter, reset to 0 by connect and advanced by sendVoice for each non-final
    * frame.
    */
   public volatile int sequence;
   public volatile String urCall = "";
   public volatile String myCall = "";
   public volatile InetAddress address;
   public volatile int activeStreamId = -1;
   public Thread rxThread;
   public Thread pingThread;
   public Thread playThread;

   public DStarClient(Context context) {
      // Keeps the application context rather than the one passed in, so the client does not keep a
      // shorter-lived context alive; a null context stays null.
      this.context = context == null ? null : context.getApplicationContext();
   }

   /**
    * Starts a fresh set of workers that share this client. It does not stop earlier ones, so
    * connect interrupts the old set before calling this.
    */
   public final void startThreads() {
      this.rxThread = new Thread(new DStarTask(this, 0), "dstar-rx");
      this.pingThread = new Thread(new DStarTask(this, 1), "dstar-ping");
      this.playThread = new Thread(new DStarTask(this, 2), "dstar-play");
      this.rxThread.start();
      this.pingThread.start();
      this.playThread.start();
   }

   public final void disconnect() {
      // Only the first call after a connection reports state 3; later calls return at once.
      if (!this.connected) {
         return;
      }

      this.connected = false;
      this.reconnect = false;
      // The field is cleared before closing, so any code that reads it afterwards sees null rather
      // than a closed socket.
      DatagramSocket s = this.socket;
      this.socket = null;
      if (s != null) {
         try { s.close(); } catch (Throwable ignored) {}
      }
      synchronized (this.queueLock) {
         this.pendingQueue.clear();
         this.audioQueue.clear();
         // notifyAll wakes any thread waiting on queueLock so it sees the emptied queues.
         this.queueLock.notifyAll();
      }
      this.activeStreamId = -1;
      this.notifyState(3);
   }

   public final void stop() {
      VoiceDecoder old = this.voiceDecoder;
      this.voiceDecoder = null;
      if (old != null) {
         try { old.stop(); } catch (Throwable ignored) {}
      }
      this.connected = false;
      this.lastSeenTime = 0L;
      // Reads and clears the reconnect flag. An end-of-stream voice frame goes out before the
      // unlink only when the flag was set.
      boolean shouldReconnect = this.reconnect;
      this.reconnect = false;
      // Socket, address and port are copied before the socket field is cleared, so the queued
      // tasks still get the old values.
      DatagramSocket socketCopy = this.socket;
      InetAddress addrCopy = this.address;
      int portCopy = this.remotePort;
      this.socket = null;

      if (shouldReconnect) {
         try {
            byte[] endVoice = new byte[]{
               (byte)0xDC, (byte)0x8E, (byte)0x0A, (byte)0x40,
               (byte)0xAD, (byte)0xED, (byte)0xAD, (byte)0x39, (byte)0x6E
            };
            String urCall = this.urCall;
            String myCall = this.myCall;
            String rpt1Call = this.rpt1Call;
            int streamId = this.streamId;
            int seq = this.sequence;
            if (socketCopy != null && addrCopy != null && urCall != null && !urCall.isEmpty()) {
               DStarSendTask endTask = new DStarSendTask(
                  this, myCall, urCall, rpt1Call, streamId, seq, true, endVoice, socketCopy, addrCopy, portCopy
               );
               // Submitted to the single-thread executor ahead of the unlink task below, so the
               // end frame is sent first.
               this.executor.execute(endTask);
            }
         } catch (Throwable ignored) {
         }
      }

      // The 11-byte unlink packet holds the repeater callsign in bytes 0-7, the module at 8, a
      // space and a zero. With no address nothing can be sent, so the socket is closed directly
      // instead.
      if (socketCopy != null && addrCopy != null) {
         byte[] unlinkPacket = new byte[11];
         writeCallsign(unlinkPacket, 0, this.rpt1Call);
         unlinkPacket[8] = (byte)this.module.charAt(0);
         unlinkPacket[9] = 32;
         unlinkPacket[10] = 0;
         this.executor.execute(new transport.SocketTask(this, socketCopy, unlinkPacket, addrCopy, portCopy, 2));
      } else {
         if (socketCopy != null) {
            try { socketCopy.close(); } catch (Throwable ignored) {}
         }
      }

      synchronized (this.queueLock) {
         this.pendingQueue.clear();
         this.audioQueue.clear();
         this.queueLock.notifyAll();
      }
      this.activeStreamId = -1;
      try { this.vocoder.reset(); } catch (Throwable ignored) {}
      // Reports state 2, which differs from the failure state 3 that disconnect reports.
      this.notifyState(2);
   }

   /**
    * 连接 DCS 反射器的模块：解析主机、开新 socket、填好各字段、起三个线程并立刻发链接包，
    * 再等反射器应答最多 3 s。有应答报状态 1；无应答或出错报状态 3（可触发自动重连）。
    * 会阻塞（DNS 与等待），须在后台线程调用。
    */
   public final void connect(String host, int port, String callsign, String reflector, String module) {
      DatagramSocket s = null;
      try {
         this.notifyState(0);
         InetAddress addr = InetAddress.getByName(host);
         s = new DatagramSocket();
         s.setSoTimeout(1000);
         this.address = addr;
         this.remotePort = port;
         this.rpt1Call = callsign;
         this.module = module;
         this.infoText = reflector;
         this.myCall = formatCallsign(reflector, module);
         this.urCall = formatCallsign(callsign, module);
         // nextInt(0xFFFE) returns 0..65533, so the id falls in 1..65534 and is never 0.
         this.streamId = 1 + new java.util.Random().nextInt(0xFFFE);
         this.sequence = 0;
         this.lastSeenTime = 0L;
         // Interrupts the previous worker threads before replacing them, skipping the calling
         // thread so it does not interrupt itself.
         for (Thread t : new Thread[]{this.rxThread, this.pingThread, this.playThread}) {
            if (t != null && t != Thread.currentThread()) t.interrupt();
         }
         // The socket and the connected flag are set before the threads start, so the new workers
         // see the new link.
         this.socket = s;
         this.connected = true;
         this.startThreads();
         this.sendInfoPacket(s);
      } catch (Throwable e) {
         if (s != null) s.close();
         this.socket = null;
         this.connected = false;
         this.notifyStatus("D-Star 连接失败: " + e);
         this.notifyState(3);
         return;
      }
      long deadline = System.currentTimeMillis() + 3000L;
      // Polls every 50 ms for up to 3 s. The loop also ends if a disconnect or another connect
      // replaces this socket, and then no state is reported here.
      while (this.connected && this.socket == s && this.lastSeenTime == 0L && System.currentTimeMillis() < deadline) {
         // An interrupt abandons the wait without reporting any state.
         try { Thread.sleep(50L); } catch (InterruptedException e) { return; }
      }
      if (!this.connected || this.socket != s) {
         return;
      }
      if (this.lastSeenTime > 0L) {
         this.notifyStatus("D-Star 已连接 " + reflector + " 模块 " + module);
         this.notifyState(1);
      } else {
         this.notifyStatus("D-Star 反射器无应答");
         // A timeout with no reply goes through disconnect, which reports state 3.
         this.disconnect();
      }
   }

   /**
    * 心跳超时后重新注册：停掉旧链路（发出断开包），再按上一次的主机、端口、呼号与模块重新连接。
    */
   public final void reconnect() {
      // Reads the address before stop. getHostAddress passes an IP literal, so connect reuses the
      // same resolved address without a new name lookup. infoText still holds the reflector from
      // the last connect, so myCall is rebuilt the same way.
      InetAddress addr = this.address;
      this.stop();
      if (addr == null) {
         return;
      }
      this.connect(addr.getHostAddress(), this.remotePort, this.rpt1Call, this.infoText, this.module);
   }

   /**
    * With a VoiceDecoder attached, readiness follows its HBP source. Otherwise it needs only the
    * connected flag and a socket.
    */
   public final boolean isReady() {
      VoiceDecoder conn = this.voiceDecoder;
      if (conn != null) {
         HbpClient source = conn.source;
         return conn.connected && source != null && source.running;
      }
      return this.connected && this.socket != null;
   }

   public final boolean isActive() {
      VoiceDecoder conn = this.voiceDecoder;
      if (conn != null) {
         HbpClient source = conn.source;
         return source != null && source.running && source.isLoggedIn();
      }
      long seen = this.lastSeenTime;
      // Active means a reply within the last 12 s: a reply 10 s ago passes and one 13 s ago fails.
      return this.isReady() && seen > 0L && System.currentTimeMillis() - seen < 12000L;
   }

   public final void notifyState(int state) {
      RadioCallbacks listener = this.listener;
      if (listener != null) {
         listener.onStateChanged(state);
      }

   }

   public final void notifyStatus(String message) {
      RadioCallbacks listener = this.listener;
      if (listener != null) {
         MainActivity.showStatus(listener.activity, message);
      }

   }

   /**
    * Builds an 8-character callsign. The input is uppercased, stripped of anything but A-Z, 0-9
    * and '/', cut to 7 characters and space-padded, then the first character of ssidName (default
    * 'A') is appended. For example, "ab-12c" with "B" becomes "AB12C  B".
    */
   public static String formatCallsign(String callsign, String ssidName) {
      String name = "";
      if (callsign != null) {
         name = callsign.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9/]", "");
      }

      if (name.length() > 7) {
         name = name.substring(0, 7);
      }

      StringBuilder sb = new StringBuilder(name);

      while(sb.length() < 7) {
         sb.append(' ');
      }

      char ssid = ssidName != null && !ssidName.isEmpty() ? ssidName.charAt(0) : 'A';
      sb.append(ssid);
      return sb.toString();
   }

   /**
    * Writes exactly 8 bytes at frame[index..index+7], so frame needs index+8 bytes. The text is
    * uppercased, cut to 8 characters and space-padded; unlike formatCallsign it keeps every
    * character, and each char is narrowed to its low byte. "CQCQCQ" becomes "CQCQCQ  ".
    */
   public static void writeCallsign(byte[] frame, int index, String callsign) {
      String normalized = callsign == null ? "" : callsign.toUpperCase(Locale.US);
      if (normalized.length() > 8) {
         normalized = normalized.substring(0, 8);
      }

      StringBuilder sb = new StringBuilder(normalized);

      while(sb.length() < 8) {
         sb.append(' ');
      }

      String padded = sb.toString();

      for(int i = 0; i < 8; ++i) {
         frame[index + i] = (byte)padded.charAt(Math.min(i, padded.length() - 1));
      }

   }

   /**
    * Fields are copied first so the task works from one snapshot even if connect or stop changes
    * them meanwhile. Frames are dropped while there is no socket, address or urCall.
    */
   public final void sendVoice(boolean lastPacket, byte[] ambePacket) {
      DatagramSocket s = this.socket;
      InetAddress address = this.address;
      int port = this.remotePort;
      String urCall = this.urCall;
      String myCall = this.myCall;
      String rpt1Call = this.rpt1Call;
      int streamId = this.streamId;
      int seq = this.sequence;
      if (s != null && address != null && urCall != null && !urCall.isEmpty()) {
         DStarSendTask task = new DStarSendTask(
            this, myCall, urCall, rpt1Call, streamId, seq, lastPacket, ambePacket, s, address, port
         );
         this.executor.execute(task);
      }

      // The sequence advances for every non-final call, even when nothing was sent. A final frame
      // reuses the current number.
      if (!lastPacket) {
         this.sequence++;
      }
   }

   /**
    * Frame is 11 bytes plus infoText: the repeater callsign space-padded to 7 bytes, the module at
    * 7, a zero at 8, the text from 9, a zero, then the module again. A 6-character text gives 17
    * bytes, with the module at 7 and 16. infoText is assumed to be ASCII.
    */
   public final void sendStationInfo(DatagramSocket s) throws IOException {
      int len = this.infoText.length() + 11;
      byte[] frame = new byte[len];
      String rpt1Call = this.rpt1Call;
      byte[] rpt1Bytes = new byte[7];
      Arrays.fill(rpt1Bytes, (byte)32);
      byte[] callPayload = rpt1Call.getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(callPayload, 0, rpt1Bytes, 0, Math.min(callPayload.length, 7));
      System.arraycopy(rpt1Bytes, 0, frame, 0, 7);
      frame[7] = (byte)this.module.charAt(0);
      frame[8] = 0;
      byte[] infoPayload = this.infoText.getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(infoPayload, 0, frame, 9, this.infoText.length());
      frame[9 + this.infoText.length()] = 0;
      frame[10 + this.infoText.length()] = (byte)this.module.charAt(0);
      synchronized (this.sendLock) {
         s.send(new DatagramPacket(frame, len, this.address, this.remotePort));
      }
   }

   /**
    * Link packet sent by connect: 519 bytes, mostly zero, with the 8-byte repeater callsign, the
    * module at bytes 8 and 9, and 11 at byte 10.
    */
   public final void sendInfoPacket(DatagramSocket s) throws IOException {
      byte[] packet = new byte[519];
      writeCallsign(packet, 0, this.rpt1Call);
      packet[8] = (byte)this.module.charAt(0);
      packet[9] = (byte)this.module.charAt(0);
      packet[10] = 11;
      synchronized (this.sendLock) {
         s.send(new DatagramPacket(packet, 519, this.address, this.remotePort));
      }
   }

}
