package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bitmap fonts PixelFontRenderer draws with. Glyph rows are stored left pixel first, most
 * significant bit first; each char has two metric bytes: width, then x offset.
 * <ul>
 * <li>font32.dat: chars 30..255, all metrics, then 128 glyph bytes each (32 rows of 4 bytes).</li>
 * <li>font16.dat: chars 1..255, all metrics, then 32 glyph bytes each (16 rows of 2 bytes); then
 * chars 32..126 the same way with 8 glyph bytes each (8 rows of 1 byte).</li>
 * <li>extfont.fnt and dynamic.fnt: a 16-byte header starting with the big-endian entry count, then
 * the sorted 4-byte entries (char code in the high 16 bits, width in bits 8-15), then the glyphs:
 * 160 bytes each in extfont.fnt (16 px then 32 px), 32 bytes each in dynamic.fnt.</li>
 * </ul>
 * A fixed font whose file is not there is rasterised from the MONOSPACED system font, as
 * PixelFontRenderer does for chars no table holds.
 */
public final class FontData {
	private static final int LARGE_FIRST = 30, LARGE_COUNT = 226;
	private static final int SMALL_FIRST = 1, SMALL_COUNT = 255;
	private static final int TINY_FIRST = 32, TINY_COUNT = 95;

	public static byte[] font32;
	public static byte[] font16;
	public static byte[] extFont;
	public static byte[] dynamicFont;
	/** The 32-px font file; null while only system-font glyphs are in use. */
	public static byte[] glyphData;

	public static byte[] largeGlyphs, largeMetrics;
	public static byte[] smallGlyphs, smallMetrics;
	public static byte[] tinyGlyphs, tinyMetrics;

	public static byte[] unicodeTable = new byte[16];
	public static int unicodeCount;
	public static int unicodeGlyphStart;
	public static byte[] smallUnicodeTable = new byte[16];
	public static int smallUnicodeCount;
	public static int smallUnicodeGlyphStart;

	/** Reads the three font files from /resources/ on the class path and builds the tables. */
	public static void load(String largeName, String smallName, String extName) {
		font32 = read(largeName);
		font16 = read(smallName);
		extFont = read(extName);
		initFonts();
		if (extFont != null) {
			initExtFont();
		}
	}

	/** Called when new font files have arrived: rebuilds the fixed fonts and the unicode table. */
	public static void initExtFont() {
		initFonts();
		unicodeTable = extFont;
		unicodeCount = FileTransfer.readInt(extFont, 0);
		unicodeGlyphStart = 16 + 4 * unicodeCount;
	}

	public static void initDynamicFont() {
		smallUnicodeTable = dynamicFont;
		smallUnicodeCount = FileTransfer.readInt(dynamicFont, 0);
		smallUnicodeGlyphStart = 16 + 4 * smallUnicodeCount;
	}

	private static void initFonts() {
		largeMetrics = new byte[2 * LARGE_COUNT];
		largeGlyphs = new byte[128 * LARGE_COUNT];
		smallMetrics = new byte[2 * SMALL_COUNT];
		smallGlyphs = new byte[32 * SMALL_COUNT];
		tinyMetrics = new byte[2 * TINY_COUNT];
		tinyGlyphs = new byte[8 * TINY_COUNT];
		if (font32 != null) {
			split(font32, 0, LARGE_COUNT, 128, largeMetrics, largeGlyphs);
		} else {
			rasterise(32, 27, LARGE_FIRST, LARGE_COUNT, largeMetrics, largeGlyphs);
		}
		if (font16 != null) {
			split(font16, split(font16, 0, SMALL_COUNT, 32, smallMetrics, smallGlyphs), TINY_COUNT, 8, tinyMetrics, tinyGlyphs);
		} else {
			rasterise(16, 13, SMALL_FIRST, SMALL_COUNT, smallMetrics, smallGlyphs);
			rasterise(8, 8, TINY_FIRST, TINY_COUNT, tinyMetrics, tinyGlyphs);
		}
		glyphData = font32;
	}

	private static int split(byte[] file, int off, int count, int glyphSize, byte[] metrics, byte[] glyphs) {
		System.arraycopy(file, off, metrics, 0, 2 * count);
		off += 2 * count;
		System.arraycopy(file, off, glyphs, 0, glyphSize * count);
		return off + glyphSize * count;
	}

	private static void rasterise(int size, int points, int first, int count, byte[] metrics, byte[] glyphs) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font("MONOSPACED", Font.PLAIN, points));
		FontMetrics fm = g.getFontMetrics();
		int rowBytes = size / 8;
		for (int i = 0; i < count; i++) {
			char c = (char) (first + i);
			g.setColor(Color.black);
			g.fillRect(0, 0, size, size);
			g.setColor(Color.white);
			g.drawString(String.valueOf(c), 0, Math.min(fm.getAscent(), size - 1));
			metrics[2 * i] = (byte) Math.min(size, fm.charWidth(c));
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (image.getRaster().getSample(x, y, 0) > 127) {
						glyphs[i * size * rowBytes + y * rowBytes + x / 8] |= 0x80 >> (x % 8);
					}
				}
			}
		}
		g.dispose();
	}

	private static byte[] read(String name) {
		InputStream in = FontData.class.getResourceAsStream("/resources/" + name);
		if (in == null) {
			return null;
		}
		try {
			try {
				return in.readAllBytes();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
