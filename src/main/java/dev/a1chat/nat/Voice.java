/*
 * Captures microphone audio, Opus-encodes it and sends it as base64 WebM chunks, and turns
 * received chunks back into speaker output, tracking voice activity in both directions. Mic runs
 * its own thread: 20 ms PCM frames go into a MediaCodec encoder, and packets collect until about
 * 300 ms are ready. WebmMux then wraps them, with a full header on the first message and every 4 s
 * after, and Out receives the base64 text. Player posts each received string to one handler
 * thread, where WebmDemux parses it. The CodecPrivate opens the decoder and AudioTrack, and each
 * packet is decoded and written out. Both sides update their activeUntil through rmsActive.
 */
package dev.a1chat.nat;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Voice chat. Encoder = MediaCodec Opus + WebmMux → base64 messages handed to
 * {@link Out}. Decoder = base64 → WebmDemux → MediaCodec Opus → AudioTrack.
 */
final class Voice {

  interface Out { void send(String b64); }      // where mic messages go

  /**
   * Packs the long into 8 native-order bytes, the layout MediaCodec expects for Opus csd-1 and
   * csd-2. The rewind resets the position to 0 so the codec reads all 8 bytes.
   */
  static ByteBuffer longBuf(long v) {
    ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
    b.putLong(v); b.rewind(); return b;
  }

  /**
   * Returns now + 160 ms if the 16-bit PCM buffer's RMS is above the speaking
   * threshold, otherwise {@code prev} unchanged (for VAD timing).
   */
  static long rmsActive(byte[] pcm, long prev) {
    long now = prev;
    // Samples are little-endian signed 16-bit values scaled to [-1, 1). An odd trailing byte is
    // skipped, and an empty buffer gives an RMS of 0 because the divisor is at least 1. Example: a
    // constant sample of 132 gives an RMS of about 0.00403, so activity runs to now + 160 ms. A
    // constant 131 gives about 0.00400, just under the threshold, so prev comes back.
    double sq = 0; int n = pcm.length / 2;
    for (int i = 0; i + 1 < pcm.length; i += 2) {
      double s = ((short)((pcm[i] & 0xff) | (pcm[i + 1] << 8))) / 32768.0;
      sq += s * s;
    }
    if (Math.sqrt(sq / Math.max(1, n)) >= 0.004) now = System.currentTimeMillis() + 160;
    return now;
  }

