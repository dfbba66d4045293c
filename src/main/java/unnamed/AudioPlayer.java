/*
 * Plays raw 16-bit, two-channel, signed, big-endian PCM at 22050 Hz through a Java Sound line, fed
 * by packets from another thread. open() must succeed first: it opens the line and fills a free
 * pool with 100 reusable 1200-byte buffers. enqueue() moves packet payloads into pooled buffers on
 * the play queue, and run() drains that queue into the line and returns the buffers to the pool.
 * Both queues and queuedBytes are changed only while holding the playQueue lock.
 */
package unnamed;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class AudioPlayer extends Thread
{

  private float sampleRate = 22050.0F;

  private int sampleSizeBits = 16;

  private int channels = 2;

  private boolean signed = true;

  private boolean bigEndian = true;

  private int bufferSize = 1048576;
  SourceDataLine line;
  boolean opened = false;
  boolean running;
  Queue playQueue;
  Queue freeQueue;
  private int bufferCount = 100;

  public final void run()
  {
    int playing = 0;

    while (this.running) {
      int count;
      // An empty queue resets playback, so the next data must build up the prebuffer again before
      // any of it is written.
      if ((count = this.playQueue.size) <= 0) {
        playing = 0;
        ClientApplet.sleepMillis(100);
      } else if ((playing == 0) && (this.queuedBytes < this.prebufferBytes)) {
        // wait until enough data is buffered before starting playback
        playing = 0;
        ClientApplet.sleepMillis(1); } else {
        playing = 1;

        AudioBuffer audioBuffer;
        synchronized (this.playQueue) {
          audioBuffer = (AudioBuffer)this.playQueue.dequeue();

          byte[] data = audioBuffer.data;
          count = audioBuffer.length;

          // line.write may accept fewer bytes than offered, so the offset advances by each return
          // value until the whole buffer is written. This runs inside the lock, so enqueue waits
          // until the buffer has gone to the line.
          for (int written = 0; written < count; written += this.line.write(data, written, count - written));
          this.freeQueue.enqueue(audioBuffer);
          this.queuedBytes -= audioBuffer.length;
        }
      }
    }
  }

  int queuedBytes = 0;

  /**
   * Quarter of a second of audio in bytes: 22050 samples × 2 bytes × 2 channels × 0.25 = 22050
   * bytes. It depends on the fields above it being initialized first.
   */
  private int prebufferBytes = (int)(this.sampleRate * (this.sampleSizeBits / 8) * this.channels * 0.25D);
  private static Class sourceDataLineClass;

  AudioPlayer()
  {
  }

  final boolean open()
  {
    try
    {
      AudioFormat audioFormat = new AudioFormat(this.sampleRate, 
        this.sampleSizeBits, this.channels, this.signed, this.bigEndian);
      // Asks for a line in this format with a 1048576-byte internal buffer. The class object is
      // looked up once and then cached in the static field.
      this.line = ((SourceDataLine)AudioSystem.getLine(new DataLine.Info(sourceDataLineClass == null ? (sourceDataLineClass = loadClass("javax.sound.sampled.SourceDataLine")) : sourceDataLineClass, audioFormat, this.bufferSize)));
      this.line.open(audioFormat);
      this.opened = true;
      // On success the pool is refilled from scratch, and any failure along the way makes open
      // return false with opened still unset.
      this.running = false;
      this.playQueue = new Queue();
      this.freeQueue = new Queue();
      for (int i = 0; i < this.bufferCount; i++) {
        AudioBuffer audioBuffer = new AudioBuffer();
        this.freeQueue.enqueue(audioBuffer);
      }
      return true;
    } catch (Exception exception) {
    }
    return false;
  }

  private static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked lookup failure into an unchecked error, with the original exception kept
      // as its cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

  final void enqueue(byte[] packet, int length)
  {
    // Until open has succeeded there are no queues, so packets are dropped.
    if (!this.opened) {
      return;
    }
    // only packets with a zero header carry audio data
    if (((packet[0] & 0xFF) << 8 | packet[1] & 0xFF & 0xFFFF) != 0)
    {
      return;
    }
    synchronized (this.playQueue) {
      AudioBuffer audioBuffer;
      // When the pool is exhausted a new buffer is allocated rather than dropping the packet, so
      // the pool can grow past 100.
      if (this.freeQueue.isEmpty())
        audioBuffer = new AudioBuffer();
      else {
        audioBuffer = (AudioBuffer)this.freeQueue.dequeue();
      }
      int pcmLength;
      // The payload is everything after the 2-byte header, capped at the 1200-byte buffer size.
      // For example, length 1000 gives 998 bytes copied and 996 queued once trimmed to whole
      // frames.
      if ((pcmLength = length - 2) > 1200)
        pcmLength = 1200;
      System.arraycopy(packet, 2, audioBuffer.data, 0, pcmLength);
      // whole 4-byte frames only: the line refuses a partial frame
      audioBuffer.length = pcmLength - pcmLength % 4;
      this.playQueue.enqueue(audioBuffer);
      this.queuedBytes += audioBuffer.length;
    }
  }

  /**
   * Reusable payload holder with a fixed capacity of 1200 bytes; length is the count of valid
   * bytes in data.
   */
  final class AudioBuffer
  {
    byte[] data;
    int length;

    AudioBuffer()
    {
      this.data = new byte[1200];
    }
  }
}
