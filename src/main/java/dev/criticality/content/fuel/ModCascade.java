package dev.criticality.content.fuel;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructureGlassBlock;
import dev.criticality.multiblock.StructurePortBlock;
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
 * The enrichment cascade hall: a 15x7x15 structure on a concrete floor,
 * with a casing shell, window bands and a 5x5 array of gas centrifuges.
 */
public final class ModCascade {

    /**
     * Casing, window and controller all share hall() properties and so break alike.
     */
    public static final RegEntry<StructureBlock> CASING = ModBlocks.withItem(
            "cascade_casing", () -> new StructureBlock(hall()));
    /**
     * The window is see-through and non-suffocating so players can stand in and look through the
     * window bands.
     */
    public static final RegEntry<StructureGlassBlock> WINDOW = ModBlocks.withItem(
            "cascade_window", () -> new StructureGlassBlock(hall()
                    .noOcclusion()
                    .isViewBlocking((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .sound(net.minecraft.world.level.block.SoundType.GLASS)));
    public static final RegEntry<GasCentrifugeBlock> CENTRIFUGE = ModBlocks.withItem(
            "gas_centrifuge", () -> new GasCentrifugeBlock(hall().noOcclusion()));
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModBlocks.withItem(
            "cascade_controller", () -> new StructureControllerBlock(hall(),
                    () -> ModCascade.CONTROLLER_TYPE.get()));

    /**
     * The controller block takes the type through a supplier because this field is declared after
     * CONTROLLER.
     */
    public static final RegEntry<BlockEntityType<CascadeBlockEntity>>
            CONTROLLER_TYPE = ModBlockEntities.register("cascade_controller",
            CascadeBlockEntity::new, CONTROLLER);

    public static final RegEntry<MenuType<CascadeMenu>> MENU =
            Menus.register("cascade", CascadeMenu::new);

    private static BlockBehaviour.Properties hall() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.QUARTZ)
                .requiresCorrectToolForDrops()
                .strength(3.0F, 8.0F)
                .sound(SoundType.METAL);
    }

    /**
     * Layout of the cascade hall multiblock.
     */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint(
            "gas_centrifuge_cascade", 15, 7, 15, layout -> {
                // The casing shell spans x and z 1..13 and y 1..5, inset one block from the 15x15
                // floor. y=6 holds only roof fixtures.
                var frame = CASING.get().defaultBlockState();
                var window = WINDOW.get().defaultBlockState();
                // Unbroken 15x15 concrete floor slab.
                var floor = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
                for (int x = 0; x <= 14; x++) {
                    for (int z = 0; z <= 14; z++) {
                        layout.place(x, 0, z, floor);
                    }
                }
                for (int x = 1; x <= 13; x++) {
                    for (int y = 1; y <= 5; y++) {
                        for (int z = 1; z <= 13; z++) {
                            // Counts how many faces of the shell box this position lies on. Zero
                            // means interior, which stays empty apart from the placed fixtures.
                            int faces = (x == 1 || x == 13 ? 1 : 0)
                                    + (y == 5 ? 1 : 0)
                                    + (z == 1 || z == 13 ? 1 : 0);
                            if (faces >= 1) {
                                // Windows appear only on wall faces (faces == 1, so never on
                                // corners or edges) at heights 2-3. On the x walls every third
                                // column stays casing (z = 1, 4, 7, 10, 13). On the z walls the x
                                // = 5..9 span of the z=1 wall stays solid, which leaves room for
                                // the energy port and controller.
                                boolean band = faces == 1 && (y == 2 || y == 3)
                                        && (x == 1 || x == 13
                                                ? (z - 1) % 3 != 0
                                                : (x - 1) % 3 != 0 && (z == 13 || x < 5 || x > 9));
                                layout.place(x, y, z, band ? window : frame);
                            }
                        }
                    }
                }
                var rotor = CENTRIFUGE.get().defaultBlockState();
                // 5x5 array of centrifuges, four blocks tall.
                for (int x = 3; x <= 11; x += 2) {
                    for (int z = 3; z <= 11; z += 2) {
                        for (int y = 1; y <= 4; y++) {
                            layout.place(x, y, z, rotor);
                        }
                    }
                }
                // Bay lights at y=4, moved to even coordinates so they sit
                // between the centrifuge columns.
                var lamp = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
                for (int x = 4; x <= 10; x += 3) {
                    for (int z = 4; z <= 10; z += 3) {
                        // Loop values 4, 7, 10 become 4, 8, 10, so the lamps sit at even
                        // coordinates and never overlap a rotor at odd x and z.
                        int lampX = x % 2 == 0 ? x : x + 1;
                        int lampZ = z % 2 == 0 ? z : z + 1;
                        layout.place(lampX, 4, lampZ, lamp);
                    }
                }
                // Radiator fans on the roof at z=4 and z=10, with steel
                // girders between them.
                var fan = ModIndustrial.RADIATOR_FAN.get().defaultBlockState();
                // Fans at x = 3, 7, 11. The girder check (x-3)%4 skips exactly those x values so
                // the girders fill between them.
                for (int x = 3; x <= 11; x += 4) {
                    layout.place(x, 6, 4, fan);
                    layout.place(x, 6, 10, fan);
                }
                var beam = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
                for (int x = 2; x <= 12; x++) {
                    if ((x - 3) % 4 != 0) {
                        layout.place(x, 6, 4, beam);
                        layout.place(x, 6, 10, beam);
                    }
                }
                // Fluid feed on the -X wall, two output ports on the +X wall.
                var pipe = ModStructures.FLUID_PORT.get().defaultBlockState();
                // Port positions must lie on the casing shell. Each place call overwrites the
                // casing or window block placed earlier at that spot.
                layout.place(1, 2, 7, pipe);
                layout.place(13, 2, 6, pipe.setValue(StructurePortBlock.OUTPUT, true));
                layout.place(13, 2, 8, pipe.setValue(StructurePortBlock.OUTPUT, true));
                layout.place(5, 1, 1, ModStructures.ENERGY_PORT.get().defaultBlockState());
                layout.place(7, 2, 1, CONTROLLER.get().defaultBlockState());
            }));

    private ModCascade() {
    }

    /**
     * Empty on purpose. Calling it forces class loading so the static registrations above run.
     */
    public static void bootstrap() {
    }
}
