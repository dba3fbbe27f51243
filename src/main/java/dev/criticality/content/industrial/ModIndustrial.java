/*
 * Declares the industrial set's blocks and its one block entity type as static registry entries.
 * Each block is built by a supplier lambda, so the object is created when that supplier runs, not
 * when the field is assigned. Most entries are IndustrialBlock or IndustrialPillarBlock with a
 * tooltip translation key, and concrete() supplies the shared concrete properties.
 * RADIATOR_FAN_TYPE is built from the RADIATOR_FAN entry, and the fan block and its block entity
 * both read that type back.
 */
package dev.criticality.content.industrial;

import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModIndustrial {
    /**
     * Private constructor; the class only holds static entries.
     */
    private ModIndustrial() {}

    // Concrete.
    public static final RegEntry<IndustrialBlock> REINFORCED_CONCRETE =
            ModBlocks.withItem("reinforced_concrete", () ->
                    new IndustrialBlock(concrete(), "block.criticality.reinforced_concrete.tooltip"));
    /**
     * Uses vanilla SlabBlock directly, so unlike the IndustrialBlock entries it shows no tooltip
     * line.
     */
    public static final RegEntry<net.minecraft.world.level.block.SlabBlock> REINFORCED_CONCRETE_SLAB =
            ModBlocks.withItem("reinforced_concrete_slab", () ->
                    new net.minecraft.world.level.block.SlabBlock(concrete()));
    /**
     * The supplier calls REINFORCED_CONCRETE.get() for the stairs' base state, so it depends on
     * that entry already holding its block when this supplier runs.
     */
    public static final RegEntry<ConcreteStairBlock> REINFORCED_CONCRETE_STAIRS =
            ModBlocks.withItem("reinforced_concrete_stairs", () ->
                    new ConcreteStairBlock(REINFORCED_CONCRETE.get().defaultBlockState(), concrete()));
    /**
     * Only the map colour changes to yellow; hardness, resistance, sound and the tool requirement
     * stay those of concrete().
     */
    public static final RegEntry<IndustrialBlock> HAZARD_CONCRETE =
            ModBlocks.withItem("hazard_concrete", () ->
                    new IndustrialBlock(concrete().mapColor(net.minecraft.world.level.material.MapColor.COLOR_YELLOW),
                            "block.criticality.hazard_concrete.tooltip"));

    // Metal cladding. Catwalk is a thin top slab.
    public static final RegEntry<IndustrialBlock> CATWALK =
            ModBlocks.withItem("catwalk", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.METAL).requiresCorrectToolForDrops()
                            .strength(2.0f, 6.0f).sound(net.minecraft.world.level.block.SoundType.CHAIN).noOcclusion()
                            .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false),
                            net.minecraft.world.level.block.Block.box(0, 13, 0, 16, 16, 16),
                            "block.criticality.catwalk.tooltip"));
    /**
     * Opaque full-cube siding with hardness 3.0 and blast resistance 9.0; without noOcclusion it
     * culls the faces of neighbouring blocks.
     */
    public static final RegEntry<IndustrialBlock> STEEL_SIDING =
            ModBlocks.withItem("steel_siding", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops()
                            .strength(3.0f, 9.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                            "block.criticality.steel_siding.tooltip"));
    /**
     * noOcclusion plus the three false predicates keep the window from culling neighbour faces,
     * blocking view, suffocating entities or conducting redstone like a solid block.
     */
    public static final RegEntry<IndustrialBlock> INDUSTRIAL_WINDOW =
            ModBlocks.withItem("industrial_window", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE).requiresCorrectToolForDrops()
                            .strength(2.0f, 6.0f).sound(net.minecraft.world.level.block.SoundType.GLASS).noOcclusion()
                            .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                            .isRedstoneConductor((s, l, p) -> false),
                            "block.criticality.industrial_window.tooltip"));

    // Structure.
    public static final RegEntry<IndustrialPillarBlock> CONCRETE_PILLAR =
            ModBlocks.withItem("concrete_pillar", () ->
                    new IndustrialPillarBlock(concrete().mapColor(net.minecraft.world.level.material.MapColor.TERRACOTTA_WHITE),
                            "block.criticality.concrete_pillar.tooltip"));
    /**
     * Same non-occluding, non-conducting predicate set as the window, but with hardness 3.0 and
     * resistance 9.0; the shape stays a full cube.
     */
    public static final RegEntry<IndustrialBlock> STEEL_GIRDER =
            ModBlocks.withItem("steel_girder", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.METAL).requiresCorrectToolForDrops()
                            .strength(3.0f, 9.0f).sound(net.minecraft.world.level.block.SoundType.METAL).noOcclusion()
                            .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                            .isRedstoneConductor((s, l, p) -> false),
                            "block.criticality.steel_girder.tooltip"));
    /**
     * Constant light level 15, the maximum, for every state.
     */
    public static final RegEntry<IndustrialBlock> BAY_LIGHT =
            ModBlocks.withItem("bay_light", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.METAL).requiresCorrectToolForDrops()
                            .strength(2.0f, 6.0f).sound(net.minecraft.world.level.block.SoundType.METAL)
                            .lightLevel(state -> 15),
                            "block.criticality.bay_light.tooltip"));

    /**
     * Hardness 5.0 and blast resistance 12.0 make the forging the slowest to mine of the
     * metal-sound entries here.
     */
    public static final RegEntry<IndustrialPillarBlock> VESSEL_FORGING =
            ModBlocks.withItem("vessel_forging", () ->
                    new IndustrialPillarBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GRAY).requiresCorrectToolForDrops()
                            .strength(5.0f, 12.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                            "block.criticality.vessel_forging.tooltip"));
    public static final RegEntry<IndustrialPillarBlock> CRANE_GIRDER =
            ModBlocks.withItem("crane_girder", () ->
                    new IndustrialPillarBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_YELLOW).requiresCorrectToolForDrops()
                            .strength(4.0f, 10.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                            "block.criticality.crane_girder.tooltip"));
    public static final RegEntry<IndustrialPillarBlock> INSULATED_DUCT =
            ModBlocks.withItem("insulated_duct", () ->
                    new IndustrialPillarBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops()
                            .strength(3.0f, 9.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                            "block.criticality.insulated_duct.tooltip"));
    /**
     * The radiator panel is a plain full cube; only RADIATOR_FAN below carries a block entity that
     * animates.
     */
    public static final RegEntry<IndustrialBlock> RADIATOR_PANEL =
            ModBlocks.withItem("radiator_panel", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.METAL).requiresCorrectToolForDrops()
                            .strength(3.0f, 9.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                            "block.criticality.radiator_panel.tooltip"));
    /**
     * noOcclusion stops the fan from culling neighbour faces. Its outline stays the full cube from
     * the two-argument IndustrialBlock constructor.
     */
    public static final RegEntry<RadiatorFanBlock> RADIATOR_FAN =
            ModBlocks.withItem("radiator_fan", () ->
                    new RadiatorFanBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.METAL).requiresCorrectToolForDrops()
                            .strength(3.0f, 9.0f).sound(net.minecraft.world.level.block.SoundType.METAL).noOcclusion(),
                            "block.criticality.radiator_fan.tooltip"));
    /**
     * This initializer reads RADIATOR_FAN by simple name, so it must stay below that field. Static
     * fields initialize top to bottom, and an earlier position is an illegal forward reference.
     */
    public static final RegEntry<net.minecraft.world.level.block.entity.BlockEntityType<RadiatorFanBlockEntity>> RADIATOR_FAN_TYPE =
            ModBlockEntities.register("radiator_fan", RadiatorFanBlockEntity::new, RADIATOR_FAN);
    public static final RegEntry<IndustrialBlock> TRANSFORMER =
            ModBlocks.withItem("transformer", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GRAY).requiresCorrectToolForDrops()
                            .strength(4.0f, 9.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                            "block.criticality.transformer.tooltip"));
    /**
     * Reuses the unmodified concrete() properties, so it matches reinforced concrete's hardness
     * 3.5, resistance 12.0 and white colour.
     */
    public static final RegEntry<IndustrialBlock> SHIELD_PLUG =
            ModBlocks.withItem("shield_plug", () ->
                    new IndustrialBlock(concrete(), "block.criticality.shield_plug.tooltip"));
    public static final RegEntry<IndustrialBlock> SHELL_PLATING =
            ModBlocks.withItem("shell_plating", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.QUARTZ).requiresCorrectToolForDrops()
                            .strength(4.0f, 12.0f).sound(net.minecraft.world.level.block.SoundType.METAL),
                            "block.criticality.shell_plating.tooltip"));

    // Lighting.
    public static final RegEntry<IndustrialBlock> SODIUM_LAMP =
            ModBlocks.withItem("sodium_lamp", () ->
                    new IndustrialBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_ORANGE).requiresCorrectToolForDrops()
                            .strength(2.0f, 6.0f).sound(net.minecraft.world.level.block.SoundType.GLASS)
                            .lightLevel(state -> 14),
                            "block.criticality.sodium_lamp.tooltip"));

    // Contamination: irradiated ground and corium, both randomly ticking.
    public static final RegEntry<IrradiatedGroundBlock> IRRADIATED_GROUND =
            ModBlocks.withItem("irradiated_ground", () ->
                    new IrradiatedGroundBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GREEN)
                            .strength(0.6f, 0.6f).sound(net.minecraft.world.level.block.SoundType.GRAVEL)
                            .randomTicks()));
    /**
     * Blast resistance 1200.0 against hardness 6.0 makes corium mineable by hand tools yet a
     * hundred times tougher to blow up than concrete's 12.0. It glows at light level 11.
     */
    public static final RegEntry<CoriumBlock> CORIUM =
            ModBlocks.withItem("corium", () ->
                    new CoriumBlock(BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_BROWN)
                            .strength(6.0f, 1200.0f).sound(net.minecraft.world.level.block.SoundType.BASALT)
                            .lightLevel(state -> 11)
                            .randomTicks()));

    /**
     * Builds a new Properties object on each call. Callers such as HAZARD_CONCRETE and
     * CONCRETE_PILLAR can chain their own mapColor without changing the defaults other entries
     * get.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties concrete() {
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.TERRACOTTA_WHITE)
                .requiresCorrectToolForDrops().strength(3.5f, 12.0f)
                .sound(net.minecraft.world.level.block.SoundType.STONE);
    }

    /**
     * Has no body; invoking it still triggers class initialization, which runs each registration
     * call above in declaration order.
     */
    public static void bootstrap() {}
}
