/*
 * Draws a claw machine block entity each frame in a local space that is turned to the block's
 * facing and scaled to sixteenths of a block. It draws the prize stock at its slots, an outline in
 * the aiming phase, the rail, carriage, cable and three-fingered claw, any held prize, the price
 * item and the count labels. Claw and held-prize values are read from the block entity and
 * smoothed per machine through a weak map of samples, so new values glide in over two game ticks.
 * Hardware is flat-coloured boxes and rods in one cutout buffer. Items go through the shared
 * display-mesh cache, with a fallback renderer.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import local.japanesearcades.ClawMachineBlock;
import local.japanesearcades.ClawMachineBlockEntity;
import local.japanesearcades.ClawMachineLayout;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the claw hardware and prize stock of a claw machine.
 */
public final class ClawMachineRenderer implements BlockEntityRenderer<ClawMachineBlockEntity> {
    /**
     * Every face maps the full 0..1 UV range of this texture, so the vertex colour tints the whole
     * image.
     */
    private static final ResourceLocation METAL = ResourceLocation.fromNamespaceAndPath("japanesearcades",
            "textures/entity/claw_machine.png");
    /**
     * Colours are packed 0xRRGGBB; face splits them into channels and always uses alpha 255.
     */
    private static final int SILVER = 0xBCCDD6, DARK = 0x263B4B, CYAN = 0x59ECF4;
    private static final int PINK = 0xEEA1CC, RUBBER = 0x26313A;

    private final net.minecraft.client.gui.Font font;
    private final DisplayItemMeshes prizeMeshes = DisplayItemMeshes.INSTANCE;
    /**
     * Interpolation state per machine, read and written only inside render. Weak keys let an entry
     * drop once nothing else holds its block entity.
     */
    private final Map<ClawMachineBlockEntity, Sample> samples = new WeakHashMap<>();

    public ClawMachineRenderer(BlockEntityRendererProvider.Context context) { this.font = context.getFont(); }

