// Stand-in for Minecraft's NbtAccounter (the host is not available here): a byte budget for reading NBT.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("NBT tag is too big: " + usage + " bytes > " + quota);
    }
}
