package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.LinkedHashSet;

public final class PixelFontRenderer
{
	private int cursorX;
	private int cursorY;
	private int width;
	private int height;
	private char[] glyphBuffer;
	private boolean unicodeFlag;
	
	private Font smallFont;
	private Font largeFont;
	private BufferedImage smallImage;
	private BufferedImage largeImage;
	private Graphics2D smallGraphics;
	private Graphics2D largeGraphics;
	private char[] singleChar;

	public PixelFontRenderer()
	{
		this.glyphBuffer = new char[128];
		this.unicodeFlag = false;
		new LinkedHashSet<String>();
		this.smallFont = null;
	}
	
	final void init(final int n, final int n2) {
		if (0 < n && 0 < n2) {
			this.width = n;
			this.height = n2;
		}
		if (this.smallFont == null) {
			this.smallFont = new Font("MONOSPACED", Font.PLAIN, 13);
			this.largeFont = new Font("MONOSPACED", Font.PLAIN, 27);
			this.smallImage = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
			this.largeImage = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
			this.smallGraphics = this.smallImage.createGraphics();
			this.largeGraphics = this.largeImage.createGraphics();
			this.largeGraphics.setFont(this.largeFont);
			this.smallGraphics.setFont(this.smallFont);
			this.singleChar = new char[1];
		}
	}

