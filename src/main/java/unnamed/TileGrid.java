package unnamed;

/**
 * <p>
 * A TileGrid maintains the layout of a grid of equally sized rectangles.
 * The grid contains simple accessor methods for getting the dimensions
 * of a tile and also the offset of the tile
 * from the origin (upper left corner) of the window.
 */
public final class TileGrid {

    private int cellWidth, cellHeight;
    private int cols, rows;
    private int screenWidth = 0, screenHeight = 0;

    /**
     * Sets layout to the given columns and rows scaled
     * to the given screen size.  Invalid values fall back to a
     * 1024x768 screen with a single tile.
     *
     * @param windowWidth  the width of the frame being configured (must be greater than 100)
     * @param windowHeight the height of the frame being configured (must be greater than 100)
     * @param windowCols   The number of columns (must be greater than 0).
     * @param windowRows   The number of rows (must be greater than 0).
     */
    final void configure(int windowWidth, int windowHeight, int windowCols, int windowRows) {
        // All four values must pass. Any failure resets every one to a 1024x768 screen with 1
        // column and 1 row.
        if (100 < windowWidth && 100 < windowHeight && 0 < windowCols && 0 < windowRows) {
            screenWidth = windowWidth;
            screenHeight = windowHeight;
            cols = windowCols;
            rows = windowRows;
        } else {
            screenWidth = 1024;
            screenHeight = 768;
            cols = 1;
            rows = 1;
        }
        // The arrays hold 64 tiles, so cols * rows must not exceed 64 or the loop below throws
        // ArrayIndexOutOfBoundsException.
        clearArray(xOffsets, 0);
        clearArray(yOffsets, 0);
        clearArray(widths, 0);
        clearArray(heights, 0);

        //this is the maximum we can allow
        cellWidth = screenWidth / cols - 10;
        // 10 px margin per cell. For example, 1024x768 in 2x2 gives 502 and 374.
        cellHeight = screenHeight / rows - 10;

        int cellWidth0 = cellWidth;
        int cellHeight0 = cellHeight;

        //keep a 4:3 aspect ratio within the maximum
        if (cellWidth0 / 4 > cellHeight0 / 3) {
            cellWidth0 = ((cellHeight0 << 2) / 3);
        } else {
            cellHeight0 = ((cellWidth0) * 3 / 4);
        }

        cellWidth = cellWidth0;
        cellHeight = cellHeight0;

        widths[0] = screenWidth / cols;
        heights[0] = screenHeight / rows;

        for (int j = 0; j < rows; j++) {
            for (int k = 0; k < cols; k++) {
                widths[j * cols + k] = ((int) (screenWidth / cols));
                heights[j * cols + k] = ((int) (screenHeight / rows));
                // heights[j] and widths[k] were already written in this pass, since j and k never
                // exceed j*cols+k. All entries are equal, so tile 3 of a 1024x768 2x2 grid sits at
                // (512, 384).
                yOffsets[j * cols + k] = (int) (((heights[j] * j)));
                xOffsets[j * cols + k] = (int) (((widths[k] * k)));
            }
        }
    }

    /**
     * Returns the x-offset of the given tile.
     *
     * @param layer The tile index.
     * @return The x-offset value.
     */
    final int getXOffset(int layer) {
        // Index is row * cols + col. Entries past rows * cols read as 0.
        return xOffsets[layer];
    }

    /**
     * Returns the y-offset of the given tile.
     *
     * @param layer The tile index.
     * @return The y-offset value.
     */
    final int getYOffset(int layer) {
        return yOffsets[layer];
    }

    /**
     * Returns the cell width of the given tile.
     *
     * @param layer The tile index.
     * @return The absolute width of the cell.
     */
    final int getCellWidth(int layer) {
        return widths[layer];
    }

    /**
     * Returns the cell height of the given tile.
     *
     * @param layer The tile index.
     * @return The absolute height of the cell.
     */
    final int getCellHeight(int layer) {
        return heights[layer];
    }

    private static void clearArray(int[] data, int value) {
        for (int i = 0; i < data.length; i++) {
            data[i] = value;
        }
    }

    private int[] xOffsets = new int[64], yOffsets = new int[64];
    private int[] widths = new int[64], heights = new int[64];
}
