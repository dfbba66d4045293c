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
    int i = 0;

    while (this.running) {
      int count;
      if ((count = this.playQueue.size) <= 0) {
        i = 0;
        ClientApplet.sleepMillis(100);
      } else if ((i == 0) && (this.queuedBytes < this.prebufferBytes)) {
        // wait until enough data is buffered before starting playback
        i = 0;
        ClientApplet.sleepMillis(1); } else {
        i = 1;

        AudioBuffer audioBuffer;
        synchronized (this.playQueue) {
          audioBuffer = (AudioBuffer)this.playQueue.dequeue();

          byte[] arrayOfByte = audioBuffer.data;
          count = audioBuffer.length;

          for (int j = 0; j < count; j += this.line.write(arrayOfByte, j, count - j));
          this.freeQueue.enqueue(audioBuffer);
          this.queuedBytes -= audioBuffer.length;
        }
      }
    }
  }

  int queuedBytes = 0;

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
      this.line = ((SourceDataLine)AudioSystem.getLine(new DataLine.Info(sourceDataLineClass == null ? (sourceDataLineClass = loadClass("javax.sound.sampled.SourceDataLine")) : sourceDataLineClass, audioFormat, this.bufferSize)));
      this.line.open(audioFormat);
      this.opened = true;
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

  private static Class loadClass(String paramString)
  {
    try
    {
      return Class.forName(paramString);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(localClassNotFoundException);
    }
  }

  final void enqueue(byte[] paramArrayOfByte, int paramInt)
  {
    if (!this.opened) {
      return;
    }
    int i = paramInt;
    // only packets with a zero header carry audio data
    if (((paramArrayOfByte[0] & 0xFF) << 8 | paramArrayOfByte[1] & 0xFF & 0xFFFF) != 0)
    {
      return;
    }
    paramInt = 2;
    synchronized (this.playQueue) {
      AudioBuffer audioBuffer;
      if (this.freeQueue.isEmpty())
        audioBuffer = new AudioBuffer();
      else {
        audioBuffer = (AudioBuffer)this.freeQueue.dequeue();
      }
      int j;
      if ((j = i - paramInt) > 1200)
        j = 1200;
      System.arraycopy(paramArrayOfByte, paramInt, audioBuffer.data, 0, j);
      // whole 4-byte frames only: the line refuses a partial frame
      audioBuffer.length = j - j % 4;
      this.playQueue.enqueue(audioBuffer);
      this.queuedBytes += audioBuffer.length;
    }
  }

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