	final int drawString(final Graphics gb, final int fontMode, final int x, final int y, final String s, final boolean bold) {
		int totalWidth = 0;
		final char[] charArray = s.toCharArray();
		if (null != charArray && 0 != charArray.length && 0 <= x && 0 <= y && x < this.width && y < this.height) {
			this.cursorX = x;
			this.cursorY = y;
			int n4 = 0;
			int n5 = charArray.length;
			int n6 = 1;
			this.unicodeFlag = false;
			// a leading FE FF marker switches to two chars (high byte, low byte) per code
			if (n5 > 1 && charArray[0] == '\u00fe' && charArray[1] == '\u00ff') {
				n4 = 2;
				n6 = 2;
				if (n5 % 2 != 0) {
					n5 = n5 / 2 << 1;
				}
				if (n5 > 3 && charArray[2] == '\u0002' && charArray[3] == '[') {
					this.unicodeFlag = true;
				}
			}
			for (int i = n4; i < n5; i += n6) {
				int index = charArray[i];
				if (n6 == 2) {
					if (index == 2) {
						index = 0;
					}
					if (i + 1 != charArray.length) {
						index = (index << 8 | charArray[i + 1]);
					}
					if (index == 23433) {
						index = 23433;
					}
				}
				else if (i + 1 < charArray.length && charArray[i] == '\u00fe' && charArray[i + 1] == '\u00ff') {
					n6 = 2;
					continue;
				}
				if (index == 10) {
					this.cursorX = x;
					if (fontMode == 2) {
						this.cursorY += 32;
					}
					else if (fontMode == 1) {
						this.cursorY += 16;
					}
				}
				else {
					switch (fontMode) {
						case 1: {
							final char c = (char)index;
							final int glyphWidth = charWidth(1, c, bold);
							int glyphOffset = 0;
							if ((c >> 8 & 0xFF) == 0x0) {
								glyphOffset = charOffset(1, c);
							}
							char glyph = c;
							if ((c >> 8 & 0xFF) != 0x0) {
								this.loadUnicodeGlyph(1, c, bold, this.glyphBuffer);
							}
							else {
								if ('\u0001' > c || '\u00ff' < c) {
									glyph = ' ';
								}
								final int start = glyph - 1 << 5;
								for (int k = 0; k < 32; ++k) {
									this.glyphBuffer[k] = (char)(FontData.smallGlyphs[start + k] & 0xFF);
									if (true == bold) {
										// bold: thicken each row by one pixel
										this.glyphBuffer[k] = (char)(this.glyphBuffer[k] | this.glyphBuffer[k] >> 1);
									}
								}
							}

							for (int n24 = 0; n24 <= 15; ++n24) {
								int n23 = 1 << 15 - glyphOffset;
								int n10;
								if ((n10 = (this.glyphBuffer[n24 << 1] << 8) + this.glyphBuffer[(n24 << 1) + 1]) != 0) {
									for (int n25 = 0; n25 < glyphWidth + glyphOffset; ++n25) {
										if ((n10 & n23) != 0x0) {
											plotPixel(gb, this.cursorX + n25, this.cursorY + n24);
										}
										n23 = (n23 >> 1 & Integer.MAX_VALUE);
									}
								}
							}
							this.cursorX += glyphWidth;
							totalWidth += charWidth(1, (char)index, bold);
							break;
						}
						case 2: {
							final char c = (char)index;
							final int glyphWidth = charWidth(2, c, bold);
							char glyph = c;
							if ((c >> 8 & 0xFF) != 0x0) {
								this.loadUnicodeGlyph(2, c, bold, this.glyphBuffer);
							}
							else {
								if ('\u001e' > c || '\u00ff' < c) {
									glyph = ' ';
								}
								final int start = glyph - 30 << 2 << 5;
								for (int k = 0; k < 128; ++k) {
									this.glyphBuffer[k] = (char)(FontData.largeGlyphs[start + k] & 0xFF);
									if (true == bold) {
										this.glyphBuffer[k] = (char)(this.glyphBuffer[k] | this.glyphBuffer[k] >> 1);
									}
								}
							}

							for (int k = 0; k <= 31; ++k) {
								int n17 = 1 << 31;
								int n11;
								if ((n11 = (this.glyphBuffer[k << 2] << 24) + (this.glyphBuffer[(k << 2) + 1] << 16) + (this.glyphBuffer[(k << 2) + 2] << 8) + this.glyphBuffer[(k << 2) + 3]) != 0) {
									for (int n20 = 0; n20 < glyphWidth; ++n20) {
										if ((n11 & n17) != 0x0) {
											plotPixel(gb, this.cursorX + n20, this.cursorY + k);
										}
										n17 = (n17 >> 1 & Integer.MAX_VALUE);
									}
								}
							}
							this.cursorX += glyphWidth;
							totalWidth += charWidth(2, (char)index, bold);
							break;
						}
						default: {
							final char c = (char)index;
							if (' ' <= c && '~' >= c) {
								final int glyphWidth = charWidth(3, c, bold);
								int glyphOffset = 0;
								if ((c >> 8 & 0xFF) == 0x0) {
									glyphOffset = charOffset(3, c);
								}
								char glyph = c;
								if (' ' > glyph || '~' < glyph) {
									glyph = ' ';
								}
								final int start = glyph - 32 << 3;
								for (int k = 0; k < 8; ++k) {
									this.glyphBuffer[k] = (char)(FontData.tinyGlyphs[start + k] & 0xFF);
									if (true == bold) {
										this.glyphBuffer[k] = (char)(this.glyphBuffer[k] | this.glyphBuffer[k] >> 1);
									}
								}

								for (int n29 = 0; n29 <= 7; ++n29) {
									int n26 = 1 << 7 - glyphOffset;
									char b2;
									if ((b2 = this.glyphBuffer[n29]) != '\0') {
										for (int n30 = 0; n30 < glyphWidth + glyphOffset; ++n30) {
											if ((b2 & n26) != 0x0) {
												plotPixel(gb, this.cursorX + n30, this.cursorY + n29);
											}
											n26 = (n26 >> 1 & 0x7FFF);
										}
									}
								}
								this.cursorX += glyphWidth + 1;
							}
							totalWidth += charWidth(3, (char)index, bold);
							break;
						}
					}
				}
			}
		}
		return totalWidth;
	}