  /** Receive → decode → speaker. */
  static final class Player {
    /**
     * Every demux, open, decode and release step runs on this one handler thread, so dec, track
     * and pts are never touched concurrently. Only activeUntil is read from other threads, which
     * is why it is volatile.
     */
    private final HandlerThread ht = new HandlerThread("a1-voice"); private final Handler h;
    private final WebmDemux dm;
    /**
     * pts advances by 20 000 µs per queued packet, matching the 20 ms frames Mic produces.
     */
    private MediaCodec dec; private AudioTrack track; private long pts;
    /** Timestamp (ms) until which decoded remote audio is considered active. */
    volatile long activeUntil;
    Player() {
      ht.start(); h = new Handler(ht.getLooper());
      dm = new WebmDemux(new WebmDemux.Sink() {
        @Override public void onHeader(byte[] csd0) { openDecoder(csd0); }
        @Override public void onFrame(byte[] f) { decode(f); }
      });
    }
    /** @param base64 base64-encoded WebM audio data. */
    void feed(String base64) {
      // Malformed base64 makes Base64.decode throw, and the message is silently dropped.
      final byte[] b; try { b = Base64.decode(base64, 0); } catch (Exception e) { return; }
      // Any failure while parsing or decoding tears down the codec and track and resets the
      // demuxer. Playback then resumes only with a later message that starts with a WebM header,
      // which Mic sends at least every 4 s.
      h.post(() -> { try { dm.feed(b); } catch (Throwable t) { release(); dm.reset(); } });
    }
    private void openDecoder(byte[] csd0) {
      // Headers repeat every 4 s, so once a decoder exists later CodecPrivate elements are
      // ignored. After release sets dec to null, the next header opens a fresh decoder.
      if (dec != null) return;
      try {
        MediaFormat f = MediaFormat.createAudioFormat("audio/opus", 48000, 1);
        f.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        // csd-1 and csd-2 carry codec delay and seek pre-roll in nanoseconds. They match the
        // CodecDelay and SeekPreRoll values WebmMux writes into the track header.
        f.setByteBuffer("csd-1", longBuf(6500000));
        f.setByteBuffer("csd-2", longBuf(80000000));
        dec = MediaCodec.createDecoderByType("audio/opus"); dec.configure(f, null, null, 0); dec.start();
        // Buffers at least 48000 bytes, 24 000 mono 16-bit samples or 500 ms at 48 kHz, even when
        // the platform minimum is smaller.
        int buf = Math.max(AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT), 48000);
        track = new AudioTrack(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
          new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(), buf, AudioTrack.MODE_STREAM,
          android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
        track.play();
      } catch (Throwable t) { release(); }
    }
    private void decode(byte[] frame) {
      // Packets that arrive before a decoder opens, or after a failure released it, are discarded.
      MediaCodec d = dec; if (d == null) return;
      try {
        // Waits up to 10 ms for an input buffer. If none is free the packet is dropped, but
        // pending output is still drained below.
        int in = d.dequeueInputBuffer(10000);
        if (in >= 0) { ByteBuffer ib = d.getInputBuffer(in); ((Buffer) ib).clear(); ib.put(frame);
          d.queueInputBuffer(in, 0, frame.length, pts, 0); pts += 20000; }
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        int o;
        // Drains every ready output buffer without waiting. Negative status codes, such as a
        // format change, end the loop, and later calls pick up the remaining output.
        while ((o = d.dequeueOutputBuffer(bi, 0)) >= 0) {
          ByteBuffer ob = d.getOutputBuffer(o); byte[] pcm = new byte[bi.size];
          ((Buffer) ob).position(bi.offset); ob.get(pcm); d.releaseOutputBuffer(o, false);
          // PCM is copied out before the buffer goes back to the codec. Empty buffers skip both
          // the VAD update and the write.
          if (bi.size > 0) activeUntil = rmsActive(pcm, activeUntil);
          // In stream mode this write blocks until the track has room, which paces the handler
          // thread to the playback rate.
          if (track != null && bi.size > 0) track.write(pcm, 0, pcm.length);
        }
      } catch (Throwable t) { release(); }
    }
    private void release() {
      // Codec and track are stopped in separate try blocks so a failure in one still releases the
      // other. Nulling both afterwards lets openDecoder start over.
      try { if (dec != null) { dec.stop(); dec.release(); } } catch (Throwable t) {}
      try { if (track != null) { track.stop(); track.release(); } } catch (Throwable t) {}
      dec = null; track = null;
    }
    /**
     * Posted rather than run directly, so teardown happens on the handler thread after any feeds
     * already queued; the looper then quits.
     */
    void close() { h.post(() -> { release(); ht.quitSafely(); }); }
  }

  /** Mic → MediaCodec Opus → WebmMux → base64 messages via Out. */
  static final class Mic {
    private final Out out; private volatile boolean run; private volatile Thread th;
    /** Timestamp (ms) until which live local speech is audio-active. */
    volatile long activeUntil;
    Mic(Out out) { this.out = out; }
    boolean start() {
      // A second start while running does nothing. The method always reports true, even if the
      // recorder then fails to initialise, in which case run falls back to false.
      if (run) return true; run = true; th = new Thread(this::loop, "a1-mic"); th.start(); return true;
    }
    /**
     * Only clears the flag. The mic thread notices once its current read returns, and then
     * releases the recorder and encoder itself.
     */
    void stop() { run = false; }
    boolean running() { return run; }

