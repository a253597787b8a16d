// Stand-in for Minecraft's StructureTemplate: block/entity lists and the position transforms; no file loading.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    public Vec3i getSize(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size;
    }

    /**
     * Unlike Minecraft's, which also applies the mirror and pivot, this box always runs from pos
     * toward the positive axes, with x and z swapped for quarter turns.
     */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        Vec3i s = getSize(settings.getRotation());
        return new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + Math.max(s.getX() - 1, 0), pos.getY() + Math.max(s.getY() - 1, 0), pos.getZ() + Math.max(s.getZ() - 1, 0));
    }

    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks)
            if (info.state().is(block)) out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(pos), info.state().rotate(settings.getRotation()), info.nbt()));
        return out;
    }

    /**
     * Sets only the listed blocks and ignores pos, random, processors, entities and block
     * entities, all of which Minecraft's placement uses.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings, RandomSource random, int flags) {
        for (StructureBlockInfo info : blocks)
            level.setBlock(calculateRelativePosition(settings, info.pos()).offset(offset), info.state().rotate(settings.getRotation()), flags);
        return !blocks.isEmpty();
    }

    /**
     * Writes empty blocks and entities lists, not the template's contents as Minecraft does.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.put("blocks", new ListTag());
        tag.put("entities", new ListTag());
        return tag;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    public BlockPos getZeroPositionWithTransform(BlockPos pos, Mirror mirror, Rotation rotation) {
        int i = size.getX() - 1, j = size.getZ() - 1;
        int k = mirror == Mirror.FRONT_BACK ? i : 0, l = mirror == Mirror.LEFT_RIGHT ? j : 0;
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> pos.offset(l, 0, i - k);
            case CLOCKWISE_90 -> pos.offset(j - l, 0, k);
            case CLOCKWISE_180 -> pos.offset(i - k, 0, j - l);
            case NONE -> pos.offset(k, 0, l);
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) { }

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) { this.pos = pos; this.blockPos = blockPos; this.nbt = nbt; }
    }
}
