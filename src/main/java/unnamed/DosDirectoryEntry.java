/*
 * Parses and builds FAT directory slots one 32-byte record at a time, keeping state between calls.
 * While reading, long name slots are gathered into lfnChars until an 8.3 slot arrives. The long
 * name is kept only if the sequence and the checksum check out. While writing, the written counter
 * lets one entry span two sector buffers. setName derives the 8.3 bytes that writeEntries and
 * checksum use, and setTime and hasChanged share the packed FAT date and time format.
 */
package unnamed;

import java.util.Calendar;
import java.util.Locale;

/**
 * One FAT directory entry: the 32-byte 8.3 slot and the long file name slots (VFAT) before it.
 * readEntry parses slot by slot and reports statusFound when an 8.3 slot completes an entry;
 * writeEntries writes the long name slots and the 8.3 slot, continuing in the next sector when the
 * current one is full.
 */
final class DosDirectoryEntry {
	/** selectors for setTime */
	static final int timeWrite = 1;
	static final int timeCreate = 2;

	/** readEntry: an 8.3 slot completed an entry */
	static final int statusFound = 1;
	/** writeEntries: the sector ended before all slots were written */
	static final int statusError = -1;

	/**
	 * These are the byte offsets of the 13 UTF-16 characters in a long name slot: five at 1, six
	 * at 14, two at 28.
	 */
	private static final int[] LFN_OFFSETS = { 1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30 };

	byte[] shortName = new byte[11];
	int attributes;
	int clusterLow;
	int clusterHigh;
	/** scratch: the parent directory's cluster while building the volume */
	int parentCluster;
	int fileSize;
	/**
	 * This is byte 12 of the 8.3 slot. Bit 0x08 shows the base in lower case and 0x10 shows the
	 * extension in lower case.
	 */
	private int caseFlags;
	private int createTime;
	private int createDate;
	private int accessDate;
	private int writeTime;
	private int writeDate;
	private String longName;

	/* long name slots gathered by readEntry */
	private char[] lfnChars;
	/**
	 * This is the sequence number the next long name slot must carry. It counts down to 0 once
	 * slot 1 has been read.
	 */
	private int lfnNext;
	private int lfnChecksum;

	/* slots already written by writeEntries */
	private int written;

	final void reset() {
		java.util.Arrays.fill(shortName, (byte) 0);
		attributes = 0;
		clusterLow = 0;
		clusterHigh = 0;
		parentCluster = 0;
		fileSize = 0;
		caseFlags = 0;
		createTime = createDate = accessDate = writeTime = writeDate = 0;
		longName = null;
		lfnChars = null;
		written = 0;
	}

	final int readEntry(byte[] buf, int off) {
		System.arraycopy(buf, off, shortName, 0, 11);
		int attr = buf[off + 11] & 0xFF;
		// A first byte of 0 marks an unused slot, and any partly gathered long name is dropped.
		if (shortName[0] == 0) {
			lfnChars = null;
			return 0;
		}
		if (attr == 0x0F) {
			int seq = buf[off] & 0xFF;
			int n = seq & 0x1F;
			// A deleted slot (0xE5) or sequence number 0 cannot belong to a long name.
			if (seq == 0xE5 || n == 0) {
				lfnChars = null;
				return 0;
			}
			// Bit 0x40 marks the last part of the name, which is stored first. For example, seq
			// 0x42 means 2 slots, so 26 chars are allocated.
			if ((seq & 0x40) != 0) {
				lfnChars = new char[n * 13];
				lfnNext = n;
				lfnChecksum = buf[off + 13] & 0xFF;
			}
			// A slot that is out of order, or whose checksum differs from the first slot's,
			// discards the whole gathered name.
			if (lfnChars == null || n != lfnNext || lfnChecksum != (buf[off + 13] & 0xFF)) {
				lfnChars = null;
				return 0;
			}
			for (int k = 0; k < 13; k++) {
				// Slot n holds characters (n-1)*13 to (n-1)*13+12, so slots in descending order
				// fill the array from the back.
				lfnChars[(n - 1) * 13 + k] = (char) BufferUtil.readShort(buf, off + LFN_OFFSETS[k]);
			}
			lfnNext = n - 1;
			return 0;
		}
		if ((attr & 0x08) != 0) {
			// volume label
			lfnChars = null;
			return 0;
		}
		attributes = attr;
		caseFlags = buf[off + 12] & 0xFF;
		createTime = BufferUtil.readShort(buf, off + 14);
		createDate = BufferUtil.readShort(buf, off + 16);
		accessDate = BufferUtil.readShort(buf, off + 18);
		clusterHigh = BufferUtil.readShort(buf, off + 20);
		writeTime = BufferUtil.readShort(buf, off + 22);
		writeDate = BufferUtil.readShort(buf, off + 24);
		clusterLow = BufferUtil.readShort(buf, off + 26);
		fileSize = BufferUtil.readInt(buf, off + 28);
		longName = null;
		// The long name is used only when every slot down to 1 was seen and its checksum matches
		// this 8.3 name. It ends at the first zero char.
		if (lfnChars != null && lfnNext == 0 && lfnChecksum == checksum(shortName)) {
			int len = 0;
			while (len < lfnChars.length && lfnChars[len] != 0)
				len++;
			longName = new String(lfnChars, 0, len);
		}
		lfnChars = null;
		return statusFound;
	}

