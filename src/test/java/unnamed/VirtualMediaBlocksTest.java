/*
 * Checks StreamChannel's block service for mounted media without a device. An instance initializer
 * gives the channel a BlockSource that reads nothing and copies each answer into sent. mount
 * submits an ImageOperation, and read sends a read request through dispatch, checks each answer's
 * header and joins their data. The tests walk a FAT16 volume built from a folder, write blocks to
 * a writable folder and read them back, read a raw CD image, make an image file from a folder, and
 * use FatVolume on a DeviceIoFile directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VirtualMediaBlocksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The mounts of one session; the answers to the device are kept instead of sent. */
	private final List<byte[]> sent = new ArrayList<byte[]>();
	/**
	 * JUnit makes a new instance for each test, so each test starts with its own channel, no
	 * mounts and an empty sent list.
	 */
	private final StreamChannel media = new StreamChannel();
	{
		media.channel.source = new BlockSource() {
			public int read(byte[] data, int len) {
				return -1;
			}

			public int write(byte[] data, int len) {
				// Copies only the first len bytes, so each entry has exactly one answer's length,
				// which read relies on to size the data.
				byte[] copy = new byte[len];
				System.arraycopy(data, 0, copy, 0, len);
				sent.add(copy);
				return len;
			}

			public int readInt() {
				return -1;
			}
		};
	}

	/**
	 * Returns submit's result; the tests expect fileId on success and a value below zero on
	 * failure.
	 */
	private int mount(int fileId, int method, long size, String path) {
		ImageOperation op = new ImageOperation();
		op.setFileId(fileId);
		op.setMethod(method);
		op.setSize(size);
		op.setPath(path);
		op.setImageName(path);
		return media.submit(op);
	}

	/**
	 * Builds a 14-byte request: kind at byte 1, bytes 9 and 6 at 2 and 3, fileId as a short at 4,
	 * block address as an int at 6 and block count as an int at 10, each in ByteWriter's byte
	 * order.
	 */
	private static byte[] request(int kind, int fileId, int addr, int count) {
		byte[] body = new byte[14];
		body[1] = (byte) kind;
		body[2] = 9;
		body[3] = 6;
		ByteWriter.writeShort(fileId, body, 4);
		ByteWriter.writeInt(addr, body, 6);
		ByteWriter.writeInt(count, body, 10);
		return body;
	}

	/** Asks for blocks as the device does and joins the data of the answer's pieces. */
	private byte[] read(int fileId, int addr, int count) {
		// Cleared first so that only this request's answers are joined.
		sent.clear();
		media.dispatch(StreamChannel.READ_REQUEST, request(1, fileId, addr, count), 14);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] piece : sent) {
			assertArrayEquals(new byte[] { 0, 2, 9, 6, 0, (byte) fileId }, java.util.Arrays.copyOf(piece, 6));
			// Each answer carries at most 950 data bytes after its 6-byte header, so one block
			// read can arrive in several pieces.
			assertTrue(piece.length <= 6 + 950);
			data.write(piece, 6, piece.length - 6);
		}
		return data.toByteArray();
	}

	private static int u16(byte[] b, int off) {
		// Reads little-endian, the order in which FAT stores its fields.
		return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8;
	}

	@Test
	public void folderFileSpanningClustersIsReadAlongItsFatChain() throws Exception {
		File dir = tmp.newFolder("share");
		byte[] big = new byte[100000];
		for (int n = 0; n < big.length; n++)
			big[n] = (byte) (n * 31 + n / 512);
		Files.write(new File(dir, "Long Name Document.dat").toPath(), big);
		assertEquals(4, mount(4, 5, 2147200000L, dir.getPath()));

		// FAT16 layout: boot sector, FAT, 32 root directory sectors, then clusters from 2
		byte[] boot = read(4, 0, 1);
		// These are FAT boot sector fields: 11 bytes per sector, 13 sectors per cluster, 14
		// reserved sectors, 16 FAT count, 17 root entries, 22 sectors per FAT, 54 the type text.
		assertEquals(512, u16(boot, 11));
		assertEquals("FAT16   ", new String(boot, 54, 8, "US-ASCII"));
		int perCluster = boot[13] & 0xFF;
		// The root directory starts after the reserved sectors and all FAT copies.
		int rootStart = u16(boot, 14) + (boot[16] & 0xFF) * u16(boot, 22);
		// Each root entry is 32 bytes, so 512 entries take 32 sectors.
		int dataStart = rootStart + u16(boot, 17) * 32 / 512;
		byte[] root = read(4, rootStart, 1);
		int entry = 0;
		// Attribute 0x0F at offset 11 marks long-name entries, which come before the short entry
		// of a long name such as this one.
		while (root[entry + 11] == 0x0F)
			entry += 32;
		// The size at offset 28 is four bytes; three suffice because 100000 is below 2^24.
		assertEquals(big.length, root[entry + 28] & 0xFF | (root[entry + 29] & 0xFF) << 8 | (root[entry + 30] & 0xFF) << 16);
		int cluster = u16(root, entry + 26);

		// the file's content, read from the host file on demand: its first and its second cluster
		int first = dataStart + (cluster - 2) * perCluster;
		// The first 1024 bytes are the first two sectors of the file's first cluster.
		assertArrayEquals(java.util.Arrays.copyOfRange(big, 0, 1024), read(4, first, 2));
		// Each FAT16 entry is 2 bytes: cluster × 2 / 512 picks the sector of the first FAT, and
		// cluster × 2 % 512 the offset within it.
		byte[] fat = read(4, u16(boot, 14) + cluster * 2 / 512, 1);
		int second = dataStart + (u16(fat, cluster * 2 % 512) - 2) * perCluster;
		// at is the file offset of the second cluster's second sector, one cluster plus 512 bytes;
		// with 4 sectors a cluster it would be 2560.
		int at = perCluster * 512 + 512;
		assertArrayEquals(java.util.Arrays.copyOfRange(big, at, at + 512), read(4, second + 1, 1));
	}

	@Test
	public void blocksWrittenToAWritableFolderAreReadBack() throws Exception {
		File dir = tmp.newFolder("rw");
		assertEquals(5, mount(5, 6, 2147200000L, dir.getPath()));
		byte[] body = new byte[6 + 1024];
		body[1] = 2;
		body[2] = 9;
		body[3] = 6;
		// These are the same leading six bytes the answers in read carry, with fileId 5 at byte 5.
		body[5] = 5;
		for (int n = 6; n < body.length; n++)
			body[n] = (byte) n;
		// A write of 2 blocks at address 70000, whose 1024 bytes then arrive as two DATA messages
		// of 300 and 724 bytes.
		media.dispatch(StreamChannel.WRITE_REQUEST, request(3, 5, 70000, 2), 14);
		media.dispatch(StreamChannel.DATA, body, 6 + 300);
		// Moves the 724 unsent bytes up behind the header, so the second DATA message carries data
		// bytes 300 to 1023.
		System.arraycopy(body, 6 + 300, body, 6, 1024 - 300);
		media.dispatch(StreamChannel.DATA, body, 6 + 1024 - 300);
		byte[] expected = new byte[1024];
		for (int n = 0; n < 1024; n++)
			expected[n] = (byte) (n + 6);
		assertArrayEquals(expected, read(5, 70000, 2));
	}

	@Test
	public void binImageServesTheUserDataOfEachRawSector() throws Exception {
		// Builds three raw 2352-byte CD sectors: sync bytes FF at 1 to 10, mode 1 at 15, then 2048
		// user data bytes from 16 filled with 0x40 + the sector number.
		byte[] bin = new byte[3 * 2352];
		for (int s = 0; s < 3; s++) {
			for (int n = 1; n <= 10; n++)
				bin[s * 2352 + n] = (byte) 0xFF;
			bin[s * 2352 + 15] = 1;
			java.util.Arrays.fill(bin, s * 2352 + 16, s * 2352 + 16 + 2048, (byte) (0x40 + s));
		}
		File image = tmp.newFile("cd.bin");
		Files.write(image.toPath(), bin);
		assertEquals(6, mount(6, 7, 0, image.getPath()));
		// The size counts user data only: 3 × 2048.
		assertEquals(3 * 2048, media.getEntry(6).state.operation.getSize());
		byte[] expected = new byte[2048];
		java.util.Arrays.fill(expected, (byte) 0x42);
		// Block 2 is the third sector, so every byte is 0x42.
		assertArrayEquals(expected, read(6, 2, 1));
	}

	/** Makes an 8 MiB image file holding the folder's files, as the medium of fileId. */
	private int makeImage(int fileId, File dir) throws Exception {
		ImageOperation op = new ImageOperation();
		op.setFileId(fileId);
		op.setMethod(3);
		// 8 << 20 is 8 388 608 bytes.
		op.setSize(8 << 20);
		op.setPath(dir.getPath());
		op.setImageName(new File(tmp.getRoot(), "made" + fileId + ".img").getPath());
		return media.submit(op);
	}

	@Test
	public void imageMadeFromAFolderLeavesNoFileOpenAndFailsOnAFileItCannotRead() throws Exception {
		File dir = tmp.newFolder("tree");
		for (int n = 0; n < 20; n++)
			Files.write(new File(dir, "file" + n + ".txt").toPath(), ("file number " + n).getBytes("US-ASCII"));
		assertEquals(7, makeImage(7, dir));
		// Uses the real path, since the /proc links name real paths.
		String inside = dir.toPath().toRealPath().toString();
		int open = 0;
		// On Linux each entry of /proc/self/fd links to what that descriptor has open; any link
		// that points inside the folder is a file left open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// readSymbolicLink fails for a descriptor closed during the listing, and such
				// entries are skipped.
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(inside))
					open++;
			} catch (java.io.IOException gone) {
			}
		}
		assertEquals(0, open);
		// a link whose target is gone cannot be opened
		Files.createSymbolicLink(new File(dir, "moved.txt").toPath(), new File(dir, "nowhere.txt").toPath());
		// With the dangling link in the folder, the second image must fail with a result below
		// zero.
		assertTrue(makeImage(8, dir) < 0);
	}

	/** An empty 8 MiB FAT16 volume (2 sectors a cluster) kept in an image file. */
	private FatVolume volume(DeviceIoFile image) throws Exception {
		FatVolume volume = new FatVolume();
		volume.format(8 << 20);
		volume.loadLayout();
		volume.setDevice(image);
		image.sendCommand(volume, tmp.newFile("disk.img").getPath(), 2);
		return volume;
	}

	@Test
	public void fileWrittenFromTheMiddleOfABufferAcrossSectorsAndClustersKeepsItsBytes() throws Exception {
		DeviceIoFile image = new DeviceIoFile();
		FatVolume volume = volume(image);
		byte[] data = new byte[3000];
		for (int n = 0; n < data.length; n++)
			data[n] = (byte) (n * 7 + n / 512);
		int file = volume.open("\\DATA.BIN");
		// 700 bytes taken from buffer offset 500 end 188 bytes into the second sector, so the next
		// write starts mid-sector.
		assertEquals(700, volume.write(file, data, 500, 700));
		// File bytes 700 to 2499 come from buffer bytes 1200 to 2999, so the file as a whole holds
		// buffer bytes 500 to 2999.
		assertEquals(1800, volume.write(file, data, 1200, 1800));
		// the first file takes clusters 2, 3, 4 ... one after the other
		ByteArrayOutputStream sectors = new ByteArrayOutputStream();
		// Five sectors, 2560 bytes, cover the 2500 written: clusters 2 and 3 and the first sector
		// of 4, at 2 sectors a cluster.
		for (int s = 0; s < 5; s++)
			sectors.write(image.readBlock(volume.clusterOffset(2) + s));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 500, 3000), java.util.Arrays.copyOf(sectors.toByteArray(), 2500));
	}

	@Test
	public void pathInAFolderTheVolumeLacksIsNotCreated() throws Exception {
		FatVolume volume = volume(new DeviceIoFile());
		// A path under a folder that the empty volume lacks must give -2 rather than being
		// created.
		assertEquals(-2, volume.setLength("\\NOFOLDER\\A.TXT", 10, 0L));
	}
}
