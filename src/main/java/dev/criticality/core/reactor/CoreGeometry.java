package dev.criticality.core.reactor;

import java.util.Arrays;

/**
 * The core's cross-section: a grid of columns, row-major ({@code x + y * width}). Each fuel column
 * is one zone, numbered in row-major order; each rod column belongs to a bank.
 */
public final class CoreGeometry {

    /** What a column of the core is. */
    public enum Cell {
        FUEL,
        ROD,
        MODERATOR,
        REFLECTOR,
        /** A coolant channel or water gap. */
        CHANNEL,
        /** Nothing: open space. */
        EMPTY,
        /** A fertile blanket column. */
        BLANKET
    }

    private final int width;
    private final int depth;
    private final Cell[] cells;
    private final int[] banks;
    private final int[] zoneX;
    private final int[] zoneY;
    private final int[] rodCells;
    private final int blanketCells;
    private final int bankCount;

    private CoreGeometry(int width, int depth, Cell[] cells, int[] banks) {
        this.width = width;
        this.depth = depth;
        this.cells = cells;
        this.banks = banks;
        // maxBank starts at -1, so a core without rods has zero banks.
        int zones = 0, rods = 0, blanket = 0, maxBank = -1;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == Cell.FUEL) zones++;
            if (cells[i] == Cell.ROD) {
                rods++;
                maxBank = Math.max(maxBank, banks[i]);
            }
            if (cells[i] == Cell.BLANKET) blanket++;
        }
        zoneX = new int[zones];
        zoneY = new int[zones];
        rodCells = new int[rods];
        int z = 0, r = 0;
        // This second pass fills the arrays the first pass sized. Zones are numbered in row-major
        // scan order of the fuel cells.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == Cell.FUEL) {
                // For example, with width 5 cell 12 is zone position (2, 2).
                zoneX[z] = i % width;
                zoneY[z++] = i / width;
            } else if (cells[i] == Cell.ROD) {
                rodCells[r++] = i;
            }
        }
        this.blanketCells = blanket;
        this.bankCount = maxBank + 1;
    }

    /**
     * A geometry from row-major cells and, per cell, the rod bank (-1 for cells that are not rods).
     * Missing cells read as empty.
     */
    public static CoreGeometry of(int width, int depth, Cell[] cells, int[] banks) {
        // The arrays are sized to width x depth: extra entries are ignored, and short or null
        // cells read as EMPTY.
        Cell[] copy = new Cell[width * depth];
        int[] bankCopy = new int[width * depth];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = i < cells.length && cells[i] != null ? cells[i] : Cell.EMPTY;
            // Negative banks on rods become 0. Non-rods get -1, as does a rod past the end of
            // banks.
            bankCopy[i] = i < banks.length && copy[i] == Cell.ROD ? Math.max(0, banks[i]) : -1;
        }
        return new CoreGeometry(width, depth, copy, bankCopy);
    }

    public int width() {
        return width;
    }

    public int depth() {
        return depth;
    }

    /** The number of fuel columns, one zone each. */
    public int zoneCount() {
        return zoneX.length;
    }

    public int rodCount() {
        return rodCells.length;
    }

    public int blanketCells() {
        return blanketCells;
    }

    /** One more than the highest bank any rod belongs to. */
    public int bankCount() {
        return bankCount;
    }

    public int zoneX(int zone) {
        return zoneX[zone];
    }

    public int zoneY(int zone) {
        return zoneY[zone];
    }

    /** The cell at a position, or null outside the grid. */
    public Cell cell(int x, int y) {
        // Positions off the grid give null rather than throwing.
        return x < 0 || y < 0 || x >= width || y >= depth ? null : cells[x + y * width];
    }

    /** The cell index of each rod column. */
    public int[] rodCells() {
        // Returned as a copy, so callers cannot change the geometry's rod list.
        return rodCells.clone();
    }

    /** The bank of the rod in a cell, or -1. */
    public int bank(int cell) {
        // This takes a cell index, not a zone or rod number.
        return banks[cell];
    }

    @Override
    public String toString() {
        return width + "x" + depth + Arrays.toString(cells);
    }
}
