/* Stand-in (not the device's own code), part of stubs.StandInDevice: the remote computer's side of virtual media, in the stand-in device. */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.ByteWriter;

/**
 * The stand-in device's virtual media (USB) part. All its traffic is kind 0 frames on channels
 * of the body's first two bytes (see unnamed.ByteWriter and unnamed.StreamChannel):
 * <ul>
 * <li>At the start it tells the client its USB settings: channel 00 06, [id][06][typeCode][subCode]
 * [flags][mode][op 1][vendor][bus][device][interface][endpoint]. With -Ddevice.media.mode=N it also
 * sends the virtual media mode (KIND_SCREEN, SCREEN_MEDIA_MODE [N]; 2 is ISOLINUX).</li>
 * <li>The client's mount request, 00 06 [id][06][type][sub][flags][mode][01][n | 0x80 high speed
 * off], then per medium [blocks BE32][block size BE32][write mode BE32][type][sub][fileId BE16].
 * The ISOLINUX request is the same header with op 0, n 0 (bytes 2, 4-7: vendor, bus, device,
 * interface, endpoint).</li>
 * <li>Then it reads each medium as a computer would, with block requests 00 01 [id][06][fileId]
 * [addr BE32][count BE32], answered by data frames 00 02 [id][06][fileId][bytes]: a CD (2048-byte
 * blocks) gives its ISO 9660 primary volume descriptor's label; a disk (512-byte blocks) its FAT
 * boot sector, the root directory's names and the first bytes of the first file. On a writable
 * medium it writes the last block (00 03 ... [addr][count 1], then 00 02 ... [512 bytes]) and
 * reads it back, then changes that first file: it writes the file's first cluster.</li>
 * <li>On the command eject (standard input) it ends the media session of each client with a mount:
 * 00 06 [id][06][typeCode][subCode][flags][mode][op ByteWriter.MEDIA_END]; the client then writes
 * its writable folders back.</li>
 * </ul>
 * Every finding is printed and kept in reports.
 */
public final class VirtualMediaDevice implements MessageHandler {
	/** Each line printed, for whoever runs the stand-in in-process. */
	public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
	/** Data frames from the client, by session. */
	private final Map<DeviceSession, BlockingQueue<byte[]>> data = new ConcurrentHashMap<>();
	/** The media session id of each client's mount request. */
	private final Map<DeviceSession, Byte> mounted = new ConcurrentHashMap<>();

	private static final byte ID = 1, TYPE = 8, SUB = 6, FLAGS = 0x50, MODE = 0;

	public VirtualMediaDevice() {
		DeviceConsole.on("eject", a -> eject());
	}

	/** Ends the media session of each client that mounted media. */
	public void eject() {
		if (this.mounted.isEmpty()) {
			throw new IllegalStateException("no media are mounted");
		}
		for (Map.Entry<DeviceSession, Byte> e : this.mounted.entrySet()) {
			try {
				e.getKey().sendFrame(ByteWriter.KIND_CHANNEL, new byte[] { 0, 6, e.getValue(), 6, TYPE, SUB, FLAGS, MODE, ByteWriter.MEDIA_END }, 9);
			} catch (IOException x) {
				throw new IllegalStateException(x.getMessage());
			}
			say(e.getKey(), "ejected: media session " + e.getValue() + " ended, the computer no longer sees its media");
		}
		this.mounted.clear();
	}

	public void started(DeviceSession s) throws IOException {
		this.data.put(s, new LinkedBlockingQueue<>());
		s.sendFrame(ByteWriter.KIND_CHANNEL, new byte[] { 0, 6, ID, 6, TYPE, SUB, FLAGS, MODE, ByteWriter.MEDIA_CONFIG, 0x0B, 1, 2, 0, 1 }, 14);
		String mode = System.getProperty("device.media.mode");
		if (mode != null) {
			s.sendFrame(ByteWriter.KIND_SCREEN, new byte[] { ByteWriter.SCREEN_MEDIA_MODE, Byte.parseByte(mode) }, 2);
			say(s, "virtual media mode " + mode + (mode.equals("2") ? " (ISOLINUX)" : mode.equals("1") ? " (CD boot)" : ""));
		}
	}

	public void ended(DeviceSession s) {
		this.data.remove(s);
		this.mounted.remove(s);
	}

