/*
 * Stand-in for a sound card: a Java Sound mixer with a SourceDataLine that records what it is given
 * instead of playing it and, once StandInMicrophone names a WAV file, a microphone (TargetDataLine)
 * that speaks that file. This machine has no sound device, so without it the client's AudioPlayer
 * (and JMF's Java Sound renderer and capture) find no line. It is found through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider; the JDK's own mixers come first, so on a
 * machine with a sound card it is not picked. What was written can be read with recorded(), and when
 * the system property standin.sound.out names a file, it is also appended there.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Stand-in speaker", "stubs", "records what it is given", "1") {
	};
	static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], 0, Integer.MAX_VALUE);
	static final Line.Info MIC_INFO = new DataLine.Info(TargetDataLine.class, new AudioFormat[0], 0, Integer.MAX_VALUE);
	/** The WAV file the microphone line speaks; without one the card has no microphone. */
	static File microphone;
	private static final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
	private static final StandInMixer mixer = new StandInMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO) {
			return mixer;
		}
		throw new IllegalArgumentException("not this provider's mixer: " + info);
	}

	/** Every byte written to a stand-in line so far. */
	public static byte[] recorded() {
		synchronized (recorded) {
			return recorded.toByteArray();
		}
	}

	static void record(byte[] b, int off, int len) {
		synchronized (recorded) {
			recorded.write(b, off, len);
			String out = System.getProperty("standin.sound.out");
			if (out != null) {
				try (FileOutputStream file = new FileOutputStream(out, true)) {
					file.write(b, off, len);
				} catch (IOException e) {
					System.err.println("stand-in speaker: " + e);
				}
			}
		}
	}

	static class StandInMixer implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { LINE_INFO };
		}

		public Line.Info[] getTargetLineInfo() {
			return microphone == null ? new Line.Info[0] : new Line.Info[] { MIC_INFO };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info != null && (info.getLineClass() == SourceDataLine.class || info.getLineClass() == TargetDataLine.class && microphone != null);
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("stand-in speaker has no line " + info);
			}
			AudioFormat format = null;
			if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
				format = ((DataLine.Info) info).getFormats()[0];
			}
			return info.getLineClass() == TargetDataLine.class ? new MicrophoneLine(format) : new RecordingLine(format);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/** A SourceDataLine that records the bytes written to it. */
	static class RecordingLine implements SourceDataLine {
		private AudioFormat format;
		private int bufferSize = 65536;
		private boolean open;
		private boolean running;
		private long framesWritten;

		RecordingLine(AudioFormat format) {
			this.format = format;
		}

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			if (bufferSize > 0) {
				this.bufferSize = bufferSize;
			}
			this.open = true;
		}

		public void open(AudioFormat format) {
			open(format, 0);
		}

		public void open() {
			this.open = true;
		}

		public int write(byte[] b, int off, int len) {
			int frameSize = format == null ? 1 : Math.max(1, format.getFrameSize());
			if (len % frameSize != 0) {
				throw new IllegalArgumentException("Illegal request to write non-integral number of frames ("
						+ len + " bytes, frameSize = " + frameSize + " bytes)");
			}
			record(b, off, len);
			framesWritten += len / frameSize;
			return len;
		}

		public void drain() {
		}

		public void flush() {
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) framesWritten;
		}

		public long getLongFramePosition() {
			return framesWritten;
		}

		public long getMicrosecondPosition() {
			return format == null ? 0 : (long) (framesWritten * 1000000.0 / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return new DataLine.Info(SourceDataLine.class, format);
		}

		public void close() {
			open = false;
			running = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/**
	 * A microphone line: it hears the WAV file named by microphone, converted to the line's format, at
	 * the pace it is spoken (a read returns when its bytes have been spoken), then silence (JMF captures
	 * signed samples).
	 */
	static class MicrophoneLine extends RecordingLine implements TargetDataLine {
		private InputStream sound;
		private long started;
		private long heard;

		MicrophoneLine(AudioFormat format) {
			super(format);
		}

		public void open(AudioFormat format, int bufferSize) {
			super.open(format, bufferSize);
			try {
				sound = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(microphone));
			} catch (IOException | UnsupportedAudioFileException e) {
				throw new IllegalArgumentException("stand-in microphone: " + microphone + ": " + e);
			}
		}

		public void start() {
			super.start();
			started = System.nanoTime() - nanos(heard);
		}

		/** How long these bytes take to speak. */
		private long nanos(long bytes) {
			return (long) (bytes * 1e9 / getFormat().getFrameRate() / getFormat().getFrameSize());
		}

		public int read(byte[] b, int off, int len) {
			len -= len % getFormat().getFrameSize();
			heard += len;
			try {
				Thread.sleep(Math.max(0, (started + nanos(heard) - System.nanoTime()) / 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			int n = 0;
			try {
				for (int r; n < len && (r = sound.read(b, off + n, len - n)) > 0; n += r) {
				}
			} catch (IOException e) {
				System.err.println("stand-in microphone: " + e);
			}
			Arrays.fill(b, off + n, off + len, (byte) 0);
			return len;
		}

		public Line.Info getLineInfo() {
			return new DataLine.Info(TargetDataLine.class, getFormat());
		}
	}
}
