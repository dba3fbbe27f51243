/*
 * Declares the registry entries for the production machines: their blocks with items, their
 * block-entity types and their menu types. Each entry is created while the class initializes,
 * which bootstrap triggers. Blocks reach their block-entity types lazily through supplier lambdas.
 * The block-entity types take the block entries directly, so each block field must be declared
 * above the type that uses it. Every machine block except the creative supply starts from the
 * shared machine() properties.
 */
package dev.criticality.content.machine;

import dev.criticality.content.machine.boiler.CombustionBoilerBlockEntity;
import dev.criticality.content.machine.boiler.CombustionBoilerMenu;
import dev.criticality.content.machine.calciner.CalcinerBlockEntity;
import dev.criticality.content.machine.calciner.CalcinerMenu;
import dev.criticality.content.machine.cell.ElectrolyticCellBlockEntity;
import dev.criticality.content.machine.cell.ElectrolyticCellMenu;
import dev.criticality.content.machine.creative.CreativePowerSupplyBlock;
import dev.criticality.content.machine.creative.CreativePowerSupplyBlockEntity;
import dev.criticality.content.machine.engine.SteamEngineBlockEntity;
import dev.criticality.content.machine.engine.SteamEngineMenu;
import dev.criticality.content.machine.intake.WaterIntakeBlock;
import dev.criticality.content.machine.intake.WaterIntakeBlockEntity;
import dev.criticality.content.machine.tank.FluidTankBlock;
import dev.criticality.content.machine.tank.FluidTankBlockEntity;
import dev.criticality.platform.Menus;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Production machine content and its menus.
 */
public final class ModMachines {
    /**
     * Light level follows the ACTIVE block-state property: 9 while active, 0 otherwise. The type
     * is looked up through a qualified name inside a lambda because COMBUSTION_BOILER_TYPE is
     * declared further down.
     */
    public static final RegEntry<MachineBlock> COMBUSTION_BOILER = ModBlocks.withItem("combustion_boiler",
            () -> new MachineBlock(machine().lightLevel(state -> state.getValue(MachineBlock.ACTIVE) ? 9 : 0),
                    () -> ModMachines.COMBUSTION_BOILER_TYPE.get()));

    public static final RegEntry<MachineBlock> STEAM_ENGINE = ModBlocks.withItem("steam_engine",
            () -> new MachineBlock(machine(), () -> ModMachines.STEAM_ENGINE_TYPE.get()));

    /**
     * The tank turns off occlusion and reports itself as neither view-blocking nor suffocating, so
     * players and the camera are not treated as inside a solid block.
     */
    public static final RegEntry<FluidTankBlock> FLUID_TANK = ModBlocks.withItem("fluid_tank",
            () -> new FluidTankBlock(machine().noOcclusion().isViewBlocking((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)));

    public static final RegEntry<WaterIntakeBlock> WATER_INTAKE = ModBlocks.withItem("water_intake",
            () -> new WaterIntakeBlock(machine()));

    /**
     * Like the boiler, but with light level 11 while ACTIVE, plus an extra key string passed to
     * MachineBlock.
     */
    public static final RegEntry<MachineBlock> CALCINER = ModBlocks.withItem("calciner",
            () -> new MachineBlock(machine().lightLevel(state -> state.getValue(MachineBlock.ACTIVE) ? 11 : 0),
                    () -> ModMachines.CALCINER_TYPE.get(), "block.criticality.calciner.tooltip"));

    /**
     * No light level here; it does pass its own key string, like the calciner.
     */
    public static final RegEntry<MachineBlock> ELECTROLYTIC_CELL = ModBlocks.withItem("electrolytic_cell",
            () -> new MachineBlock(machine(), () -> ModMachines.ELECTROLYTIC_CELL_TYPE.get(),
                    "block.criticality.electrolytic_cell.tooltip"));

    /**
     * Builds its properties directly rather than from machine(). A destroy time of -1 makes it
     * unbreakable, and the very high resistance keeps explosions from removing it.
     */
    public static final RegEntry<CreativePowerSupplyBlock> CREATIVE_POWER_SUPPLY = ModBlocks.withItem(
            "creative_power_supply",
            () -> new CreativePowerSupplyBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1.0F, 3_600_000.0F).sound(SoundType.METAL)));

    /**
     * Each block-entity type gets its constructor reference and the block entry it may sit on.
     * That block entry must already be initialized, which textual order guarantees here.
     */
    public static final RegEntry<BlockEntityType<CombustionBoilerBlockEntity>> COMBUSTION_BOILER_TYPE =
            ModBlockEntities.register("combustion_boiler", CombustionBoilerBlockEntity::new, COMBUSTION_BOILER);

    public static final RegEntry<BlockEntityType<SteamEngineBlockEntity>> STEAM_ENGINE_TYPE =
            ModBlockEntities.register("steam_engine", SteamEngineBlockEntity::new, STEAM_ENGINE);

    public static final RegEntry<BlockEntityType<FluidTankBlockEntity>> FLUID_TANK_TYPE =
            ModBlockEntities.register("fluid_tank", FluidTankBlockEntity::new, FLUID_TANK);

    public static final RegEntry<BlockEntityType<WaterIntakeBlockEntity>> WATER_INTAKE_TYPE =
            ModBlockEntities.register("water_intake", WaterIntakeBlockEntity::new, WATER_INTAKE);

    public static final RegEntry<BlockEntityType<CalcinerBlockEntity>> CALCINER_TYPE =
            ModBlockEntities.register("calciner", CalcinerBlockEntity::new, CALCINER);

    public static final RegEntry<BlockEntityType<ElectrolyticCellBlockEntity>> ELECTROLYTIC_CELL_TYPE =
            ModBlockEntities.register("electrolytic_cell", ElectrolyticCellBlockEntity::new, ELECTROLYTIC_CELL);

    public static final RegEntry<BlockEntityType<CreativePowerSupplyBlockEntity>> CREATIVE_POWER_SUPPLY_TYPE =
            ModBlockEntities.register("creative_power_supply", CreativePowerSupplyBlockEntity::new,
                    CREATIVE_POWER_SUPPLY);

    /**
     * The menu types are registered by name with a constructor reference. Menus.register resolves
     * that reference to whichever menu constructor fits its factory shape.
     */
    public static final RegEntry<MenuType<CombustionBoilerMenu>> COMBUSTION_BOILER_MENU =
            Menus.register("combustion_boiler", CombustionBoilerMenu::new);

    public static final RegEntry<MenuType<SteamEngineMenu>> STEAM_ENGINE_MENU =
            Menus.register("steam_engine", SteamEngineMenu::new);

    public static final RegEntry<MenuType<CalcinerMenu>> CALCINER_MENU =
            Menus.register("calciner", CalcinerMenu::new);

    public static final RegEntry<MenuType<ElectrolyticCellMenu>> ELECTROLYTIC_CELL_MENU =
            Menus.register("electrolytic_cell", ElectrolyticCellMenu::new);

    private ModMachines() {
        // Constant aggregate.
    }

    /**
     * Returns a new Properties object on each call, so the lightLevel or occlusion settings
     * chained onto one block never leak into another.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops()
                .strength(3.5F, 6.0F).sound(SoundType.METAL);
    }

    /**
     * The fields above are assigned only during class initialization, so this has to run before
     * any of these entries is read.
     */
    public static void bootstrap() {
        // Calling this loads the class, which runs the registrations above.
    }
}
