package unnamed;

import java.io.Serializable;

/**
 * The user's persistent settings (the video settings dialog, the toolbar and snapshots), owned by
 * the session object as frameStore and saved by FrameBuffer.flush.
 */
public final class DeviceSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Colour offsets -16..16 (even steps). */
	public int red;
	public int green;
	public int blue;
	/** Video quality 20..95. */
	public int quality = 75;
	public int motionEnabled = 1;
	public int sensitivity = 5;
	public int tolerance = 16;
	/** Overlay transparency 0..10, in tenths. */
	public int transparency = 4;
	public int gammaIndex;
	public int networkIndex = 3;
	public int refreshSeconds = 10;
	public boolean grayscale;
	public boolean refreshEnabled;
	/** Gamma control points per preset (16 presets, each int[16][2]); see CurveData. */
	public int[][][] transparencyLevels;

	/** 0 dual, 1 crosshair, 2 single. */
	public int pointerStyle;
	/** 1..5 = 100 %, 75 %, 50 %, 25 %, fixed 1:1. */
	public int zoomLevel = 1;
	/** The "Icon" control-panel style: the toolbar hides to the logo. */
	public boolean autoHide;
	/**
	 * Toolbar buttons in CursorWindow.updateToolbar's order: dock, macro, video settings,
	 * auto-sync, screen mode, snapshot, message board, Ctrl+Alt+Del, grayscale, virtual media,
	 * zoom, on-screen keyboard, mouse pointer, mouse sync, speaker, macro list, customize. The
	 * defaults are the basic set.
	 */
	public boolean[] buttonVisible = { true, true, true, false, true, false, true, true, false, false, false, false, false, false, false, false, false };
	public boolean showChannelNumber;
	/** "." means unset. */
	public String snapshotDir = ".";
	public String snapshotFormat = "PNG";
	public int snapshotQuality = 80;
	/** On-screen keyboard language. */
	public int languageIndex = 1;

	public DeviceSettings() {
		this.transparencyLevels = new int[16][][];
		for (int i = 0; i < this.transparencyLevels.length; i++) {
			// "Default" and the user slots start straight; "Preset 1" to "Preset 10" are gamma 0.4 to 2.0.
			this.transparencyLevels[i] = i >= 1 && i <= 10 ? CurveData.gammaPoints(i <= 5 ? 0.3 + 0.1 * i : 0.2 * i) : CurveData.identityPoints();
		}
	}

	public final int[][][] getGammaTables() {
		return this.transparencyLevels;
	}

	public final void setGammaTables(int[][][] tables) {
		if (tables != null) {
			this.transparencyLevels = tables;
		}
	}
}