    private void loop() {
      AudioRecord rec = null; MediaCodec enc = null;
      try {
        int minBuf = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            Math.max(minBuf, 1920 * 4));
        // If the recorder cannot be initialised the thread ends at once. The finally block still
        // releases it and leaves run false.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) { run = false; return; }
        MediaFormat f = MediaFormat.createAudioFormat("audio/opus", 48000, 1);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 24000);
        enc = MediaCodec.createEncoderByType("audio/opus"); enc.configure(f, null, null,
            MediaCodec.CONFIGURE_FLAG_ENCODE); enc.start(); rec.startRecording();

        // 1920 bytes is 960 mono 16-bit samples, exactly 20 ms at 48 kHz. This is why pts and
        // cluster timestamps advance by 20 ms per frame.
        final int FRAME = 1920; byte[] pcm = new byte[FRAME];
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        final List<byte[]> frames = new ArrayList<>(); long clusterTs = 0, headerTs = 0; boolean sentHeader = false;
        long pts = 0;
        while (run && th == Thread.currentThread()) { // a thread replaced by a later start ends here
          int got = 0;
          // Blocks until a whole frame is filled. A zero or negative read result leaves the frame
          // short, and capture then ends.
          while (got < FRAME && run) {
            int r = rec.read(pcm, got, FRAME - got); if (r <= 0) break; got += r;
          }
          if (got < FRAME) break;
          activeUntil = rmsActive(pcm, activeUntil);                  // local VAD
          // Waits up to 20 ms for an input buffer. When none frees up, the captured frame is
          // dropped without advancing pts.
          int in = enc.dequeueInputBuffer(20000);
          if (in >= 0) { ByteBuffer ib = enc.getInputBuffer(in); ((Buffer) ib).clear(); ib.put(pcm);
            enc.queueInputBuffer(in, 0, FRAME, pts, 0); pts += 20000; }
          int o;
          while ((o = enc.dequeueOutputBuffer(bi, 0)) >= 0) {
            // Codec-config output is skipped because the header carries its own OpusHead. Encoded
            // packets can lag behind input, so frames accumulate across iterations.
            if ((bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bi.size > 0) {
              ByteBuffer ob = enc.getOutputBuffer(o); byte[] b = new byte[bi.size];
              ((Buffer) ob).position(bi.offset); ob.get(b); frames.add(b);
            }
            enc.releaseOutputBuffer(o, false);
          }
          // Checked once per captured frame, so a message can carry more than 15 packets when the
          // encoder releases several at once.
          if (frames.size() >= 15) {                                    // ~300ms per message
            long now = System.currentTimeMillis();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A header restarts the timeline at cluster time 0. WebmDemux only syncs on a message
            // that begins with the EBML ID, so a receiver that missed earlier messages starts
            // playing at the next header, at most about 4 s later.
            if (!sentHeader || now - headerTs > 4000) {                 // header first, then every 4 s
              body.write(WebmMux.header()); sentHeader = true; headerTs = now; clusterTs = 0;
            }
            // Example: with 15 frames each, the first three messages after a header carry cluster
            // timestamps 0, 300 and 600 ms.
            body.write(WebmMux.cluster(clusterTs, frames)); clusterTs += frames.size() * 20;
            frames.clear();
            String b64 = Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP);
            // A message longer than 24000 base64 characters is dropped. Its frames are already
            // cleared and clusterTs already counts them, so the next cluster still follows on in
            // time.
            if (b64.length() <= 24000) out.send(b64);
          }
        }
      } catch (Throwable t) {
      } finally {
        // Any exception ends capture silently. Recorder and encoder are each released in their own
        // try block, and run is cleared so running() reports false, unless a later start owns it.
        try { if (rec != null) { rec.stop(); rec.release(); } } catch (Throwable t) {}
        try { if (enc != null) { enc.stop(); enc.release(); } } catch (Throwable t) {}
        if (th == Thread.currentThread()) run = false;
      }
    }
  }
}
