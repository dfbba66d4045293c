/*
 * Serializable position, size and anchor; the copy constructor duplicates all six fields,
 * including the private anchor coordinates.
 */
package unnamed;

import java.io.Serializable;

final class Placement implements Serializable
{
	int x;
	int y;
	int width;
	int height;
	private int anchorX;
	private int anchorY;

	public Placement()
	{
	}

	Placement(final Placement placement) {
		this.x = placement.x;
		this.y = placement.y;
		this.width = placement.width;
		this.height = placement.height;
		this.anchorX = placement.anchorX;
		this.anchorY = placement.anchorY;
	}
}
