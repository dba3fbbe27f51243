// Stand-in for Mojang's Axis (the host is not available here): rotations about the unit axes as joml quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);

    /** A rotation of {@code radians} about this axis. */
    Quaternionf rotation(float radians);
}
