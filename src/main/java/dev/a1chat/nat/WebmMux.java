/*
 * Builds WebM bytes for a single mono Opus track. Every element goes through el, which writes the
 * shortest ID bytes, a minimal-length size and the data. Nested elements are built in their own
 * buffers first so their sizes are known. header yields the EBML header and an unknown-size
 * Segment holding Info and Tracks, and cluster yields one complete Cluster of SimpleBlocks at 20
 * ms steps. A stream is therefore one header followed by any number of clusters.
 */
package dev.a1chat.nat;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Minimal WebM muxer for outgoing Opus voice messages. {@link #header()} emits
 * the EBML header plus a Segment with Info and Tracks; {@link #cluster} emits
 * one Cluster of frames.
 */
final class WebmMux {
  static void id(ByteArrayOutputStream s, long v) {
    // IDs already contain their length marker, so only their significant bytes are written
    // big-endian: 0x1A45DFA3 as 4 bytes, 0xA3 as 1.
    int n = v > 0xFFFFFFL ? 4 : v > 0xFFFFL ? 3 : v > 0xFFL ? 2 : 1;
    for (int i = n - 1; i >= 0; i--) s.write((int) ((v >> (i * 8)) & 0xFF));
  }
  static void size(ByteArrayOutputStream s, long size) {
    // Picks the fewest bytes n whose 7n value bits hold the size while avoiding the all-ones value
    // reserved for unknown size. Example: 126 fits one byte as 0xFE, while 127 needs two, written
    // 0x40 0x7F.
    int n = 1; while (n < 8 && size >= ((1L << (7 * n)) - 1)) n++;
    long v = size | (1L << (7 * n));
    for (int i = n - 1; i >= 0; i--) s.write((int) ((v >> (8 * i)) & 0xFF));
  }
  static byte[] uint(long v) {
    // Writes minimal big-endian unsigned bytes. Zero still takes one byte, and 1000000 becomes 0F
    // 42 40.
    int n = 1; while (n < 8 && (v >> (8 * n)) != 0) n++;
    byte[] b = new byte[n]; for (int i = 0; i < n; i++) b[n - 1 - i] = (byte) (v >> (8 * i)); return b;
  }
  static void el(ByteArrayOutputStream s, long eid, byte[] d) { id(s, eid); size(s, d.length); s.write(d, 0, d.length); }
  static void elUint(ByteArrayOutputStream s, long eid, long v) { el(s, eid, uint(v)); }
  static void elStr(ByteArrayOutputStream s, long eid, String str) { el(s, eid, str.getBytes()); }

  static byte[] opusHead(int ch, int rate, int pre) {
    // Fills the 19-byte OpusHead: magic, version 1, channel count, a little-endian 16-bit pre-skip
    // at offset 10 and a 32-bit input rate at offset 12. Bytes 16 to 18, output gain and mapping
    // family, stay zero.
    byte[] h = new byte[19];
    System.arraycopy("OpusHead".getBytes(), 0, h, 0, 8);
    h[8] = 1; h[9] = (byte) ch; h[10] = (byte) pre; h[11] = (byte) (pre >> 8);
    h[12] = (byte) rate; h[13] = (byte) (rate >> 8); h[14] = (byte) (rate >> 16); h[15] = (byte) (rate >> 24);
    return h;
  }

  /** EBML + Segment (Info + Tracks, Opus). Cluster is appended per message. */
  static byte[] header() {
    ByteArrayOutputStream h = new ByteArrayOutputStream();
    elUint(h, 0x4286, 1); elUint(h, 0x42F7, 1); elUint(h, 0x42F2, 4); elUint(h, 0x42F3, 8);
    elStr(h, 0x4282, "webm"); elUint(h, 0x4287, 4); elUint(h, 0x4285, 2);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    el(out, 0x1A45DFA3, h.toByteArray());
    // The Segment size is the 8-byte unknown-size marker, so clusters can be appended indefinitely
    // without knowing the total length.
    id(out, 0x18538067); out.write(new byte[]{1, -1, -1, -1, -1, -1, -1, -1}, 0, 8);
    ByteArrayOutputStream info = new ByteArrayOutputStream();
    // A TimestampScale of 1000000 ns makes every cluster and block timestamp count milliseconds.
    elUint(info, 0x2AD7B1, 1000000); elStr(info, 0x4D80, "a1chat"); elStr(info, 0x5741, "a1chat");
    el(out, 0x1549A966, info.toByteArray());
    ByteArrayOutputStream trk = new ByteArrayOutputStream();
    // Declares one audio track (number 1, type 2) with codec A_OPUS. CodecDelay and SeekPreRoll
    // match the csd-1 and csd-2 values Player gives its decoder.
    elUint(trk, 0xD7, 1); elUint(trk, 0x73C5, 1); elUint(trk, 0x83, 2); elStr(trk, 0x86, "A_OPUS");
    elUint(trk, 0x56AA, 6500000); elUint(trk, 0x56BB, 80000000);
    el(trk, 0x63A2, opusHead(1, 48000, 312));
    ByteArrayOutputStream a = new ByteArrayOutputStream();
    // The Audio element holds the sampling frequency as an 8-byte float and a channel count of 1.
    el(a, 0xB5, new byte[]{64, (byte) 0xE7, 112, 0, 0, 0, 0, 0}); elUint(a, 0x9F, 1);
    el(trk, 0xE1, a.toByteArray());
    ByteArrayOutputStream tk = new ByteArrayOutputStream(); el(tk, 0xAE, trk.toByteArray());
    el(out, 0x1654AE6B, tk.toByteArray());
    return out.toByteArray();
  }

  /** One Cluster (SimpleBlocks: track, relative int16 timestamp, flags 0x80). */
  static byte[] cluster(long timestampMs, List<byte[]> frames) {
    ByteArrayOutputStream c = new ByteArrayOutputStream();
    // Cluster timestamp in ms; each block's time is relative to it.
    elUint(c, 0xE7, timestampMs);
    for (int i = 0; i < frames.size(); i++) {
      byte[] f = frames.get(i);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(0x81);                       // track 1 vint
      // The relative time is i × 20 ms as a big-endian 16-bit value, e.g. the fourth frame gets
      // 60, written 0x00 0x3C. WebM reads this field as signed, so it stays valid only while i ×
      // 20 is below 32768.
      int rel = i * 20; b.write(rel >> 8); b.write(rel & 0xFF);
      b.write(0x80);                       // keyframe
      b.write(f, 0, f.length);
      el(c, 0xA3, b.toByteArray());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    el(out, 0x1F43B675, c.toByteArray());
    return out.toByteArray();
  }
}