	/** The entry names a file or folder (not free, not deleted). */
	static boolean isActiveEntry(byte[] shortName) {
		return shortName[0] != 0 && shortName[0] != (byte) 0xE5;
	}

	final int getCluster() {
		// The high 16 bits come from offset 20 and the low 16 bits from offset 26.
		return (clusterHigh << 16) | (clusterLow & 0xFFFF);
	}

	final String getName() {
		return longName != null ? longName : getShortName();
	}

	private String getShortName() {
		StringBuilder base = new StringBuilder();
		for (int k = 0; k < 8; k++)
			base.append((char) (shortName[k] & 0xFF));
		// In the 8.3 bytes, 0x05 stands for a real first byte of 0xE5, so the entry is not taken
		// as deleted. setName does the reverse mapping.
		if (base.charAt(0) == 0x05)
			base.setCharAt(0, (char) 0xE5);
		String b = rtrim(base.toString());
		StringBuilder ext = new StringBuilder();
		for (int k = 8; k < 11; k++)
			ext.append((char) (shortName[k] & 0xFF));
		String e = rtrim(ext.toString());
		if ((caseFlags & 0x08) != 0)
			b = b.toLowerCase(Locale.ROOT);
		if ((caseFlags & 0x10) != 0)
			e = e.toLowerCase(Locale.ROOT);
		return e.length() == 0 ? b : b + "." + e;
	}

	private static String rtrim(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ')
			end--;
		return s.substring(0, end);
	}

	final boolean matchesName(String name) {
		if (shortName[0] == (byte) 0xE5)
			return false;
		// The long name and the 8.3 name both match, ignoring case.
		return name.equalsIgnoreCase(getName()) || name.equalsIgnoreCase(getShortName());
	}

	/** Sets the long name and derives the 8.3 name; a name that is a plain upper-case 8.3 name gets no long name. */
	final void setName(String name) {
		reset();
		String up = name.toUpperCase(Locale.ROOT);
		int dot = up.lastIndexOf('.');
		String base = dot > 0 ? up.substring(0, dot) : up;
		String ext = dot > 0 ? up.substring(dot + 1) : "";
		// If the upper-cased name already fits 8.3, it becomes the short name, and a long name is
		// kept only when the case differs. For example, "readme.txt" gets short README/TXT plus
		// long "readme.txt".
		if (base.length() >= 1 && base.length() <= 8 && ext.length() <= 3 && isValid83(base) && isValid83(ext)) {
			if (!name.equals(up))
				longName = name;
		} else {
			// Invalid chars become '_', and spaces and dots are dropped. The base keeps 2 chars
			// plus 4 hex digits of the name's hash plus "~1". For example, "My Document.docx"
			// gives base MY, then the hash digits, then ~1, with extension DOC.
			longName = name;
			base = strip(base);
			ext = strip(ext);
			if (ext.length() > 3)
				ext = ext.substring(0, 3);
			if (base.length() > 2)
				base = base.substring(0, 2);
			// OR-ing in 0x10000 makes five hex digits, so substring(1) keeps exactly four,
			// including leading zeros.
			String hash = Integer.toHexString(0x10000 | (name.hashCode() & 0xFFFF)).substring(1).toUpperCase(Locale.ROOT);
			base = base + hash + "~1";
		}
		BufferUtil.putString(base, shortName, 8);
		byte[] e = new byte[3];
		BufferUtil.putString(ext, e, 3);
		System.arraycopy(e, 0, shortName, 8, 3);
		if (shortName[0] == (byte) 0xE5)
			shortName[0] = 0x05;
	}

