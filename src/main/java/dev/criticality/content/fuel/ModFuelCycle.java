/*
 * Registers the chemical reactor block, its block entity type and menu, the fuel-cycle
 * intermediate items and the vitrified waste block as static RegEntry fields. The block refers to
 * CHEMICAL_REACTOR_TYPE through a supplier, so it can be declared before the type, and the type is
 * then registered against the block. bootstrap() has an empty body; calling it triggers class
 * initialization, which runs these registrations. ChemicalRecipes uses several of these items as
 * recipe outputs.
 */
package dev.criticality.content.fuel;

import dev.criticality.content.machine.MachineBlock;
import dev.criticality.platform.Menus;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.TooltipItem;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.ModItems;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Fuel-cycle chemistry: the chemical reactor, conversion intermediates,
 * fuel pellets, plutonium and vitrified waste.
 */
public final class ModFuelCycle {

    /**
     * The supplier defers reading CHEMICAL_REACTOR_TYPE until the block asks for it, because that
     * field is initialized after this one.
     */
    public static final RegEntry<MachineBlock> CHEMICAL_REACTOR = ModBlocks.withItem(
            "chemical_reactor", () -> new MachineBlock(
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .requiresCorrectToolForDrops().strength(3.5F, 6.0F)
                            .sound(SoundType.METAL),
                    () -> ModFuelCycle.CHEMICAL_REACTOR_TYPE.get(),
                    "block.criticality.chemical_reactor.tooltip"));

    /**
     * Binds the block entity to the CHEMICAL_REACTOR block registered above.
     */
    public static final RegEntry<BlockEntityType<ChemicalReactorBlockEntity>>
            CHEMICAL_REACTOR_TYPE = ModBlockEntities.register(
            "chemical_reactor", ChemicalReactorBlockEntity::new, CHEMICAL_REACTOR);

    public static final RegEntry<MenuType<ChemicalReactorMenu>> CHEMICAL_REACTOR_MENU =
            Menus.register("chemical_reactor", ChemicalReactorMenu::new);

    /**
     * Produced by ore and dust leaching and consumed by fluorination.
     */
    public static final RegEntry<TooltipItem> YELLOWCAKE = ModItems.register(
            "yellowcake", () -> new TooltipItem(new Item.Properties()),
            ModItems.Tab.MATERIALS);
    /**
     * Output of LEU hexafluoride deconversion.
     */
    public static final RegEntry<TooltipItem> LEU_DIOXIDE = ModItems.register(
            "leu_dioxide", () -> new TooltipItem(new Item.Properties()),
            ModItems.Tab.MATERIALS);
    /**
     * Output of HALEU hexafluoride deconversion.
     */
    public static final RegEntry<TooltipItem> HALEU_DIOXIDE = ModItems.register(
            "haleu_dioxide", () -> new TooltipItem(new Item.Properties()),
            ModItems.Tab.MATERIALS);
    // Pellets and plutonium are registered as reactor items.
    public static final RegEntry<TooltipItem> LEU_FUEL_PELLETS = ModReactors.item(
            "leu_fuel_pellets", () -> new TooltipItem(new Item.Properties()));
    public static final RegEntry<TooltipItem> HALEU_FUEL_PELLETS = ModReactors.item(
            "haleu_fuel_pellets", () -> new TooltipItem(new Item.Properties()));
    /**
     * Output of PUREX and of americium separation.
     */
    public static final RegEntry<TooltipItem> PLUTONIUM_NUGGET = ModReactors.item(
            "plutonium_nugget", () -> new TooltipItem(new Item.Properties()));

    /**
     * Waste form produced by vitrification; emits light level 6.
     */
    public static final RegEntry<VitrifiedWasteBlock> VITRIFIED_WASTE = ModBlocks.withItem(
            "vitrified_waste", () -> new VitrifiedWasteBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN).requiresCorrectToolForDrops()
                    .strength(4.0F, 12.0F).sound(SoundType.GLASS).lightLevel(state -> 6)),
            ModItems.Tab.REACTORS);

    private ModFuelCycle() {
    }

    /**
     * Empty on purpose: the call exists only to trigger the static registrations above.
     */
    public static void bootstrap() {
    }
}
