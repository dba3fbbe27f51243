/*
 * Carries a registry lookup so that block entity and item code can save and load stacks and
 * inventories to NBT without handling the lookup itself. The constructor is package-private;
 * outside this package, a context comes from of.
 */
package dev.criticality.platform;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Serializes item and registry-dependent data without exposing the registry lookup.
 */
public final class DataContext
{
    private final HolderLookup.Provider registries;

    DataContext(HolderLookup.Provider registries)
    {
        this.registries = registries;
    }

    /**
     * Builds a context from the level's registries, falling back to the running
     * server's when there is no level.
     */
    public static DataContext of(@Nullable Level level)
    {
        if (level != null)
        {
            return new DataContext(level.registryAccess());
        }
        // With no level, the running server's registries are used. If there is no server either,
        // of throws rather than returning a context without registries.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null)
        {
            return new DataContext(server.registryAccess());
        }
        throw new IllegalStateException("No level and no server to read registries from");
    }

    public void saveItems(CompoundTag tag, NonNullList<ItemStack> items)
    {
        ContainerHelper.saveAllItems(tag, items, this.registries);
    }

    public void loadItems(CompoundTag tag, NonNullList<ItemStack> items)
    {
        // Every slot is cleared first, so slots that are missing from the tag end up empty instead
        // of keeping their old stacks.
        items.replaceAll(stack -> ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, this.registries);
    }

    public CompoundTag saveStack(ItemStack stack)
    {
        Tag tag = stack.saveOptional(this.registries);
        // saveOptional's result is used only if it is a compound; anything else becomes an empty
        // compound.
        return tag instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public ItemStack loadStack(CompoundTag tag)
    {
        return ItemStack.parseOptional(this.registries, tag);
    }
}
