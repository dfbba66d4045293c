/*
 * Draws an editable curve into an off-screen image and edits it with the mouse. Each mouse handler
 * passes the event to CurveData.handleMouse with an action code (1 press, 2 release, 3 drag, 4
 * exit), then redraw repaints the background, grid, grey ramps, the curve from getCurve(0) and the
 * control points from getControlPoints(0) into graphics2d. paint only copies image to the screen.
 * On release the curve goes to listener, as getCurve or getModeCurve depending on mode. image and
 * graphics2d are set elsewhere: redraw returns early while graphics2d is null, but drawGrid and
 * drawCoordinates need it set.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public final class CurvePanel extends JPanel
		implements java.awt.event.MouseListener, java.awt.event.MouseMotionListener {
	BufferedImage image = null;
	Graphics graphics = null;
	Graphics2D graphics2d = null;
	/**
	 * gridWidth and gridHeight give the plot size in pixels, 255 by default; fillWidth and
	 * fillHeight give the area redraw clears.
	 */
	int gridWidth, gridHeight, fillWidth, fillHeight;

	CurveData curve = new CurveData();
	RemoteViewPanel listener = null;
	int mode;
	/**
	 * Horizontal offset of the plot; the left grey ramp fills columns 0 to originX - 1.
	 */
	int originX;
	/**
	 * bottomOffset is the height of the grey ramp strip under the plot.
	 */
	int extraOffset, bottomOffset;

	public CurvePanel() {
		gridWidth = 255;
		gridHeight = 255;

	}

	public final void drawGrid() {
		graphics2d.setColor(Color.gray);
		graphics2d.drawRect(0 + originX, 0, gridWidth, gridHeight);
		// Quarter lines use integer division, so a 255-pixel grid puts them at 63, 126 and 189.
		for (int i = 1; i < 4; i++)
			graphics2d.drawLine(originX, 0 + gridHeight / 4 * i, originX + gridWidth, 0 + gridHeight / 4 * i);

		for (int i = 1; i < 4; i++)
			graphics2d.drawLine(originX + gridWidth / 4 * i, 0, originX + gridWidth / 4 * i, 0 + gridHeight);

		// grey ramps along the left and bottom edges
		for (int i = 0; i < 256; i++) {
			graphics2d.setColor(new Color(i, i, i));

			// Grey level i sits at row gridHeight - i, so lighter greys are higher, matching the
			// curve's upward y axis.
			graphics2d.drawLine(0, gridHeight - i, originX - 1, gridHeight - i);

			graphics2d.drawLine(originX + i, gridHeight + 1, originX + i, gridHeight + bottomOffset);
		}

	}

	private void drawCoordinates(MouseEvent mouseevent) {
		int i = mouseevent.getX() - originX;
		// y is flipped against 255, not gridHeight; both values are clamped at 0 but have no upper
		// limit, so y = 55 shows as 200.
		int j = 255 - mouseevent.getY();
		if (i < 0)
			i = 0;
		if (j < 0)
			j = 0;
		String s = "x: " + i + " y: " + j;
		CurvePanel curvepanel = this;
		// The label is painted into the image, so the next redraw paints over it.
		Rectangle rectangle = new Rectangle(3 + curvepanel.originX, 3, 70, 17);
		curvepanel.graphics2d.setColor(Color.black);
		curvepanel.graphics2d.drawRect((int) rectangle.getX(), (int) rectangle.getY(), (int) rectangle.getWidth(),
				(int) rectangle.getHeight());
		curvepanel.graphics2d.setColor(Color.lightGray);
		curvepanel.graphics2d.fillRect((int) rectangle.getX(), (int) rectangle.getY(), (int) rectangle.getWidth(),
				(int) rectangle.getHeight());
		if (s != null) {
			curvepanel.graphics2d.setColor(Color.black);
			curvepanel.graphics2d.drawString(s, 6 + curvepanel.originX, 15);
		}
		curvepanel.repaint();

	}

	public final void redraw() {
		if (graphics2d == null)
			return;
		CurvePanel curvepanel = this;
		if (graphics2d != null) {
			curvepanel.graphics2d.setColor(Color.black);

			curvepanel.graphics2d.fillRect(curvepanel.originX, 0, curvepanel.fillWidth, curvepanel.fillHeight);
			curvepanel.graphics2d.setColor(Color.white);

			// The white fill covers the black one, so the plot background ends up white.
			curvepanel.graphics2d.fillRect(curvepanel.originX, 0, curvepanel.fillWidth, curvepanel.fillHeight);

		}
		drawGrid();
		graphics2d.setColor(Color.black);
		char values[];
		// Curve values count upward, so each is turned into a screen row: value 200 with
		// gridHeight 255 gives row 55.
		char screenY[] = new char[(values = curve.getCurve(0)).length];
		char flipped[] = screenY;
		char source[] = values;
		CurvePanel heightSource = this;
		// convert curve values to screen rows
		for (int i = 0; i < source.length; i++)
			flipped[i] = (char) (heightSource.gridHeight - source[i]);

		// The first segment starts at the bottom-left corner; each later one joins the previous
		// point to the current one.
		for (int j = 0; j < screenY.length; j++)
			if (j == 0)
				graphics2d.drawLine(originX, 0 + gridHeight, originX + j, 0 + screenY[j]);
			else
				graphics2d.drawLine(originX + j - 1, 0 + screenY[j - 1], originX + j, 0 + screenY[j]);

		CurvePanel pointPanel = this;
		graphics2d.setColor(Color.black);
		int points[][] = pointPanel.curve.getControlPoints(0);
		// Slots 1 to 15 are drawn and slot 0 is skipped; an x of -1 marks an empty slot, and each
		// point is a 4x4 square shifted one pixel up-left.
		for (int k = 1; k < 16; k++)
			if (points[k][0] != -1)
				pointPanel.graphics2d.fillRect(pointPanel.originX + points[k][0] - 1,
						0 + pointPanel.gridHeight - points[k][1] - 1, 4, 4);

		repaint();

	}

	public final void paint(Graphics g) {
		if (image != null)
			synchronized (image) {
				g.drawImage(image, 0, 0, null);
			}
	}

	public final void mouseClicked(MouseEvent mouseevent) {
	}

	public final void mouseEntered(MouseEvent mouseevent) {
	}

	public final void mouseExited(MouseEvent mouseevent) {
		curve.handleMouse(0, 4, mouseevent.getX(), mouseevent.getY());
		redraw();
	}

	public final void mousePressed(MouseEvent mouseevent) {
		// Only button 1 edits the curve.
		if (mouseevent.getButton() != 1)
			return;
		curve.handleMouse(0, 1, mouseevent.getX() - originX, mouseevent.getY());
		redraw();
	}

	public final void mouseReleased(MouseEvent mouseevent) {
		if (mouseevent.getButton() != 1)
			return;
		curve.handleMouse(0, 2, mouseevent.getX() - originX, mouseevent.getY());
		redraw();
		// The coordinate label is drawn after redraw, since redraw paints over it.
		drawCoordinates(mouseevent);
		// Mode 255 sends the plain curve; any other mode sends getModeCurve.
		if (listener != null)
			if (mode == 255) {
				listener.sendText(curve.getCurve(0));
			} else {
				listener.sendTextWithMode(curve.getModeCurve(0));
			}
	}

	public final void mouseDragged(MouseEvent mouseevent) {
		curve.handleMouse(0, 3, mouseevent.getX() - originX, mouseevent.getY());
		redraw();
		drawCoordinates(mouseevent);
	}

	public final void mouseMoved(MouseEvent mouseevent) {
		drawCoordinates(mouseevent);
	}
}