	private static int charWidth(final int fontMode, final char c, final boolean bold) {
		int n2 = 0;
		switch (fontMode) {
			case 1: {
				if ((c >> 8 & 0xFF) != 0x0) {
					final int entry;
					if ((entry = findSmallUnicodeGlyph(c)) == -1) {
						if (c == '\u20ac') {
							n2 = 8;
						}
						else {
							n2 = 13;
						}
					}
					else {
						n2 = entry >>> 24;
					}
				}
				else if ('\u0001' <= c) {
					n2 = FontData.smallMetrics[c - '\u0001' << 1];
				}
				break;
			}
			case 2: {
				if ((c >> 8 & 0xFF) != 0x0) {
					n2 = 30;
				}
				else if ('\u001e' <= c) {
					n2 = FontData.largeMetrics[c - '\u001e' << 1];
				}
				break;
			}
			case 3: {
				if (' ' <= c) {
					n2 = FontData.tinyMetrics[c - ' ' << 1];
				}
				break;
			}
		}
		if (true == bold && 0 != n2) {
			++n2;
		}
		return n2;
	}
	
	private static int charOffset(final int fontMode, final char c) {
		byte b = 0;
		switch (fontMode) {
			case 1: {
				if ('\u0001' <= c) {
					b = FontData.smallMetrics[(c - '\u0001' << 1) + 1];
				}
				break;
			}
			case 2: {
				if ('\u001e' <= c) {
					b = FontData.largeMetrics[(c - '\u001e' << 1) + 1];
				}
				break;
			}
			case 3: {
				if (' ' <= c) {
					b = FontData.tinyMetrics[(c - ' ' << 1) + 1];
				}
				break;
			}
		}
		return b;
	}

	private void loadUnicodeGlyph(final int n, final char c, final boolean b, final char[] cs) {
		boolean b2 = false;
		if (n == 1) {
			int m = -1;
			if (!this.unicodeFlag) {
				m = findSmallUnicodeGlyph(c);
			}
			if (m >= 0) {
				for (int n2 = ((m & 0xFFFF) << 5) + FontData.smallUnicodeGlyphStart, i = 0; i < 32; ++i) {
					cs[i] = (char)(FontData.smallUnicodeTable[n2 + i] & 0xFF);
					if (true == b) {
						cs[i] |= cs[i] >> 1;
					}
				}
				b2 = true;
			}
			else {
				final int entry;
				if ((entry = findGlyphIndex(c)) >= 0) {
					for (int n3 = (entry & 0xFFFF) * 160 + FontData.unicodeGlyphStart, j = 0; j < 32; ++j) {
						cs[j] = (char)(FontData.unicodeTable[n3 + j] & 0xFF);
						if (true == b) {
							cs[j] |= cs[j] >> 1;
						}
					}
					b2 = true;
				}
			}
		}
		else {
			int entry2;
			if (n == 2 && (entry2 = findGlyphIndex(c)) >= 0) {
				for (int n4 = (entry2 & 0xFFFF) * 160 + FontData.unicodeGlyphStart + 32, k = 0; k < 128; ++k) {
					cs[k] = (char)(FontData.unicodeTable[n4 + k] & 0xFF);
					if (true == b) {
						cs[k] |= cs[k] >> 1;
					}
				}
				b2 = true;
			}
		}
		// no stored glyph: rasterize it with the system font
		if (b2 == false) {
			for (int l = 0; l < 128; ++l) {
				cs[l] = '\0';
			}
			final byte[] array = new byte[256];
			final int count = this.rasterizeChar(n, array, 0, c);
			for (int n5 = 0; n5 < count; ++n5) {
				cs[n5] = (char)(array[n5] & 0xFF);
				if (true == b) {
					cs[n5] |= cs[n5] >> 1;
				}
			}
		}
	}

	private static void plotPixel(final Graphics graphics, final int n, final int n2) {
		graphics.drawLine(n, n2, n, n2);
	}

	static int findGlyphIndex(final char c) {
		return searchGlyphTable(c, FontData.unicodeTable, FontData.unicodeCount);
	}

	private static int findSmallUnicodeGlyph(final char c) {
		return searchGlyphTable(c, FontData.smallUnicodeTable, FontData.smallUnicodeCount);
	}