	public boolean handle(DeviceSession s, DeviceSession.Message m) throws IOException {
		byte[] d = m.data;
		if (m.kind != ByteWriter.KIND_CHANNEL || d.length < 6 || d[0] != 0) {
			return false;
		}
		if (d[1] == 2) {
			this.data.get(s).add(d);
			return true;
		}
		if (d[1] != 6 || d[3] != 6 || d.length < 10) {
			return false;
		}
		if (d[8] == 0 && d[9] == 0) {
			say(s, String.format("ISOLINUX boot request (USB vendor %02x, bus %d, device %d, interface %d, endpoint %d)", d[2], d[4], d[5], d[6], d[7]));
			return true;
		}
		int n = d[9] & 0x7F;
		say(s, String.format("mount request (session %d, high speed %s): %d media", d[2], (d[9] & 0x80) != 0 ? "off" : "on", n));
		Medium[] media = new Medium[n];
		this.mounted.put(s, d[2]);
		for (int i = 0; i < n && 10 + 16 * i + 16 <= d.length; i++) {
			media[i] = new Medium(d, 10 + 16 * i);
			say(s, media[i] + ": " + media[i].blocks + " blocks of " + media[i].blockSize + " bytes, " + (media[i].writable ? "read/write" : "read-only"));
		}
		Thread t = new Thread(() -> {
			for (Medium medium : media) {
				try {
					if (medium != null && medium.blockSize == 2048) {
						readCd(s, medium);
					} else if (medium != null && medium.blockSize == 512) {
						readDisk(s, medium);
					}
				} catch (IOException | InterruptedException e) {
					say(s, medium + ": " + e.getMessage());
				}
			}
		}, "media reader");
		t.setDaemon(true);
		t.start();
		return true;
	}

	private static final class Medium {
		final byte id;
		final int blocks, blockSize, fileId;
		final boolean writable;

		Medium(byte[] d, int at) {
			this.id = d[2];
			this.blocks = be(d, at, 4);
			this.blockSize = be(d, at + 4, 4);
			this.writable = be(d, at + 8, 4) == 1;
			this.fileId = be(d, at + 14, 2);
		}

		public String toString() {
			return "medium " + this.fileId + (this.blockSize == 2048 ? " (CD-ROM)" : " (disk)");
		}
	}

