package unnamed;

/**
 * Gamma curves for the video settings: per channel up to 16 control points [x, y] (x -1 marks an
 * unused slot), kept sorted by x, with the first at x 0 and the last at x 255. The curve is the
 * 256-entry table through the points, interpolated linearly.
 */
final class CurveData {
	static final int CHANNELS = 4;
	static final int POINTS = 16;
	private int[][][] points = new int[CHANNELS][][];
	private int selected = -1;

	CurveData() {
		for (int ch = 0; ch < CHANNELS; ch++) {
			this.points[ch] = identityPoints();
		}
	}

	/** The straight line: (0, 0) and (255, 255), the other slots unused. */
	static int[][] identityPoints() {
		int[][] p = new int[POINTS][2];
		for (int i = 0; i < POINTS; i++) {
			p[i][0] = -1;
			p[i][1] = -1;
		}
		p[0][0] = 0;
		p[0][1] = 0;
		p[1][0] = 255;
		p[1][1] = 255;
		return p;
	}

	/** The gamma curve y = 255 (x / 255)^(1 / gamma) through 16 points 17 apart. */
	static int[][] gammaPoints(double gamma) {
		int[][] p = new int[POINTS][2];
		for (int i = 0; i < POINTS; i++) {
			p[i][0] = i * 17;
			p[i][1] = (int) Math.round(255 * Math.pow(i / 15.0, 1 / gamma));
		}
		return p;
	}

	final void reset(int ch) {
		this.points[ch] = identityPoints();
		this.selected = -1;
	}

	final void setCurve(int ch, int[][] source) {
		if (source == null) {
			return;
		}
		int[][] p = identityPoints();
		int n = 0;
		for (int i = 0; i < source.length && n < POINTS; i++) {
			if (source[i][0] != -1) {
				p[n][0] = source[i][0];
				p[n][1] = source[i][1];
				n++;
			}
		}
		if (n >= 2) {
			for (int i = n; i < POINTS; i++) {
				p[i][0] = -1;
				p[i][1] = -1;
			}
			this.points[ch] = p;
			this.sort(ch);
		}
	}

	final int[][] getControlPoints(int ch) {
		return this.points[ch];
	}

	final char[] getCurve(int ch) {
		int[][] p = this.points[ch];
		char[] table = new char[256];
		int count = this.count(ch);
		for (int x = 0; x < 256; x++) {
			int k = 1;
			while (k < count - 1 && p[k][0] < x) {
				k++;
			}
			int x0 = p[k - 1][0];
			int y0 = p[k - 1][1];
			int x1 = p[k][0];
			int y1 = p[k][1];
			int y = x1 == x0 ? y1 : y0 + (y1 - y0) * (x - x0) / (x1 - x0);
			table[x] = (char) Math.max(0, Math.min(255, y));
		}
		return table;
	}

	/**
	 * The curve as the device gets it (VideoSettingsDialog.getPixelData) and as a view applies it
	 * in steps of 8 (LookupImagePanel.setLookupStepped, which makes the steps itself).
	 */
	final char[] getModeCurve(int ch) {
		return this.getCurve(ch);
	}

	/**
	 * Edits channel ch from the editor's mouse: action 1 press (picks the point within 4 px, or
	 * adds one), 3 drag (moves it, the end points only up and down), 2 release and 4 exit (drop
	 * the pick). y is a screen row, 255 at the bottom.
	 */
	final void handleMouse(int ch, int action, int x, int y) {
		int[][] p = this.points[ch];
		int value = 255 - y;
		x = Math.max(0, Math.min(255, x));
		value = Math.max(0, Math.min(255, value));
		int count = this.count(ch);
		if (action == 1) {
			this.selected = -1;
			for (int i = 0; i < count; i++) {
				if (Math.abs(p[i][0] - x) <= 4 && Math.abs(p[i][1] - value) <= 4) {
					this.selected = i;
					return;
				}
			}
			if (count < POINTS) {
				p[count][0] = x;
				p[count][1] = value;
				this.sort(ch);
				for (int i = 0; i < POINTS; i++) {
					if (p[i][0] == x && p[i][1] == value) {
						this.selected = i;
					}
				}
			}
		} else if (action == 3) {
			int i = this.selected;
			if (i < 0) {
				return;
			}
			if (i > 0 && i < count - 1) {
				p[i][0] = Math.max(p[i - 1][0] + 1, Math.min(p[i + 1][0] - 1, x));
			}
			p[i][1] = value;
		} else {
			this.selected = -1;
		}
	}

	private int count(int ch) {
		int n = 0;
		while (n < POINTS && this.points[ch][n][0] != -1) {
			n++;
		}
		return n;
	}

	private void sort(int ch) {
		int[][] p = this.points[ch];
		int n = this.count(ch);
		for (int i = 1; i < n; i++) {
			int[] key = p[i];
			int j = i - 1;
			while (j >= 0 && p[j][0] > key[0]) {
				p[j + 1] = p[j];
				j--;
			}
			p[j + 1] = key;
		}
	}
}
