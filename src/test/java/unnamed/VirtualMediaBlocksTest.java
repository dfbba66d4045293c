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
	private final StreamChannel media = new StreamChannel();
	{
		media.channel.source = new BlockSource() {
			public int read2(byte[] data, int len) {
				return -1;
			}

			public int write2(byte[] data, int len) {
				byte[] copy = new byte[len];
				System.arraycopy(data, 0, copy, 0, len);
				sent.add(copy);
				return len;
			}

			public int length() {
				return -1;
			}
		};
	}

	private int mount(int fileId, int method, long handle, String path) {
		ImageOperation op = new ImageOperation();
		op.setFileId(fileId);
		op.setMethod(method);
		op.setHandle(handle);
		op.setPath(path);
		op.setImageName(path);
		return media.submit(op);
	}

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
		sent.clear();
		media.dispatch(StreamChannel.READ_REQUEST, request(1, fileId, addr, count), 14);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] piece : sent) {
			assertArrayEquals(new byte[] { 0, 2, 9, 6, 0, (byte) fileId }, java.util.Arrays.copyOf(piece, 6));
			assertTrue(piece.length <= 6 + 950);
			data.write(piece, 6, piece.length - 6);
		}
		return data.toByteArray();
	}

	private static int u16(byte[] b, int off) {
		return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8;
	}

	@Test
	public void folderIsServedAsFat16DiskBuiltFromItsFiles() throws Exception {
		File dir = tmp.newFolder("share");
		Files.write(new File(dir, "a.txt").toPath(), "hello world\n".getBytes("US-ASCII"));
		byte[] big = new byte[100000];
		for (int n = 0; n < big.length; n++)
			big[n] = (byte) (n * 31 + n / 512);
		Files.write(new File(dir, "Long Name Document.dat").toPath(), big);
		assertEquals(4, mount(4, 5, 2147200000L, dir.getPath()));

		byte[] boot = read(4, 0, 1);
		assertEquals(512, u16(boot, 11));
		assertEquals("FAT16   ", new String(boot, 54, 8, "US-ASCII"));
		assertEquals(0x55, boot[510] & 0xFF);
		assertEquals(0xAA, boot[511] & 0xFF);
		int perCluster = boot[13] & 0xFF;
		int rootStart = u16(boot, 14) + (boot[16] & 0xFF) * u16(boot, 22);
		int dataStart = rootStart + u16(boot, 17) * 32 / 512;

		// root directory: long names in VFAT slots before each 8.3 entry
		byte[] root = read(4, rootStart, 1);
		List<String> names = new ArrayList<String>();
		StringBuilder name = new StringBuilder();
		int bigCluster = -1;
		for (int off = 0; root[off] != 0; off += 32) {
			if (root[off + 11] == 0x0F) {
				StringBuilder part = new StringBuilder();
				for (int at : new int[] { 1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30 })
					if (u16(root, off + at) != 0 && u16(root, off + at) != 0xFFFF)
						part.append((char) u16(root, off + at));
				name.insert(0, part);
				continue;
			}
			names.add(name.toString());
			if (name.toString().startsWith("Long"))
				bigCluster = u16(root, off + 26);
			assertEquals(name.toString().startsWith("Long") ? big.length : 12, root[off + 28] & 0xFF | (root[off + 29] & 0xFF) << 8 | (root[off + 30] & 0xFF) << 16);
			name.setLength(0);
		}
		assertTrue(names.contains("a.txt"));
		assertTrue(names.contains("Long Name Document.dat"));

		// the file's content, read from the host file on demand: its first and its second cluster
		int first = dataStart + (bigCluster - 2) * perCluster;
		assertArrayEquals(java.util.Arrays.copyOfRange(big, 0, 1024), read(4, first, 2));
		byte[] fat = read(4, u16(boot, 14) + bigCluster * 2 / 512, 1);
		int second = dataStart + (u16(fat, bigCluster * 2 % 512) - 2) * perCluster;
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
		body[5] = 5;
		for (int n = 6; n < body.length; n++)
			body[n] = (byte) n;
		media.dispatch(StreamChannel.WRITE_REQUEST, request(3, 5, 70000, 2), 14);
		media.dispatch(StreamChannel.DATA, body, 6 + 300);
		System.arraycopy(body, 6 + 300, body, 6, 1024 - 300);
		media.dispatch(StreamChannel.DATA, body, 6 + 1024 - 300);
		byte[] expected = new byte[1024];
		for (int n = 0; n < 1024; n++)
			expected[n] = (byte) (n + 6);
		assertArrayEquals(expected, read(5, 70000, 2));
	}

	@Test
	public void binImageServesTheUserDataOfEachRawSector() throws Exception {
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
		assertEquals(3 * 2048, media.getEntry(6).state.operation.getHandle());
		byte[] expected = new byte[2048];
		java.util.Arrays.fill(expected, (byte) 0x42);
		assertArrayEquals(expected, read(6, 2, 1));
	}
}
