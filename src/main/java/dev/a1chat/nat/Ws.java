/*
 * Opens TLS to a fixed host on port 443, upgrades the connection to a WebSocket, then reads frames
 * on a background thread and reassembles text messages for a Listener. connect must finish before
 * sendText can succeed, because it sets up the streams and starts the reader. The reader answers
 * pings and stops on a close frame, EOF or error. It always finishes by closing the socket and
 * calling onClose once. Outgoing frames are masked and written under the object lock, so the
 * reader's pongs and callers' texts never interleave.
 */
package dev.a1chat.nat;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Minimal client-mode WebSocket over TLS. */
final class Ws {
  interface Listener { void onText(String s); void onClose(); }

  private final SecureRandom rnd = new SecureRandom();
  private final Listener listener;
  /**
   * Written by connect, close and the reader thread and read by isOpen, hence volatile.
   */
  private volatile boolean open;
  private SSLSocket sock;
  private OutputStream out;
  private InputStream in;

  Ws(Listener l) { this.listener = l; }

  /** Connect wss://host<path> (host:443, TLS). Blocks until the 101 handshake. */
  void connect(String path) throws IOException {
    sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket("chat.example", 443);
    // A timeout of 0 lets reads block indefinitely, so the reader wakes only on data, EOF, an
    // error or close().
    sock.setSoTimeout(0);
    // raw SSLSockets do not check the certificate's host name
    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("chat.example", sock.getSession())) {
      // The socket is closed before throwing, so a failed check leaves no connection open.
      try { sock.close(); } catch (Exception e) {}
      throw new SSLPeerUnverifiedException("host name mismatch");
    }
    try {
      in = new BufferedInputStream(sock.getInputStream());
      out = sock.getOutputStream();
      // The key is 16 random bytes in base64, as the WebSocket handshake requires.
      byte[] k = new byte[16]; rnd.nextBytes(k);
      String key = Base64.encodeToString(k, Base64.NO_WRAP);
      String req = "GET " + path + " HTTP/1.1\r\n" +
          "Host: chat.example\r\n" +
          "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
          "Sec-WebSocket-Key: " + key + "\r\n" +
          "Sec-WebSocket-Version: 13\r\n" +
          "User-Agent: A1ChatNative\r\n\r\n";
      out.write(req.getBytes("UTF-8")); out.flush();
      StringBuilder hdr = new StringBuilder();
      int c, state = 0;                              // counts matched chars of "\r\n\r\n"
      // Reads one byte at a time, so nothing past the blank line ends up in hdr, and bytes the
      // BufferedInputStream already holds stay available to the reader thread. Example: after \r\n\r
      // the state is 3, and the next \n makes it 4.
      while (state != 4 && (c = in.read()) >= 0) {
        hdr.append((char) c);
        if ((c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3))) state++;
        else state = 0;
      }
      // Only the status line is checked. Any other reply, or EOF before the headers end, throws and
      // leaves open false.
      if (!hdr.toString().startsWith("HTTP/1.1 101")) throw new IOException("ws handshake failed");
    } catch (IOException e) {
      // No reader owns the socket yet, so a failed handshake closes it here.
      try { sock.close(); } catch (Exception x) {}
      throw e;
    }
    open = true;
    // open is set before the reader starts; otherwise its loop would exit at once.
    new Thread(this::loop, "ws-read").start();
  }

  private void loop() {
    try {
      ByteArrayOutputStream msg = new ByteArrayOutputStream();
      while (open) {
        // EOF between frames ends the loop normally; EOF inside a frame throws through readByte.
        int b0 = in.read(); if (b0 < 0) break;
        int b1 = readByte();
        int opcode = b0 & 0x0f;
        boolean fin = (b0 & 0x80) != 0;
        // The mask bit is not consulted, so payloads are used as received. A length of 126 or 127
        // switches to a 16-bit or 64-bit big-endian extended length, e.g. 0x7E 0x01 0x00 means 256
        // bytes.
        long len = b1 & 0x7f;
        if (len == 126) len = (readByte() << 8) | readByte();
        else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | readByte(); }
        // A 64-bit length with its top bit set comes out negative. That, or anything too large for
        // a byte array, is refused and ends the connection.
        if (len < 0 || len > Integer.MAX_VALUE - 8) throw new IOException("bad frame length");
        ByteArrayOutputStream pb = new ByteArrayOutputStream((int) Math.min(len, 8192));
        byte[] chunk = new byte[8192];
        for (long left = len; left > 0; ) {
          int n = in.read(chunk, 0, (int) Math.min(chunk.length, left)); if (n < 0) throw new EOFException();
          pb.write(chunk, 0, n); left -= n;
        }
        byte[] payload = pb.toByteArray();
        // A close frame ends the session without a close reply.
        if (opcode == 8) break;                       // close
        // The pong echoes the ping payload and is sent from the reader thread.
        if (opcode == 9) { send(10, payload); continue; } // ping → pong
        // Text and continuation payloads accumulate in msg until a FIN frame, so fragmented text
        // arrives as one string. Other opcodes are read and discarded.
        if (opcode == 1 || opcode == 0) {
          msg.write(payload);
          if (fin) { String s = new String(msg.toByteArray(), "UTF-8"); msg.reset(); listener.onText(s); }
        }
      }
    } catch (Exception e) { /* closed */ }
    // Reached on every exit path, so onClose fires once per connection, on the reader thread.
    open = false;
    try { sock.close(); } catch (Exception e) {}
    listener.onClose();
  }

  private int readByte() throws IOException {
    int b = in.read(); if (b < 0) throw new EOFException(); return b;
  }

  /**
   * Client frames always carry FIN and the mask bit. Lengths under 126 fit in the second byte,
   * lengths up to 65535 use two extra bytes, and larger ones use eight. Example: a 200-byte
   * payload gets 0xFE 0x00 0xC8 before the mask key.
   */
  private synchronized void send(int opcode, byte[] p) throws IOException {
    ByteArrayOutputStream f = new ByteArrayOutputStream();
    f.write(0x80 | opcode);
    if (p.length < 126) f.write(0x80 | p.length);
    else if (p.length < 65536) { f.write(0x80 | 126); f.write(p.length >> 8); f.write(p.length & 0xff); }
    else { f.write(0x80 | 127); for (int i = 7; i >= 0; i--) f.write((int)(((long)p.length >> (8*i)) & 0xff)); }
    byte[] mk = new byte[4]; rnd.nextBytes(mk); f.write(mk, 0, 4);   // clients MUST mask
    // Each payload byte is XORed with mask byte i mod 4.
    for (int i = 0; i < p.length; i++) f.write(p[i] ^ mk[i & 3]);
    out.write(f.toByteArray()); out.flush();
  }

  /**
   * Any failure returns false instead of throwing, including a call before connect, when out is
   * still null.
   */
  boolean sendText(String s) { try { send(1, s.getBytes("UTF-8")); return true; } catch (Exception e) { return false; } }

  boolean isOpen() { return open; }
  /**
   * Closing the socket makes the reader's blocked read fail, so its loop ends and onClose is still
   * delivered.
   */
  void close() { open = false; try { sock.close(); } catch (Exception e) {} }
}
