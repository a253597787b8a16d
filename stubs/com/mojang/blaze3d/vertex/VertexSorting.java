// Stand-in for Mojang's VertexSorting: the sort keys only, nothing is sorted.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = vector -> -vector.lengthSquared();
    VertexSorting ORTHOGRAPHIC_Z = vector -> -vector.z();

    float apply(Vector3f vector);
}
