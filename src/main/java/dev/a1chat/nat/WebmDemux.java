/*
 * Parses a WebM byte stream incrementally and passes the Opus CodecPrivate and each block payload
 * to a Sink. Bytes are ignored until a chunk starts with the EBML header ID. After that, each
 * chunk is appended to any leftover bytes, complete elements are consumed, and an incomplete tail
 * waits for the next call. A malformed ID or size field drops the buffer and returns to the
 * unsynced state, as reset does.
 */
package dev.a1chat.nat;

import java.util.Arrays;

/**
 * Minimal streaming WebM reader for incoming Opus audio. Unknown-size elements
 * and container elements are stepped into. Feed bytes as they arrive; fires the
 * CodecPrivate (header) and each Opus packet via {@link Sink}.
 */
final class WebmDemux {
  interface Sink { void onHeader(byte[] opusHead); void onFrame(byte[] opus); }
  private final Sink sink; private byte[] buf = new byte[0]; private boolean synced;
  WebmDemux(Sink s) { this.sink = s; }
  void reset() { buf = new byte[0]; synced = false; }

  void feed(byte[] d) {
    if (!synced) {
      // Only a chunk that begins with the EBML header ID can start a stream. Anything before that,
      // such as a message without a header, is discarded.
      if (d.length < 4 || (d[0] & 0xff) != 0x1A || (d[1] & 0xff) != 0x45 || (d[2] & 0xff) != 0xDF || (d[3] & 0xff) != 0xA3) return;
      synced = true; buf = new byte[0];
    }
    byte[] nb = new byte[buf.length + d.length];
    System.arraycopy(buf, 0, nb, 0, buf.length); System.arraycopy(d, 0, nb, buf.length, d.length);
    buf = nb;
    int p = 0;
    for (;;) {
      if (p >= buf.length) break;
      int b0 = buf[p] & 0xff;
      // The leading zero bits of the first byte give the ID length, 1 to 4 bytes. A byte below
      // 0x10 is not a valid ID start.
      int idLen = b0 >= 0x80 ? 1 : b0 >= 0x40 ? 2 : b0 >= 0x20 ? 3 : b0 >= 0x10 ? 4 : 0;
      if (idLen == 0) { buf = new byte[0]; synced = false; return; }
      // At least the first size byte after the ID must be present, otherwise the parser waits for
      // more data.
      if (p + idLen >= buf.length) break;
      long id = 0; for (int i = 0; i < idLen; i++) id = (id << 8) | (buf[p + i] & 0xff);
      // The leading zeros of the size byte give its length: 0x81 is a 1-byte size and 0x40 starts
      // a 2-byte one. A byte of 0x00 would need more than 8 bytes, so the stream is dropped.
      int s0 = buf[p + idLen] & 0xff, sLen = 1;
      while (sLen <= 8 && (s0 & (0x80 >> (sLen - 1))) == 0) sLen++;
      if (sLen > 8) { buf = new byte[0]; synced = false; return; }
      int dp = p + idLen + sLen;
      if (dp > buf.length) break;
      // Example: the muxer's Segment size 0x01 FF FF FF FF FF FF FF has length 8, a zero value
      // mask and all-0xFF tail bytes. It therefore stays unknown, and the parser steps into the
      // Segment instead of waiting for its end.
      long size = s0 & ((0x80 >> (sLen - 1)) - 1); boolean unknown = (size == ((0x80 >> (sLen - 1)) - 1));
      for (int i = 1; i < sLen; i++) { int x = buf[p + idLen + i] & 0xff; size = (size << 8) | x; if (x != 0xFF) unknown = false; }
      if (sLen > 1 && unknown) unknown = true; else if (sLen == 1) unknown = (s0 == 0xFF);
      // Segment, Cluster, Tracks, TrackEntry and BlockGroup are entered, so their children are
      // parsed by the same loop. All other elements are skipped whole.
      if (container(id) || unknown) { p = dp; continue; }
      if (dp + size > buf.length) break;
      int sz = (int) size;
      // SimpleBlock and Block payloads skip 4 bytes: a one-byte track number, a 16-bit timestamp
      // and a flags byte, as WebmMux writes them.
      if (id == 0x63A2) sink.onHeader(Arrays.copyOfRange(buf, dp, dp + sz));
      else if ((id == 0xA3 || id == 0xA1) && sz > 4) sink.onFrame(Arrays.copyOfRange(buf, dp + 4, dp + sz));
      p = dp + sz;
    }
    // Unconsumed bytes, from an element still arriving, are kept for the next call.
    if (p > 0) buf = Arrays.copyOfRange(buf, p, buf.length);
  }
  private static boolean container(long id) {
    return id == 0x18538067 || id == 0x1F43B675 || id == 0x1654AE6B || id == 0xAE || id == 0xA0;
  }
}