	private static boolean isValid83(String s) {
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (!(c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "$%'-_@~`!(){}^#&".indexOf(c) >= 0))
				return false;
		}
		return true;
	}

	private static String strip(String s) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (isValid83(String.valueOf(c)))
				sb.append(c);
			else if (c != ' ' && c != '.')
				sb.append('_');
		}
		return sb.toString();
	}

	/** Stamps the write or create time; 0 means now. */
	final void setTime(int which, long millis) {
		Calendar c = Calendar.getInstance();
		if (millis != 0L)
			c.setTimeInMillis(millis);
		// The date packs year-1980 into bits 9-15, the month into 5-8 and the day into 0-4, and
		// years before 1980 clamp to 0. The time packs the hour into 11-15, the minute into 5-10
		// and seconds/2 into 0-4. For example, 14:30:59 gives 14<<11 | 30<<5 | 29.
		int date = Math.max(0, c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH);
		int time = c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
		if (which == timeCreate) {
			createDate = date;
			createTime = time;
		} else {
			writeDate = date;
			writeTime = time;
		}
		// The access date is stamped with either time.
		accessDate = date;
	}

	/** The host file's time differs from the entry's write time. */
	final boolean hasChanged(long hostLastModified) {
		int d = writeDate, t = writeTime;
		// The host time is packed through setTime and the entry's own values are then restored.
		// The comparison therefore works at the 2-second FAT resolution, and the entry is left
		// unchanged.
		setTime(timeWrite, hostLastModified);
		boolean changed = d != writeDate || t != writeTime;
		writeDate = d;
		writeTime = t;
		return changed;
	}

	private static int checksum(byte[] name) {
		int sum = 0;
		for (int k = 0; k < 11; k++)
			sum = (((sum & 1) << 7) + ((sum & 0xFF) >> 1) + (name[k] & 0xFF)) & 0xFF;
		return sum;
	}

	private int lfnSlots() {
		// This is the number of slots rounded up: a 14-char name needs 2.
		return longName == null ? 0 : (longName.length() + 12) / 13;
	}

	final int writeEntries(byte[] buf, int off) {
		int slots = lfnSlots();
		int sum = checksum(shortName);
		// The written counter survives a statusError return, so calling again with the next sector
		// resumes at the slot that did not fit. It goes back to 0 only once the 8.3 slot is
		// written.
		while (written <= slots) {
			if (off + 32 > buf.length)
				return statusError;
			if (written < slots) {
				int n = slots - written;
				java.util.Arrays.fill(buf, off, off + 32, (byte) 0);
				// Slots are written highest number first, and the first one carries the 0x40
				// last-part flag.
				buf[off] = (byte) (n | (written == 0 ? 0x40 : 0));
				buf[off + 11] = 0x0F;
				buf[off + 13] = (byte) sum;
				for (int k = 0; k < 13; k++) {
					int idx = (n - 1) * 13 + k;
					// After the name comes one 0 terminator, then 0xFFFF padding. For example, a
					// 14-char name puts char 13 and a 0 in slot 2, then 11 × 0xFFFF.
					int ch = idx < longName.length() ? longName.charAt(idx) : idx == longName.length() ? 0 : 0xFFFF;
					BufferUtil.writeShort(buf, off + LFN_OFFSETS[k], ch);
				}
			} else {
				writeEntry(buf, off);
			}
			off += 32;
			written++;
		}
		written = 0;
		return statusFound;
	}

	final void writeEntry(byte[] buf, int off) {
		System.arraycopy(shortName, 0, buf, off, 11);
		buf[off + 11] = (byte) attributes;
		buf[off + 12] = (byte) caseFlags;
		buf[off + 13] = 0;
		BufferUtil.writeShort(buf, off + 14, createTime);
		BufferUtil.writeShort(buf, off + 16, createDate);
		BufferUtil.writeShort(buf, off + 18, accessDate);
		BufferUtil.writeShort(buf, off + 20, clusterHigh);
		BufferUtil.writeShort(buf, off + 22, writeTime);
		BufferUtil.writeShort(buf, off + 24, writeDate);
		BufferUtil.writeShort(buf, off + 26, clusterLow);
		BufferUtil.writeInt(buf, off + 28, fileSize);
	}

	static String getParentPath(String path) {
		int idx = path.lastIndexOf('\\');
		// "\\A\\B" gives "\\A", while "\\A" or a path without '\\' gives "\\".
		return idx <= 0 ? "\\" : path.substring(0, idx);
	}

	static String getBaseName(String path) {
		// With no '\\', lastIndexOf returns -1, so the whole path is returned.
		return path.substring(path.lastIndexOf('\\') + 1);
	}

	static DosDirectoryEntry getDotEntry() {
		return dotEntry(".");
	}

	static DosDirectoryEntry getDotDotEntry() {
		return dotEntry("..");
	}

	private static DosDirectoryEntry dotEntry(String name) {
		DosDirectoryEntry e = new DosDirectoryEntry();
		BufferUtil.putString(name, e.shortName, 11);
		// Attribute 0x10 marks a directory, and both times are set to now.
		e.attributes = 0x10;
		e.setTime(timeCreate, 0L);
		e.setTime(timeWrite, 0L);
		return e;
	}
}
