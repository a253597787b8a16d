/*
 * A structure processor that, for painting entities only, rewrites the tile coordinates and spawn
 * position to the block position produced by the template transformation, and passes every other
 * entity through as given.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/** Anchors structure paintings to their block position. */
public final class ArcadePaintingProcessor extends StructureProcessor {
/**
 * Holds no state, so one shared instance is used and the unit codec always decodes to it without
 * reading any fields.
 */
public static final ArcadePaintingProcessor INSTANCE = new ArcadePaintingProcessor();
public static final MapCodec<ArcadePaintingProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

private ArcadePaintingProcessor() {}

@Override
public StructureTemplate.StructureEntityInfo processEntity(
LevelReader world, BlockPos origin, StructureTemplate.StructureEntityInfo raw,
StructureTemplate.StructureEntityInfo transformed, StructurePlaceSettings settings, StructureTemplate template) {
// Non-painting entities are returned untouched.
if (!transformed.nbt.getString("id").equals("minecraft:painting")) return transformed;
// Works on a copy so the incoming entity info's tag stays unmodified.
CompoundTag tag = transformed.nbt.copy();
BlockPos anchor = transformed.blockPos;
tag.putInt("TileX", anchor.getX());
tag.putInt("TileY", anchor.getY());
tag.putInt("TileZ", anchor.getZ());
// The new info uses the centre of the anchor block as the entity position and the anchor as its
// block position, so position and tile fields agree.
return new StructureTemplate.StructureEntityInfo(Vec3.atCenterOf(anchor), anchor, tag);
}

@Override
protected StructureProcessorType<?> getType() { return ArcadeWorldgen.PAINTING_ANCHOR.get(); }
}
