/* Stand-in (not the device's own code), part of stubs.StandInDevice: the stand-in device's video encoder: it codes the pictures ScreenSource draws in the client's video format. */
package stubs;

import java.io.ByteArrayOutputStream;

/**
 * The stand-in device's video encoder: writes the macroblock format the client's JpegDecoder
 * reads (see unnamed.ByteWriter.SCREEN_VIDEO). Header: macroblock count (BE32) and the quality
 * word (BE32, 0: divisor 16, quality index 0, inter tables for chroma; bits 16-20 may carry
 * another divisor of the quantizers, 1-31). Then per macroblock a 2-bit prefix (01 next,
 * 11 + 7-bit x + 7-bit y at a position) and the six blocks Y0 Y1 Y2 Y3 Cb Cr
 * of a 16x16 YCbCr 4:2:0 macroblock, entropy-coded with the JPEG default (Annex K) Huffman tables;
 * bits MSB first in 32-bit words stored little-endian, 8 bytes of padding at the end.
 * <p>
 * Each 8x8 block is coded by its DC value only (all AC coefficients zero), so every 8x8 block
 * comes out flat in its average colour: exact for pictures made of 8-pixel-aligned areas.
 */
public final class VideoEncoder {
	/** DC quantizers of the decoder's tables at quality word 0: luma intra, chroma inter (intra flag off). */
	static final int DC_QUANT_LUMA = 20;
	static final int DC_QUANT_CHROMA = 31;

	private static final int[] DC_LUMA_BITS = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	private static final int[] DC_CHROMA_BITS = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
	private static final int[][] DC_LUMA = codes(DC_LUMA_BITS, 12);
	private static final int[][] DC_CHROMA = codes(DC_CHROMA_BITS, 12);
	/** End-of-block codes of the default AC tables: luma 1010, chroma 00. */
	private static final int[] EOB_LUMA = { 0xA, 4 };
	private static final int[] EOB_CHROMA = { 0x0, 2 };

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private long bits;
	private int bitCount;
	private int dcY;
	private int dcCb;
	private int dcCr;
	private int blocks;
	/** The quantizers' divisor (16 leaves the tables as they are) and the DC quantizers it gives. */
	private final int divisor;
	private final int quantLuma;
	private final int quantChroma;

	private VideoEncoder(int divisor) {
		this.divisor = divisor;
		this.quantLuma = (DC_QUANT_LUMA << 4) / divisor;
		this.quantChroma = (DC_QUANT_CHROMA << 4) / divisor;
	}

	/** Canonical codes [code, length] for the DC symbols 0..n-1 (values in order). */
	private static int[][] codes(int[] bitsPerLength, int n) {
		int[][] table = new int[n][2];
		int code = 0;
		int symbol = 0;
		for (int len = 1; len <= 16; len++) {
			for (int i = 0; i < bitsPerLength[len - 1]; i++) {
				table[symbol][0] = code++;
				table[symbol][1] = len;
				symbol++;
			}
			code <<= 1;
		}
		return table;
	}

	/**
	 * Encodes the macroblocks of rgb (width x height, 0xRRGGBB) listed as {x, y} in macroblock
	 * units; every one is written at its position.
	 */
	public static byte[] encode(int[] rgb, int width, int height, int[][] macroblocks) {
		return encode(rgb, width, height, macroblocks, 16);
	}

	/** As encode, with the quantizers divided by divisor / 16 (1-31), which the header carries. */
	public static byte[] encode(int[] rgb, int width, int height, int[][] macroblocks, int divisor) {
		VideoEncoder e = new VideoEncoder(divisor);
		for (int[] mb : macroblocks) {
			e.putBits(3, 2);
			e.putBits(mb[0], 7);
			e.putBits(mb[1], 7);
			e.macroblock(rgb, width, height, mb[0], mb[1]);
		}
		return e.finish();
	}

	/** Encodes the whole picture, macroblocks in raster order. */
	public static byte[] encodeAll(int[] rgb, int width, int height) {
		return encodeAll(rgb, width, height, 16);
	}

	/** Encodes the whole picture with the quantizers' divisor (see encode). */
	public static byte[] encodeAll(int[] rgb, int width, int height, int divisor) {
		int columns = (width + 15) / 16;
		int rows = (height + 15) / 16;
		int[][] all = new int[columns * rows][];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				all[y * columns + x] = new int[] { x, y };
			}
		}
		return encode(rgb, width, height, all, divisor);
	}

	private void macroblock(int[] rgb, int width, int height, int mx, int my) {
		int[] y = new int[4];
		int cb = 0;
		int cr = 0;
		for (int b = 0; b < 4; b++) {
			int x0 = mx * 16 + (b & 1) * 8;
			int y0 = my * 16 + (b >> 1) * 8;
			int sumY = 0;
			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 8; i++) {
					int p = pixel(rgb, width, height, x0 + i, y0 + j);
					int r = p >> 16 & 0xFF;
					int g = p >> 8 & 0xFF;
					int bl = p & 0xFF;
					sumY += 16 * 256 + 66 * r + 129 * g + 25 * bl;
					cb += 128 * 256 - 38 * r - 74 * g + 112 * bl;
					cr += 128 * 256 + 112 * r - 94 * g - 18 * bl;
				}
			}
			y[b] = Math.round(sumY / 64f / 256f);
		}
		for (int b = 0; b < 4; b++) {
			this.dcY = this.block(y[b], this.dcY, this.quantLuma, DC_LUMA, EOB_LUMA);
		}
		this.dcCb = this.block(Math.round(cb / 256f / 256f), this.dcCb, this.quantChroma, DC_CHROMA, EOB_CHROMA);
		this.dcCr = this.block(Math.round(cr / 256f / 256f), this.dcCr, this.quantChroma, DC_CHROMA, EOB_CHROMA);
		this.blocks++;
	}

	private static int pixel(int[] rgb, int width, int height, int x, int y) {
		return rgb[Math.min(y, height - 1) * width + Math.min(x, width - 1)];
	}

	/** Codes a flat block of the given value: the DC difference, then end of block. */
	private int block(int value, int prediction, int quant, int[][] dc, int[] eob) {
		int level = Math.round((value - 128) * 8f / quant);
		int diff = level - prediction;
		int size = diff == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
		this.putBits(dc[size][0], dc[size][1]);
		if (size > 0) {
			this.putBits(diff > 0 ? diff : diff + (1 << size) - 1, size);
		}
		this.putBits(eob[0], eob[1]);
		return level;
	}

	private void putBits(int value, int count) {
		this.bits = this.bits << count | value & ((1L << count) - 1);
		this.bitCount += count;
		while (this.bitCount >= 32) {
			this.word((int) (this.bits >>> (this.bitCount - 32)));
			this.bitCount -= 32;
		}
	}

	private void word(int w) {
		this.out.write(w);
		this.out.write(w >>> 8);
		this.out.write(w >>> 16);
		this.out.write(w >>> 24);
	}

	private byte[] finish() {
		if (this.bitCount > 0) {
			this.word((int) (this.bits << (32 - this.bitCount)));
			this.bitCount = 0;
		}
		this.word(0);
		this.word(0);
		byte[] body = this.out.toByteArray();
		byte[] frame = new byte[8 + body.length];
		frame[0] = (byte) (this.blocks >>> 24);
		frame[1] = (byte) (this.blocks >>> 16);
		frame[2] = (byte) (this.blocks >>> 8);
		frame[3] = (byte) this.blocks;
		frame[5] = (byte) (this.divisor == 16 ? 0 : this.divisor);
		System.arraycopy(body, 0, frame, 8, body.length);
		return frame;
	}
}
