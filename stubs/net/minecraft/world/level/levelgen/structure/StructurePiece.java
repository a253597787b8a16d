// Stand-in for Minecraft's StructurePiece: a piece with a bounding box that can be moved.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }
    public void move(int x, int y, int z) { boundingBox.move(x, y, z); }
}