	private void readCd(DeviceSession s, Medium m) throws IOException, InterruptedException {
		for (int block = 16; block < 32; block++) {
			byte[] b = read(s, m, block, 1);
			if (!new String(b, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) {
				say(s, m + ": no ISO 9660 volume descriptor at block " + block);
				return;
			}
			if (b[0] == 1) {
				say(s, m + ": ISO 9660 primary volume descriptor at block " + block + ", label \"" + text(b, 40, 32) + "\"");
				return;
			}
			if ((b[0] & 0xFF) == 0xFF) {
				break;
			}
		}
		say(s, m + ": no primary volume descriptor");
	}

	private void readDisk(DeviceSession s, Medium m) throws IOException, InterruptedException {
		byte[] boot = read(s, m, 0, 1);
		int bytesPerSector = le(boot, 11, 2), perCluster = boot[13] & 0xFF, reserved = le(boot, 14, 2), fats = boot[16] & 0xFF;
		int rootEntries = le(boot, 17, 2), fatSize = le(boot, 22, 2);
		if ((boot[510] & 0xFF) != 0x55 || (boot[511] & 0xFF) != 0xAA || bytesPerSector != 512 || perCluster == 0 || fatSize == 0) {
			say(s, m + ": no FAT12/16 boot sector at block 0");
			return;
		}
		int sectors = le(boot, 19, 2) != 0 ? le(boot, 19, 2) : le(boot, 32, 4);
		say(s, String.format("%s: FAT boot sector: OEM \"%s\", %d bytes/sector, %d sectors/cluster, %d reserved, %d FAT(s) of %d sectors, %d root entries, %d sectors, label \"%s\", type \"%s\"",
				m, text(boot, 3, 8), bytesPerSector, perCluster, reserved, fats, fatSize, rootEntries, sectors, text(boot, 43, 11), text(boot, 54, 8)));
		int rootStart = reserved + fats * fatSize, rootSectors = (rootEntries * 32 + 511) / 512;
		byte[] root = read(s, m, rootStart, rootSectors);
		StringBuilder names = new StringBuilder(), longName = new StringBuilder();
		String firstFile = null;
		int firstCluster = 0, firstSize = 0;
		for (int off = 0; off < root.length && root[off] != 0; off += 32) {
			int attributes = root[off + 11] & 0xFF;
			if ((root[off] & 0xFF) == 0xE5) {
				longName.setLength(0);
			} else if (attributes == 0x0F) {
				StringBuilder part = new StringBuilder();
				for (int at : new int[] { 1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30 }) {
					int c = le(root, off + at, 2);
					if (c != 0 && c != 0xFFFF) {
						part.append((char) c);
					}
				}
				longName.insert(0, part);
			} else if ((attributes & 0x08) == 0) {
				String name = longName.length() > 0 ? longName.toString() : shortName(root, off);
				int size = le(root, off + 28, 4);
				boolean dir = (attributes & 0x10) != 0;
				names.append(names.length() > 0 ? ", " : "").append(name).append(dir ? "/" : " (" + size + " bytes)");
				if (!dir && size > 0 && firstFile == null) {
					firstFile = name;
					firstCluster = le(root, off + 26, 2);
					firstSize = size;
				}
				longName.setLength(0);
			}
		}
		say(s, m + ": root directory: " + (names.length() > 0 ? names : "empty"));
		int sector = rootStart + rootSectors + (firstCluster - 2) * perCluster;
		if (firstFile != null) {
			byte[] start = read(s, m, sector, 1);
			say(s, m + ": file " + firstFile + " begins \"" + escape(start, Math.min(firstSize, 48)) + "\"");
		}
		if (m.writable) {
			int last = m.blocks - 1;
			String pattern = "stand-in device wrote block " + last + "; ";
			byte[] block = repeat(pattern, 512);
			write(s, m, last, block);
			byte[] back = read(s, m, last, 1);
			say(s, m + ": wrote block " + last + " \"" + pattern + "...\" and read it back: " + (Arrays.equals(block, back) ? "the same" : "different"));
		}
		if (m.writable && firstFile != null) {
			byte[] cluster = repeat("stand-in device changed this file; ", perCluster * 512);
			write(s, m, sector, cluster);
			say(s, m + ": changed file " + firstFile + ": wrote its first cluster (" + perCluster + " blocks from block " + sector + "), it now begins \""
					+ escape(cluster, Math.min(firstSize, 48)) + "\"");
		}
	}

	/** Asks for count blocks from addr and waits for all their bytes. */
	private byte[] read(DeviceSession s, Medium m, int addr, int count) throws IOException, InterruptedException {
		BlockingQueue<byte[]> in = this.data.get(s);
		in.clear();
		s.sendFrame(ByteWriter.KIND_CHANNEL, header(1, m, addr, count), 14);
		byte[] result = new byte[count * m.blockSize];
		for (int have = 0; have < result.length;) {
			byte[] d = in.poll(10, TimeUnit.SECONDS);
			if (d == null) {
				throw new IOException("no answer to the read of block " + addr + " (" + have + " of " + result.length + " bytes)");
			}
			if (be(d, 4, 2) == m.fileId) {
				int n = Math.min(d.length - 6, result.length - have);
				System.arraycopy(d, 6, result, have, n);
				have += n;
			}
		}
		return result;
	}

	/** Writes whole blocks from addr: the write request, then the data in frames of up to 2048 bytes. */
	private void write(DeviceSession s, Medium m, int addr, byte[] blocks) throws IOException {
		s.sendFrame(ByteWriter.KIND_CHANNEL, header(3, m, addr, blocks.length / m.blockSize), 14);
		for (int at = 0; at < blocks.length; at += 2048) {
			byte[] frame = Arrays.copyOf(header(2, m, 0, 0), 6 + Math.min(2048, blocks.length - at));
			System.arraycopy(blocks, at, frame, 6, frame.length - 6);
			s.sendFrame(ByteWriter.KIND_CHANNEL, frame, frame.length);
		}
	}

	private static byte[] repeat(String text, int length) {
		return Arrays.copyOf(text.repeat(length / text.length() + 1).getBytes(StandardCharsets.US_ASCII), length);
	}

	private static byte[] header(int channel, Medium m, int addr, int count) {
		return new byte[] { 0, (byte) channel, m.id, 6, (byte) (m.fileId >> 8), (byte) m.fileId,
				(byte) (addr >> 24), (byte) (addr >> 16), (byte) (addr >> 8), (byte) addr,
				(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count };
	}

	private static int be(byte[] b, int off, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			v = v << 8 | b[off + i] & 0xFF;
		}
		return v;
	}

	private static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = v << 8 | b[off + i] & 0xFF;
		}
		return v;
	}

	private static String text(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.ISO_8859_1).trim();
	}

	private static String shortName(byte[] b, int off) {
		String base = text(b, off, 8), ext = text(b, off + 8, 3);
		return ext.isEmpty() ? base : base + "." + ext;
	}

	private static String escape(byte[] b, int len) {
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int c = b[i] & 0xFF;
			t.append(c == '\n' ? "\\n" : c >= 32 && c < 127 ? String.valueOf((char) c) : String.format("\\x%02x", c));
		}
		return t.toString();
	}

	private void say(DeviceSession s, String text) {
		this.reports.add(text);
		s.say(text);
	}
}
