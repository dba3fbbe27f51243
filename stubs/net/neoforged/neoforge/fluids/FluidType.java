// Stand-in for NeoForge's FluidType (the host is not available here): a fluid's physical properties and name.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

/**
 * Keeps what Properties sets, but only the description, light level and lighter-than-air test can
 * be read, unlike NeoForge, which also has getters for density, temperature and viscosity.
 */
public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    public int getLightLevel() {
        return lightLevel;
    }

    /** Gases are lighter than air: zero or negative density. */
    public boolean isLighterThanAir() {
        return density <= 0;
    }

    public static final class Properties {
        private String descriptionId = "fluid_type.unnamed";
        private int lightLevel;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        // Behaviour in the world (swimming, drowning, boats...) is not simulated by the stand-in.
        public Properties canConvertToSource(boolean value) {
            return this;
        }

        public Properties canSwim(boolean value) {
            return this;
        }

        public Properties canDrown(boolean value) {
            return this;
        }

        public Properties canPushEntity(boolean value) {
            return this;
        }

        public Properties supportsBoating(boolean value) {
            return this;
        }

        public Properties canHydrate(boolean value) {
            return this;
        }

        public Properties canExtinguish(boolean value) {
            return this;
        }
    }
}
