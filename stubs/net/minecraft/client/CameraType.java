// Stand-in for Minecraft's CameraType (the host is not available here): the three camera views.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT
}
