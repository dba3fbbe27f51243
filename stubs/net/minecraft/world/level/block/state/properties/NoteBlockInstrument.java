// Stand-in for Minecraft's NoteBlockInstrument (the host is not available here): kept as a block property only.
package net.minecraft.world.level.block.state.properties;

/**
 * Only five instruments exist here; Minecraft has more.
 */
public enum NoteBlockInstrument {
    HARP, BASEDRUM, SNARE, HAT, BASS
}
