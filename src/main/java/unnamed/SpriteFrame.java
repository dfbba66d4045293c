/*
 * Serializable data for one sprite frame: its rectangle, offsets, index, transparency flag, pixel
 * bytes and image.
 */
package unnamed;

import java.awt.Image;
import java.io.Serializable;

final class SpriteFrame implements Serializable
{
	int frameX;
	int frameY;
	int frameWidth;
	int frameHeight;
	int offsetX;
	int offsetY;
	int frameIndex;
	boolean transparent;
	byte[] pixelData;
	Image image;
}
