// Stand-in for Minecraft's TutorialSteps (the host is not available here): the tutorial stages, NONE when off.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT,
    FIND_TREE,
    PUNCH_TREE,
    OPEN_INVENTORY,
    CRAFT_PLANKS,
    NONE
}
