// Stand-in for Minecraft's StructurePiecesBuilder: collects pieces and their overall bounds.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public boolean isEmpty() { return pieces.isEmpty(); }
    public void clear() { pieces.clear(); }

    public BoundingBox getBoundingBox() {
        return BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox)::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    /**
     * Passes on the live list; Minecraft's builder copies it first.
     */
    public PiecesContainer build() { return new PiecesContainer(pieces); }
}
