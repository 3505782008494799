/*
 * Builds and sends one 100-byte D-Star voice frame from values DStarClient captured when it queued
 * the frame, so later changes to the client's fields do not affect it. The task runs on the
 * client's executor and shares the client's sendLock with its other senders. Send failures become
 * a status message on the client rather than an exception.
 */
package app.dmr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class DStarSendTask implements Runnable {

   public final DStarClient client;
   public final String myCall;
   public final String urCall;
   public final String rpt1Call;
   public final int streamId;
   public final int frameSeq;
   public final boolean endOfStream;
   public final byte[] voiceData;
   public final DatagramSocket socket;
   public final InetAddress address;
   public final int port;

   public DStarSendTask(DStarClient client, String myCall, String urCall, String rpt1Call, int streamId, int frameSeq, boolean endOfStream, byte[] voiceData, DatagramSocket socket, InetAddress address, int port) {
      this.client = client;
      this.myCall = myCall;
      this.urCall = urCall;
      this.rpt1Call = rpt1Call;
      this.streamId = streamId;
      this.frameSeq = frameSeq;
      this.endOfStream = endOfStream;
      this.voiceData = voiceData;
      this.socket = socket;
      this.address = address;
      this.port = port;
   }

   @Override
   public final void run() {
      // Layout: "0001" at 0-3, callsigns at 7, 15, 23 and 31 (8 bytes each), "AMBE" at 39-42,
      // stream id at 43-44, counter at 45, voice at 46-54, three bytes at 55-57, sequence at 58-60
      // and a 1 at 61. All other bytes stay zero.
      byte[] frame = new byte[100];
      byte[] tag = "0001".getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(tag, 0, frame, 0, Math.min(tag.length, 100));
      DStarClient.writeCallsign(frame, 7, this.myCall);
      DStarClient.writeCallsign(frame, 15, this.urCall);
      DStarClient.writeCallsign(frame, 23, "CQCQCQ");
      DStarClient.writeCallsign(frame, 31, this.rpt1Call);
      byte[] ambe = "AMBE".getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(ambe, 0, frame, 39, Math.min(ambe.length, 61));
      frame[43] = (byte) (this.streamId >> 8);
      frame[44] = (byte) this.streamId;
      // Byte 45: frame counter (0..20), bit 6 marks the end of the stream
      frame[45] = (byte) (this.frameSeq % 21);
      if (this.endOfStream) {
         frame[45] = (byte) (frame[45] | 64);
      }

      // voiceData must hold at least 9 bytes. This copy runs outside the try, so a shorter array
      // throws instead of reporting a status message.
      System.arraycopy(this.voiceData, 0, frame, 46, 9);
      // Masking with 63 drops the end flag, so only the counter decides. frameSeq 21 gives 0 and
      // the first pattern; 22 gives 1 and the second.
      if ((frame[45] & 63) == 0) {
         frame[55] = 85;
         frame[56] = 45;
         frame[57] = 22;
      } else {
         frame[55] = 22;
         frame[56] = 41;
         frame[57] = -11;
      }

      // The full sequence number is written little-endian in 24 bits: 300 gives 0x2C, 0x01, 0x00.
      frame[58] = (byte) (this.frameSeq & 255);
      frame[59] = (byte) (this.frameSeq >> 8 & 255);
      frame[60] = (byte) (this.frameSeq >> 16 & 255);
      frame[61] = 1;

      try {
         // sendLock orders this send with the client's other sends on the same socket.
         synchronized (this.client.sendLock) {
            this.socket.send(new DatagramPacket(frame, 100, this.address, this.port));
         }
      } catch (Throwable error) {
         this.client.notifyStatus("D-Star 发送失败: " + error);
      }
   }
}
