/*
 * Models one mob's collectible in one of three forms as a horizontally facing block. Each instance
 * fixes its mob name and form at construction, and CODEC writes and reads both. The block state
 * holds only FACING. path and counterpart tie the forms together by building the registry path of
 * any form of the same mob and looking that block up in the mod's namespace. A server-side use
 * with an empty hand or with an item goes to MobFigureInteraction.exchangePlaced, and only a true
 * result from it ends the use as a success. The outline depends on the form and, for boxes, on the
 * axis of the facing.
 */
package local.japanesearcades;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A collectible figure of one vanilla mob in one of three forms: the loose figure, its empty box,
 * or the boxed figure. The three forms of a mob are separate blocks that swap into each other.
 */
public class MobFigureBlock extends HorizontalDirectionalBlock {
    /**
     * Stores the mob as a plain string and the form by its constant name. On decode, Form.valueOf
     * accepts only an exact constant name, such as "BOXED", and throws on any other string. The
     * block properties follow in the same record.
     */
    public static final MapCodec<MobFigureBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("mob").forGetter(MobFigureBlock::mob),
            Codec.STRING.xmap(Form::valueOf, Form::name).fieldOf("form").forGetter(MobFigureBlock::form),
            propertiesCodec()).apply(instance, MobFigureBlock::new));

    /** The vanilla living mobs, player and armor stand aside, by entity id path. */
    public static final List<String> MOBS = List.of(
            "creeper", "allay", "armadillo", "axolotl", "bat", "bee", "blaze", "bogged", "breeze",
            "camel", "cat", "cave_spider", "chicken", "cod", "cow", "dolphin", "donkey", "drowned",
            "elder_guardian", "ender_dragon", "enderman", "endermite", "evoker", "fox", "frog",
            "ghast", "giant", "glow_squid", "goat", "guardian", "hoglin", "horse", "husk",
            "illusioner", "iron_golem", "llama", "magma_cube", "mooshroom", "mule", "ocelot", "panda",
            "parrot", "phantom", "pig", "piglin", "piglin_brute", "pillager", "polar_bear",
            "pufferfish", "rabbit", "ravager", "salmon", "sheep", "shulker", "silverfish", "skeleton",
            "skeleton_horse", "slime", "sniffer", "snow_golem", "spider", "squid", "stray", "strider",
            "tadpole", "trader_llama", "tropical_fish", "turtle", "vex", "villager", "vindicator",
            "wandering_trader", "warden", "witch", "wither", "wither_skeleton", "wolf", "zoglin",
            "zombie", "zombie_horse", "zombie_villager", "zombified_piglin");

    /**
     * Measured in sixteenths, the figure is an 8 by 8 column centred on the cell and 11.5 high.
     * Its square footprint looks the same from every side, so it needs no rotated copy.
     */
    private static final VoxelShape FIGURE_SHAPE = box(4.0, 0.0, 4.0, 12.0, 11.5, 12.0);
    /** Boxes are inset 3/16 across their facing and 4/16 along it. */
    private static final VoxelShape BOX_SHAPE_Z = box(3.0, 0.0, 4.0, 13.0, 14.0, 12.0);
    /**
     * This is BOX_SHAPE_Z with x and z swapped, for EAST and WEST facings: 8 deep along x, 10 wide
     * along z and 14 high.
     */
    private static final VoxelShape BOX_SHAPE_X = box(4.0, 0.0, 3.0, 12.0, 14.0, 13.0);

    /**
     * CODEC writes and reads these constant names, so renaming a constant changes the encoded
     * form.
     */
    public enum Form {
        FIGURE,
        BOX,
        BOXED
    }

    /**
     * Fixed for the block's lifetime and shared by every state of this block. The state itself
     * varies only in FACING.
     */
    private final String mob;
    private final Form form;

    public MobFigureBlock(String mob, Form form, BlockBehaviour.Properties properties) {
        super(properties);
        this.mob = mob;
        this.form = form;
        // FACING is the only state property, so NORTH fully sets the default state.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The registry path of a mob's form: {@code <mob>_figure}, {@code <mob>_figure_box} or {@code boxed_<mob>_figure}. */
    public static String path(String mob, Form form) {
        // For example, path("cow", Form.BOXED) gives "boxed_cow_figure" and path("cow", Form.BOX)
        // gives "cow_figure_box". counterpart depends on these strings matching the registered
        // names.
        return switch (form) {
            case FIGURE -> mob + "_figure";
            case BOX -> mob + "_figure_box";
            case BOXED -> "boxed_" + mob + "_figure";
        };
    }

    public String mob() {
        return mob;
    }

    public Form form() {
        return form;
    }

    /** The block of the same mob in the given form. */
    public Block counterpart(Form other) {
        // Reuses path with this block's own mob, so FIGURE, BOX or BOXED resolves to the sibling
        // block of the same mob.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(JapaneseArcades.MOD_ID, path(mob, other)));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is set to the opposite of the placing player's horizontal look, so the front
        // turns toward the player. A player looking north places the block facing SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand opens a boxed figure; the mob's own figure in hand packs an empty box.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && MobFigureInteraction.exchangePlaced(serverPlayer, hand, pos, state, stack.isEmpty())) {
            // The stack's emptiness is passed on as the empty-hand flag. The client side never
            // reaches exchangePlaced and falls through to the default result below.
            return ItemInteractionResult.SUCCESS;
        }
        // With this result the game goes on to the block's default interaction, which is
        // useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The call always uses the main hand and passes true for an empty hand, since no item
        // takes part in this path.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && MobFigureInteraction.exchangePlaced(serverPlayer, InteractionHand.MAIN_HAND, pos, state, true)) {
            return InteractionResult.SUCCESS;
        }
        // A client call, a non-server player or a refused exchange all end here without consuming
        // the use.
        return InteractionResult.PASS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the loose figure ignores facing. BOX and BOXED share the two box outlines.
        if (form == Form.FIGURE) {
            return FIGURE_SHAPE;
        }
        // NORTH and SOUTH lie on the Z axis and take BOX_SHAPE_Z, which is 10 wide in x and 8 deep
        // in z. EAST and WEST take the swapped shape.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? BOX_SHAPE_Z : BOX_SHAPE_X;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here before the constructor's registerDefaultState can set
        // it.
        builder.add(FACING);
    }
}
