// Stand-in for Minecraft's Options (the host is not available here): the client settings the mod reads and sets.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public TutorialSteps tutorialStep = TutorialSteps.MOVEMENT;

    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** The distortion-effects slider, 0..1. */
    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    /**
     * Each volume is created at 1.0 the first time it is asked for here, whereas Minecraft builds
     * one per sound source when Options is constructed.
     */
    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundVolumes.computeIfAbsent(source, s -> new OptionInstance<>(1.0));
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
