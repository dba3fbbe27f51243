package dev.criticality.reactor;

import dev.criticality.core.reactor.CoreGeometry;

/**
 * What a column of a reactor core holds: its cell in the core model and its symbol in the lattice
 * signature and the console's core map.
 */
public enum ColumnKind {
    /**
     * Each symbol is a single character, so every column takes one place in the signature and on
     * the core map.
     */
    FUEL(CoreGeometry.Cell.FUEL, 'F'),
    /** The lattice writes a rod column as its bank's digit; '0' is bank 0's. */
    ROD(CoreGeometry.Cell.ROD, '0'),
    MODERATOR(CoreGeometry.Cell.MODERATOR, 'M'),
    REFLECTOR(CoreGeometry.Cell.REFLECTOR, 'R'),
    BLANKET(CoreGeometry.Cell.BLANKET, 'B'),
    /** A coolant channel or water gap. */
    CHANNEL(CoreGeometry.Cell.CHANNEL, 'C'),
    EMPTY(CoreGeometry.Cell.EMPTY, '.');

    public final CoreGeometry.Cell cell;
    public final char symbol;

    /**
     * Cell and symbol are fixed per constant and never change.
     */
    ColumnKind(CoreGeometry.Cell cell, char symbol) {
        this.cell = cell;
        this.symbol = symbol;
    }
}