    @Override
    public void render(ClawMachineBlockEntity machine, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // The pose rotates about the block centre (0.5, 0.5 in X and Z). EAST gives -90 degrees,
        // SOUTH 180, WEST 90, and NORTH or any other value gives 0.
        Direction facing = machine.getBlockState().getValue(ClawMachineBlock.FACING);
        pose.pushPose();
        pose.translate(.5, 0, .5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case EAST -> -90; case SOUTH -> 180; case WEST -> 90; default -> 0;
        }));
        pose.translate(-.5, 0, -.5);
        // From here on, every coordinate is in sixteenths of a block, the units the layout's model
        // values use.
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        ClawMachineLayout layout = machine.layout();
        // Empty slots draw nothing. Each prize stands 0.02 above padY so it does not share a plane
        // with the pad.
        for (int slot = 0; slot < layout.rewardCount(); slot++) {
            ItemStack reward = machine.rewardDisplayReference(slot);
            if (!reward.isEmpty()) {
                float x = layout.modelX(layout.slotX(slot));
                float y = layout.padY() + .02f;
                float z = layout.modelZ(layout.slotZ(slot));
                prize(reward, x, y, z, layout, machine, pose, buffers, light, overlay, slot);
            }
        }
        // Smoothed values in this order: claw X, Y, Z, grip, then held-prize X, Y, Z (indices 0 to
        // 6).
        float[] s = interpolated(machine, partial);
        float x = layout.modelX(s[0]);
        float y = layout.modelY(s[1]);
        float z = layout.modelZ(s[2]);
        VertexConsumer metal = buffers.getBuffer(RenderType.entityCutoutNoCull(METAL));
        if (machine.getPhase() == ClawMachineBlockEntity.Phase.AIMING) {
            // The outline follows the raw claw position, not the smoothed one, so the highlighted
            // slot changes as soon as the synced position does.
            int visibleTarget = layout.selectedSlot(machine.getClawX(), machine.getClawZ());
            float targetX = layout.modelX(layout.slotX(visibleTarget));
            float targetZ = layout.modelZ(layout.slotZ(visibleTarget));
            float padY = layout.padY() + .02f;
            // Half-width of the outline: 2.8 in the compact layout and 3.25 otherwise. The front
            // and back strips span the full 2*reach and are 0.18 deep. The two side strips fill
            // the gap between them, so the four boxes form a closed frame.
            float reach = layout == ClawMachineLayout.COMPACT ? 2.8f : 3.25f;
            // Light 0xF000F0 is the packed full-bright value, so the cyan outline and stripe glow
            // whatever the world light is.
            box(pose, metal, targetX - reach, padY, targetZ - 3.15f, targetX + reach, padY + .08f,
                    targetZ - 2.97f, CYAN, 0xF000F0, overlay);
            box(pose, metal, targetX - reach, padY, targetZ + 2.97f, targetX + reach, padY + .08f,
                    targetZ + 3.15f, CYAN, 0xF000F0, overlay);
            box(pose, metal, targetX - reach, padY, targetZ - 2.97f, targetX - reach + .18f, padY + .08f,
                    targetZ + 2.97f, CYAN, 0xF000F0, overlay);
            box(pose, metal, targetX + reach - .18f, padY, targetZ - 2.97f, targetX + reach, padY + .08f,
                    targetZ + 2.97f, CYAN, 0xF000F0, overlay);
        }

        // Carriage sizes scale with clawScale. The rail runs along X at the claw's current Z, the
        // dark carriage is centred on the claw's X and Z, and the cyan stripe sits just in front
        // of the carriage's front face.
        float hardwareScale = layout.clawScale();
        float railY = layout.railY();
        box(pose, metal, layout.railMinX(), railY, z - .32f * hardwareScale, layout.railMaxX(),
                railY + .45f * hardwareScale, z + .32f * hardwareScale, SILVER, light, overlay);
        box(pose, metal, x - 2f * hardwareScale, railY - 1.2f * hardwareScale, z - 1.25f * hardwareScale,
                x + 2f * hardwareScale, railY + .65f * hardwareScale, z + 1.25f * hardwareScale, DARK,
                light, overlay);
        box(pose, metal, x - 1.7f * hardwareScale, railY - .95f * hardwareScale, z - 1.35f * hardwareScale,
                x + 1.7f * hardwareScale, railY, z - 1.23f * hardwareScale, CYAN, 0xF000F0, overlay);
        // The cable's lower end is y + 3.45*scale, just under the hub top at 3.5 in claw units, so
        // the cable meets the hub whatever the claw height.
        box(pose, metal, x - .1f * hardwareScale, y + 3.45f * hardwareScale, z - .1f * hardwareScale,
                x + .1f * hardwareScale, layout.cableTopY(), z + .1f * hardwareScale, RUBBER, light, overlay);
        // A nested pose puts the claw origin at the smoothed position, in unscaled claw units. The
        // popPose below must pair with it before items are drawn.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(hardwareScale, hardwareScale, hardwareScale);
        box(pose, metal, -1.45f, 2f, -1.45f, 1.45f, 3.5f, 1.45f, SILVER, light, overlay);
        box(pose, metal, -1.5f, 2.6f, -1.5f, 1.5f, 2.95f, 1.5f, PINK, light, overlay);
        // Grip is clamped to 0..1. Open (0) gives len 3.1 and tip 2.9; closed (1) gives len 2.0
        // and tip 0.75, so the fingers fold inward.
        float grip = Math.max(0f, Math.min(1f, s[3]));
        for (int i = 0; i < 3; i++) {
            // The three fingers sit at 90, 210 and 330 degrees. Each is an upper arm from the hub
            // ring, a lower arm to the tip and a rubber pad angled 0.45 further in.
            double rad = Math.toRadians(90 + i * 120);
            float cx = (float) Math.cos(rad), cz = (float) Math.sin(rad);
            float len = 3.1f - 1.1f * grip, tip = 2.9f - 2.15f * grip;
            rod(pose, metal, cx * .95f, 2.1f, cz * .95f, cx * len, .45f, cz * len, .19f, SILVER, light, overlay);
            rod(pose, metal, cx * len, .45f, cz * len, cx * tip, -1.3f, cz * tip, .19f, SILVER, light, overlay);
            rod(pose, metal, cx * tip, -1.3f, cz * tip, cx * (tip - .45f), -1.45f, cz * (tip - .45f), .25f,
                    RUBBER, light, overlay);
        }
        pose.popPose();
        ItemStack held = machine.heldDisplayReference();
        if (!held.isEmpty()) {
            float padFloor = layout.padY() + .02f;
            // The held prize is drawn at padFloor + modelY(heldY) - prizeY, so it rises from the
            // pad by the held height above prizeY. Seeds 19 and 23 are fixed constants, while slot
            // prizes pass their slot index.
            prize(held, layout.modelX(s[4]), padFloor + layout.modelY(s[5]) - layout.prizeY(),
                    layout.modelZ(s[6]), layout, machine, pose, buffers, light, overlay, 19);
        }
        ItemStack coin = machine.priceDisplayReference();
        if (!coin.isEmpty())
            icon(coin, layout.priceX(), layout.priceY(), layout.priceZ(), 1.75f, .15f,
                    machine, pose, buffers, light, overlay, 23);
        // Count labels are drawn after all geometry. Slot labels are based at prizeY, while the
        // held label is based at the smoothed held height.
        for (int slot = 0; slot < layout.rewardCount(); slot++) {
            prizeCount(machine.rewardDisplayReference(slot),
                    layout.modelX(layout.slotX(slot)), layout.prizeY(),
                    layout.modelZ(layout.slotZ(slot)), pose, buffers, light);
        }
        prizeCount(held, layout.modelX(s[4]), layout.modelY(s[5]), layout.modelZ(s[6]),
                pose, buffers, light);
        if (!coin.isEmpty()) {
            // For example, a price stack of 3 reads "3 X". It is drawn full-bright at the layout's
            // count position.
            Component count = Component.literal(coin.getCount() + " X");
            text(count, layout.countX(), layout.countY(), layout.countZ(), .16f, 0x173849,
                    pose, buffers, 0xF000F0);
        }
        pose.popPose();
    }

    /**
     * Gathers the seven synced values and takes the time as game time plus the partial tick, using
     * 0 plus partial when there is no level. A machine seen for the first time gets a still
     * sample, with from equal to to. When the values differ from the current target, a new sample
     * starts from the position shown at that moment, so a change mid-glide continues without a
     * jump. Arrays.equals compares float bit patterns, so NaN counts as equal to NaN.
     */
    private float[] interpolated(ClawMachineBlockEntity machine, float partial) {
        float[] authoritative = { machine.getClawX(), machine.getClawY(), machine.getClawZ(), machine.getGrip(),
                machine.getHeldX(), machine.getHeldY(), machine.getHeldZ() };
        double now = (machine.getLevel() == null ? 0 : machine.getLevel().getGameTime()) + partial;
        Sample sample = samples.get(machine);
        if (sample == null) {
            sample = new Sample(authoritative.clone(), authoritative, now);
            samples.put(machine, sample);
        } else if (!Arrays.equals(authoritative, sample.to)) {
            sample = new Sample(sample.at(now), authoritative, now);
            samples.put(machine, sample);
        }
        return sample.at(now);
    }

    /**
     * Interpolates linearly over 2.0 game ticks, with alpha clamped to 0..1. For example, from 0
     * to 10 received at tick 100.0 gives 5 at 101.0 and 10 from 102.0 on.
     */
    private record Sample(float[] from, float[] to, double receivedAt) {
        float[] at(double now) {
            float alpha = (float) Math.max(0, Math.min(1, (now - receivedAt) / 2.0));
            float[] out = new float[to.length];
            for (int i = 0; i < out.length; i++) out[i] = from[i] + (to[i] - from[i]) * alpha;
            return out;
        }
    }

    /** Shows the stack quantity at the prize when it holds more than one item. */
    private void prizeCount(ItemStack prize, float x, float baseY, float z, PoseStack pose,
                            MultiBufferSource buffers, int light) {
        // Stacks of one, and empty stacks, get no label.
        if (prize.getCount() <= 1) return;
        text(Component.literal("x" + prize.getCount()), x, baseY - 1.8f, z - 2.4f, .12f,
                0x173849, pose, buffers, light);
    }

    /** Fixed-size model presentation for held and available prizes. */
    private void prize(ItemStack prize, float x, float floorY, float z, ClawMachineLayout layout,
                       ClawMachineBlockEntity machine, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay, int seed) {
        // Uses the GUI-context mesh bounds. If they are null or any extent is not finite, the
        // prize falls back to a fixed-size icon. With floorY = padY + 0.02, that icon's height
        // works out to exactly prizeY.
        DisplayItemMeshes.Bounds bounds = prizeMeshes.bounds(prize, ItemDisplayContext.GUI);
        if (bounds == null || !Float.isFinite(bounds.minX()) || !Float.isFinite(bounds.maxX())
                || !Float.isFinite(bounds.minY()) || !Float.isFinite(bounds.maxY())
                || !Float.isFinite(bounds.minZ()) || !Float.isFinite(bounds.maxZ())) {
            icon(prize, x, floorY + layout.prizeY() - layout.padY() - .02f, z,
                    layout.prizeSize(), layout.prizeDepth(), machine, pose, buffers, light,
                    overlay, seed);
            return;
        }
        // One uniform scale fits the mesh inside prizeSize by prizeSize by prizeDepth, and a 0.001
        // floor keeps flat meshes from dividing by zero. Example: extents 1, 0.5 and 0.25 with
        // size 4 and depth 2 give min(4, 8, 8) = 4.
        float scale = Math.min(layout.prizeSize() / Math.max(.001f, bounds.maxX() - bounds.minX()),
                Math.min(layout.prizeSize() / Math.max(.001f, bounds.maxY() - bounds.minY()),
                        layout.prizeDepth() / Math.max(.001f, bounds.maxZ() - bounds.minZ())));
        pose.pushPose();
        pose.translate(x, floorY, z);
        pose.mulPose(Axis.YP.rotationDegrees(180));
        pose.scale(scale, scale, scale);
        // Applied before scaling in pose order, this centres the mesh in X and Z and rests its
        // lowest point on floorY.
        pose.translate(-(bounds.minX() + bounds.maxX()) / 2f, -bounds.minY(),
                -(bounds.minZ() + bounds.maxZ()) / 2f);
        // If the mesh cache cannot draw the stack, the full item renderer draws it in GUI context
        // instead.
        if (!prizeMeshes.render(prize, pose, buffers, light, overlay))
            CabinetInventoryModels.renderFull(prize, ItemDisplayContext.GUI, light, overlay, pose,
                    buffers, machine.getLevel(), seed);
        pose.popPose();
    }

    /**
     * Unlike prize, this does no fitting to bounds. The item's own origin is placed at x, y, z,
     * with size scaling X and Y and depth scaling Z.
     */
    private void icon(ItemStack stack, float x, float y, float z, float size, float depth,
                      ClawMachineBlockEntity machine, PoseStack pose, MultiBufferSource buffers,
                      int light, int overlay, int seed) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(180));
        pose.scale(size, size, depth);
        if (!prizeMeshes.render(stack, pose, buffers, light, overlay))
            CabinetInventoryModels.renderFull(stack, ItemDisplayContext.GUI, light, overlay, pose, buffers,
                    machine.getLevel(), seed);
        pose.popPose();
    }

    private void text(Component value, float x, float y, float z, float scale, int color,
                      PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(180));
        // Y is negated because font coordinates grow downward. The offsets of half the width and
        // half the line height centre the label on x, y, z. The text has no shadow and a
        // background colour of 0.
        pose.scale(scale, -scale, scale);
        font.drawInBatch(value, -font.width(value) / 2f, -font.lineHeight / 2f, color, false,
                pose.last().pose(), buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, light);
        pose.popPose();
    }

    /**
     * Builds a square-section box of side 2*radius along +Y for the segment length, then rotates
     * +Y onto the segment direction. Segments shorter than 0.001 are skipped, since normalizing a
     * zero vector gives no usable direction.
     */
    private static void rod(PoseStack pose, VertexConsumer vertices, float fromX, float fromY, float fromZ,
                            float toX, float toY, float toZ, float radius, int color, int light, int overlay) {
        Vector3f delta = new Vector3f(toX - fromX, toY - fromY, toZ - fromZ);
        float length = delta.length();
        if (length < .001f) return;
        pose.pushPose();
        pose.translate(fromX, fromY, fromZ);
        pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), delta.normalize()));
        box(pose, vertices, -radius, 0, -radius, radius, length, radius, color, light, overlay);
        pose.popPose();
    }

    /**
     * Six quads with outward normals, in the order -Z, +Z, +X, -X, +Y, -Y. The NoCull render type
     * draws them from either side.
     */
    private static void box(PoseStack pose, VertexConsumer out, float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ, int color, int light, int overlay) {
        face(pose, out, color, light, overlay, 0, 0, -1, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ, minX, minY, minZ);
        face(pose, out, color, light, overlay, 0, 0, 1, maxX, maxY, maxZ, minX, maxY, maxZ, minX, minY, maxZ, maxX, minY, maxZ);
        face(pose, out, color, light, overlay, 1, 0, 0, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ, maxX, minY, minZ);
        face(pose, out, color, light, overlay, -1, 0, 0, minX, maxY, maxZ, minX, maxY, minZ, minX, minY, minZ, minX, minY, maxZ);
        face(pose, out, color, light, overlay, 0, 1, 0, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ);
        face(pose, out, color, light, overlay, 0, -1, 0, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ);
    }

    private static void face(PoseStack pose, VertexConsumer out, int color, int light, int overlay,
                             float nX, float nY, float nZ, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        // Channels are taken from 0xRRGGBB. For example, CYAN 0x59ECF4 gives 89, 236, 244.
        int r = color >> 16 & 255, g = color >> 8 & 255, b = color & 255;
        out.addVertex(pose.last(), ax, ay, az).setColor(r, g, b, 255).setUv(0, 0).setOverlay(overlay)
                .setLight(light).setNormal(pose.last(), nX, nY, nZ);
        out.addVertex(pose.last(), bx, by, bz).setColor(r, g, b, 255).setUv(1, 0).setOverlay(overlay)
                .setLight(light).setNormal(pose.last(), nX, nY, nZ);
        out.addVertex(pose.last(), cx, cy, cz).setColor(r, g, b, 255).setUv(1, 1).setOverlay(overlay)
                .setLight(light).setNormal(pose.last(), nX, nY, nZ);
        out.addVertex(pose.last(), dx, dy, dz).setColor(r, g, b, 255).setUv(0, 1).setOverlay(overlay)
                .setLight(light).setNormal(pose.last(), nX, nY, nZ);
    }

    @Override public AABB getRenderBoundingBox(ClawMachineBlockEntity machine) {
        Direction facing = machine.getBlockState().getValue(ClawMachineBlock.FACING);
        ClawMachineLayout layout = machine.layout();
        // Corners run from local (0, 0, -2) to the model's width, height and depth, mapped through
        // the facing. AABB orders the two corners itself, so a rotation that swaps them still
        // gives a valid box. inflate adds 0.125 on each side.
        Vec3 min = ClawMachineBlock.localToWorld(machine.getBlockPos(), facing, 0, 0, -2);
        Vec3 max = ClawMachineBlock.localToWorld(machine.getBlockPos(), facing, layout.modelWidth(),
                layout.modelHeight(), layout.modelDepth());
        return new AABB(min, max).inflate(.125);
    }

    /**
     * The machine is rendered from up to 96 blocks away.
     */
    @Override public int getViewDistance() { return 96; }
}