	// binary search over 4-byte entries whose high 16 bits hold the char code
	private static int searchGlyphTable(final char c, final byte[] array, final int n) {
		int n3 = -1;
		int i = 0;
		int j = n - 1;
		char c2 = c;
		if (241 == (c2 >> 8 & 0xFF)) {
			c2 = (char)((c & 0xFF) << 8);
		}
		while (i <= j) {
			final int n6 = (j + i) / 2;
			final int entry;
			final int key;
			if ((key = (entry = FileTransfer.readInt(array, (n6 << 2) + 16)) >> 16 & 0xFFFF) == c2) {
				n3 = n6 | entry << 16;
				break;
			}
			if (key < c2) {
				i = n6 + 1;
			}
			else {
				j = n6 - 1;
			}
		}
		return n3;
	}

	static boolean containsWideChar(final String s) {
		final char[] charArray = s.toCharArray();
		for (int i = 0; i < charArray.length; ++i) {
			if (charArray[i] > '\u0100') {
				return true;
			}
		}
		return false;
	}

	final int measureString(final String s, final int fontMode, final boolean bold) {
		int totalWidth = 0;
		final char[] charArray = s.toCharArray();
		if (null != charArray && 0 != charArray.length) {
			int n4 = 0;
			final int length = charArray.length;
			int n5 = 1;
			if (length > 1 && charArray[0] == '\u00fe' && charArray[1] == '\u00ff') {
				n4 = 2;
				n5 = 2;
			}
			for (int i = n4; i + n5 <= length; i += n5) {
				int index = charArray[i];
				if (n5 == 2) {
					if (index == 2) {
						index = 0;
					}
					index = (index << 8 | charArray[i + 1]);
				}
				totalWidth += charWidth(fontMode, (char)index, bold);
			}
		}
		return totalWidth;
	}

	static int sizeOffset(final int n) {
		int n2 = 0;
		switch (n) {
			case 1: {
				n2 = 16;
				break;
			}
			case 2: {
				n2 = 32;
				break;
			}
			case 3: {
				n2 = 8;
				break;
			}
		}
		return n2;
	}

	final int rasterizeChar(final int fontMode, final byte[] out, final int offset, final char c) {
		final int highByte = (c >> 8 & 0xFF);
		
		if (241 == highByte) {
			this.singleChar[0] = (char)((c & 0xFF) << 8);
		}
		else {
			this.singleChar[0] = c;
		}
		
		Graphics2D g = null;
		Font f = null;
		BufferedImage b = null;
		
		if (fontMode == 1) {
			g = this.smallGraphics;
			f = this.smallFont;
			b = this.smallImage;
		}
		else if (fontMode == 2) {
			g = this.largeGraphics;
			f = this.largeFont;
			b = this.largeImage;
		}

		g.setColor(Color.black);
		g.fillRect(0, 0, 32, 32);
		g.setColor(Color.white);
		final FontRenderContext frc = g.getFontRenderContext();

		final Rectangle2D stringBounds = f.getStringBounds(this.singleChar, 0, 1, frc);

		final int xOffset = (int)(0.0 - stringBounds.getX());
		final int yOffset = (int)(0.0 - stringBounds.getY());
		g.drawChars(this.singleChar, 0, 1, xOffset, yOffset);
		
		final DataBufferByte dataBufferByte;
		final byte[] pixels = (dataBufferByte = (DataBufferByte)b.getRaster().getDataBuffer()).getData();
		
		// pack the gray pixels into one bit each, eight per byte
		byte b2 = 0;
		int index = 0;
		
		for (int i = 0; i < pixels.length; ++i) {
			final int bit = i % 8;
			if (pixels[i] != 0) {
				b2 |= 1 << 7 - bit;
			}
			if (bit == 7) {
				out[offset + index] = b2;
				b2 = 0;
				++index;
			}
		}
		return index;
	}
}
