package unnamed;

/**
 * The view's zoom: the remote picture is drawn at scale (1, 0.75, 0.5 or 0.25, from the settings'
 * zoomLevel 1..4; level 5, fixed 1:1, is 1). Converts window coordinates to picture coordinates and
 * back.
 */
final class ScaleHelper {
	private static final float[] SCALES = { 1.0F, 1.0F, 0.75F, 0.5F, 0.25F, 1.0F };
	private static float scale = 1.0F;

	private ScaleHelper() {
	}

	/** Takes the zoom level (1..5) of the settings; anything else means 100 %. */
	static void setZoomLevel(int level) {
		scale = level >= 0 && level < SCALES.length ? SCALES[level] : 1.0F;
	}

	static float getScale() {
		return scale;
	}

	/** True while the picture is drawn scaled, so it is laid out from the top-left corner. */
	static boolean isScaled() {
		return scale != 1.0F;
	}

	/** Window x to picture x. */
	static int toScaledX(int x) {
		return (int) (x / scale);
	}

	static int toScaledY(int y) {
		return (int) (y / scale);
	}

	/** Picture width to window width. */
	static int fromScaledX(int width) {
		return Math.round(width * scale);
	}

	static int fromScaledY(int height) {
		return Math.round(height * scale);
	}
}
