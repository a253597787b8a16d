/*
 * Declares every block, item, block entity type, menu type, entity type, data component type and
 * the creative tab of the mod, then wires its registries and event listeners when the loader
 * builds the mod. Each static field queues one entry on one of seven DeferredRegister instances;
 * the queued suppliers do not run at class load but only when the matching registry event fires,
 * after the constructor attaches the registers to the mod event bus. Static initialisation runs
 * top to bottom and finishes before the constructor body, so every entry, including those added by
 * the helper methods and list streams, is queued before any register is attached. Suppliers that
 * call .get() on another holder rely on that holder's registry being filled before theirs, such as
 * blocks before items and block entity types.
 */
package local.japanesearcades;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(JapaneseArcades.MOD_ID)
public final class JapaneseArcades {
    /**
     * Namespace for every registry name queued below, for the entity type ids passed to build, and
     * for the creative tab's translation key.
     */
    public static final String MOD_ID = "japanesearcades";
    /**
     * Shared logger; the constructor writes one info line through it once registration wiring is
     * done.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each of these seven registers collects entries under MOD_ID but does nothing until the
     * constructor calls register(modEventBus) on it; a register left out there would leave all of
     * its entries unregistered and their holders would fail on .get().
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    private static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    /**
     * Registry for item-stack data component types; both component holders below are queued here
     * and must exist before any item whose properties set a default value for them.
     */
    private static final DeferredRegister<net.minecraft.core.component.DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, MOD_ID);

    /**
     * Stack component holding ArcadePassData; persistent(CODEC) lets the value be saved with the
     * stack and networkSynchronized(STREAM_CODEC) lets it reach clients, so without either the
     * data would be lost on save or invisible on the client.
     */
    public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<ArcadePassData>> PASS_DATA = COMPONENTS.register(
            "arcade_pass",
            () -> net.minecraft.core.component.DataComponentType.<ArcadePassData>builder()
                    .persistent(ArcadePassData.CODEC)
                    .networkSynchronized(ArcadePassData.STREAM_CODEC)
                    .build());
    /**
     * Stack size 1 keeps each pass in its own stack, so each one can carry its own PASS_DATA
     * value.
     */
    public static final DeferredItem<ArcadePassItem> ARCADE_PASS = ITEMS.registerItem(
            "arcade_pass",
            ArcadePassItem::new,
            new Item.Properties().stacksTo(1));
    /**
     * Single-stack, epic-rarity item; fireResistant keeps its dropped item entity from burning in
     * fire or lava.
     */
    public static final DeferredItem<MechSuitItem> MECH_SUIT_ITEM = ITEMS.registerItem(
            "mech_suit",
            MechSuitItem::new,
            new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.EPIC).fireResistant());
    /**
     * Entity type with a 2 by 5 block hitbox, tracked out to 10 chunks and sending position
     * updates every tick; the string given to build is the full namespaced id, used only for
     * data-fixer type lookup.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MechSuitEntity>> MECH_SUIT = ENTITIES.register(
            "mech_suit",
            () -> EntityType.Builder.<MechSuitEntity>of(MechSuitEntity::new, MobCategory.MISC)
                    .sized(2.0F, 5.0F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(MOD_ID + ":mech_suit"));
    /**
     * Groups the colour name, the registry path built from it, and the matching block and block
     * item, so the creative tab loop can reach each colour's item from one list.
     */
    public record GlowStickSet(
            String color,
            String path,
            DeferredBlock<GlowStickBlock> block,
            DeferredItem<BlockItem> item) {}

    /**
     * Builds one set per entry of GlowStickBlock.COLORS, in that list's order; calling glowStick
     * here queues the block and item during static initialisation, and the resulting order is also
     * the order the tab shows them in.
     */
    public static final List<GlowStickSet> GLOW_STICKS = GlowStickBlock.COLORS.stream()
            .map(JapaneseArcades::glowStick)
            .toList();
    /**
     * Both figure prize blocks share the properties set in prizeBlock; each block item below
     * reuses its block's path so block and item have the same id.
     */
    public static final DeferredBlock<ArcadePrizeBlock> HATSUNE_MIKU_FIGURE = prizeBlock("hatsune_miku_figure");
    public static final DeferredBlock<ArcadePrizeBlock> KASANE_TETO_FIGURE = prizeBlock("kasane_teto_figure");
    public static final DeferredItem<?> HATSUNE_MIKU_FIGURE_ITEM = ITEMS.registerSimpleBlockItem("hatsune_miku_figure", HATSUNE_MIKU_FIGURE);
    public static final DeferredItem<?> KASANE_TETO_FIGURE_ITEM = ITEMS.registerSimpleBlockItem("kasane_teto_figure", KASANE_TETO_FIGURE);
    /**
     * Light, wooden display block; noOcclusion stops it from hiding the faces of neighbouring
     * blocks and from blocking light as a full cube would, which matters for a shape that does not
     * fill the whole space.
     */
    public static final DeferredBlock<HatsuneMikuCutoutBlock> HATSUNE_MIKU_CUTOUT = BLOCKS.registerBlock(
            "hatsune_miku_cutout",
            HatsuneMikuCutoutBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(0.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    /**
     * registerSimpleBlockItem creates a plain BlockItem with default properties whose supplier
     * resolves the block holder only when the item registry fires.
     */
    public static final DeferredItem<?> HATSUNE_MIKU_CUTOUT_ITEM =
            ITEMS.registerSimpleBlockItem("hatsune_miku_cutout", HATSUNE_MIKU_CUTOUT);
    /**
     * Same properties as the cutout above; only the block class and registry name differ.
     */
    public static final DeferredBlock<KasaneTetoCutoutBlock> KASANE_TETO_CUTOUT = BLOCKS.registerBlock(
            "kasane_teto_cutout",
            KasaneTetoCutoutBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(0.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    public static final DeferredItem<?> KASANE_TETO_CUTOUT_ITEM =
            ITEMS.registerSimpleBlockItem("kasane_teto_cutout", KASANE_TETO_CUTOUT);
    /**
     * Same cutout properties except for a yellow map colour.
     */
    public static final DeferredBlock<KagamineRinCutoutBlock> KAGAMINE_RIN_CUTOUT = BLOCKS.registerBlock(
            "kagamine_rin_cutout",
            KagamineRinCutoutBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(0.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    public static final DeferredItem<?> KAGAMINE_RIN_CUTOUT_ITEM =
            ITEMS.registerSimpleBlockItem("kagamine_rin_cutout", KAGAMINE_RIN_CUTOUT);
    /**
     * Same as the cutout just above apart from its block class and name.
     */
    public static final DeferredBlock<KagamineLenCutoutBlock> KAGAMINE_LEN_CUTOUT = BLOCKS.registerBlock(
            "kagamine_len_cutout",
            KagamineLenCutoutBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(0.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    public static final DeferredItem<?> KAGAMINE_LEN_CUTOUT_ITEM =
            ITEMS.registerSimpleBlockItem("kagamine_len_cutout", KAGAMINE_LEN_CUTOUT);
    /**
     * Uses wool sound and an orange map colour; otherwise it matches the cutout blocks' light,
     * non-occluding properties.
     */
    public static final DeferredBlock<SleepingFoxPlushBlock> SLEEPING_FOX_PLUSH = BLOCKS.registerBlock(
            "sleeping_fox_plush",
            SleepingFoxPlushBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(0.5F)
                    .sound(SoundType.WOOL)
                    .noOcclusion());
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SLEEPING_FOX_PLUSH_ITEM =
            ITEMS.registerSimpleBlockItem("sleeping_fox_plush", SLEEPING_FOX_PLUSH);
    /**
     * Holds the three forms queued for one mob (loose figure, empty box, boxed figure), each as
     * its own block with its own MobFigureItem, so callers can pick a form without rebuilding its
     * path.
     */
    public record MobFigureSet(
            String mob,
            DeferredBlock<MobFigureBlock> figure,
            DeferredBlock<MobFigureBlock> emptyBox,
            DeferredBlock<MobFigureBlock> boxedFigure,
            DeferredItem<MobFigureItem> figureItem,
            DeferredItem<MobFigureItem> emptyBoxItem,
            DeferredItem<MobFigureItem> boxedFigureItem) {}

    /**
     * One set per entry of MobFigureBlock.MOBS, in that order; every set queues three blocks and
     * three items, so a list of n mobs adds 3n of each.
     */
    public static final List<MobFigureSet> MOB_FIGURES = MobFigureBlock.MOBS.stream()
            .map(JapaneseArcades::mobFigure)
            .toList();
    /**
     * Stack component for CustomDisplayBoxData, saved and network-synced the same way as the pass
     * component; the display box item below depends on it being registered first.
     */
    public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<CustomDisplayBoxData>> DISPLAY_BOX_DATA = COMPONENTS.register(
            "display_box",
            () -> net.minecraft.core.component.DataComponentType.<CustomDisplayBoxData>builder()
                    .persistent(CustomDisplayBoxData.CODEC)
                    .networkSynchronized(CustomDisplayBoxData.STREAM_CODEC)
                    .build());
    /**
     * Display box block; its item is registered separately below because it needs a custom item
     * class and a default component value.
     */
    public static final DeferredBlock<CustomDisplayBoxBlock> CUSTOM_DISPLAY_BOX = BLOCKS.registerBlock(
            "custom_display_box",
            CustomDisplayBoxBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(0.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    /**
     * Every new stack of this item starts with CustomDisplayBoxData.EMPTY as its display-box
     * component; the supplier calls .get() on both the block and the component holder, so it only
     * works once blocks and data component types have been registered.
     */
    public static final DeferredItem<CustomDisplayBoxItem> CUSTOM_DISPLAY_BOX_ITEM = ITEMS.register(
            "custom_display_box",
            () -> new CustomDisplayBoxItem(CUSTOM_DISPLAY_BOX.get(), new Item.Properties()
                    .component(DISPLAY_BOX_DATA.get(), CustomDisplayBoxData.EMPTY)));
    /**
     * Block entity type accepted only on the custom display box block; build(null) registers it
     * without a data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CustomDisplayBoxBlockEntity>>
            CUSTOM_DISPLAY_BOX_ENTITY = BLOCK_ENTITIES.register(
                    "custom_display_box",
                    () -> BlockEntityType.Builder.of(
                            CustomDisplayBoxBlockEntity::new,
                            CUSTOM_DISPLAY_BOX.get()).build(null));
    /**
     * The display unit and the wall shelf below differ in the integer passed as FigureShelfBlock's
     * first constructor argument (2 here, 1 there) and in name; their other properties are
     * identical.
     */
    public static final DeferredBlock<FigureShelfBlock> FIGURE_DISPLAY_UNIT = BLOCKS.registerBlock(
            "figure_display_unit",
            properties -> new FigureShelfBlock(2, properties),
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    public static final DeferredBlock<FigureShelfBlock> FIGURE_WALL_SHELF = BLOCKS.registerBlock(
            "figure_wall_shelf",
            properties -> new FigureShelfBlock(1, properties),
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());
    /**
     * Plain block items for both shelf blocks, each using its block's path as its own id.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> FIGURE_DISPLAY_UNIT_ITEM =
            ITEMS.registerSimpleBlockItem("figure_display_unit", FIGURE_DISPLAY_UNIT);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> FIGURE_WALL_SHELF_ITEM =
            ITEMS.registerSimpleBlockItem("figure_wall_shelf", FIGURE_WALL_SHELF);
    /**
     * One block entity type shared by both shelf blocks; a shelf block not listed here would not
     * be a valid holder for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FigureShelfBlockEntity>> FIGURE_SHELF_ENTITY =
            BLOCK_ENTITIES.register(
                    "figure_shelf",
                    () -> BlockEntityType.Builder.of(
                            FigureShelfBlockEntity::new,
                            FIGURE_DISPLAY_UNIT.get(),
                            FIGURE_WALL_SHELF.get()).build(null));
    /**
     * IMenuTypeExtension.create gives the menu a client-side factory that also receives the extra
     * data buffer the server writes when it opens the menu, so FigureShelfMenu::new must accept
     * that buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FigureShelfMenu>> FIGURE_SHELF_MENU = MENUS.register(
            "figure_shelf",
            () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(FigureShelfMenu::new));
    /**
     * Standalone poster item with default properties; it is kept separate from the poster list
     * further below and has its own entity type.
     */
    public static final DeferredItem<WaccaPosterItem> WACCA_POSTER = ITEMS.registerItem(
            "wacca_poster",
            WaccaPosterItem::new,
            new Item.Properties());
    /**
     * Half-block hitbox; an update interval of Integer.MAX_VALUE means the server essentially
     * never sends periodic movement updates, so clients see only the spawn position, which suits
     * an entity that stays in place.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaccaPosterEntity>> WACCA_POSTER_ENTITY = ENTITIES.register(
            "wacca_poster",
            () -> EntityType.Builder.<WaccaPosterEntity>of(WaccaPosterEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(MOD_ID + ":wacca_poster"));
    /**
     * Pairs a poster's registry path with its queued item so the tab can iterate posters without
     * knowing their names.
     */
    public record ArcadePosterSet(String path, DeferredItem<ArcadePosterItem> item) {}

    /**
     * Each of the 19 paths becomes both the item's registry name and the string handed to its
     * ArcadePosterItem, keeping the two identical; list order is the tab order, and reusing a path
     * already queued on ITEMS fails at load as a duplicate registration.
     */
    public static final List<ArcadePosterSet> ARCADE_POSTERS = List.of(
                    "nostalgia_poster",
                    "nostalgia_op2_poster",
                    "nostalgia_forte_poster",
                    "sound_voltex_exceed_gear_poster",
                    "sound_voltex_vivid_wave_poster",
                    "taiko_drum_n_fun_poster",
                    "wacca_s_poster",
                    "wacca_reverse_poster",
                    "wacca_lily_poster",
                    "wacca_lily_r_poster",
                    "jubeat_festo_poster",
                    "project_diva_arcade_poster",
                    "chunithm_luminous_plus_poster",
                    "sound_voltex_exceed_gear_ensemble_poster",
                    "maimai_splash_poster",
                    "sega_cygames_poster",
                    "maimai_universe_poster",
                    "chunithm_paradise_poster",
                    "we_love_music_game_poster")
            .stream()
            .map(path -> new ArcadePosterSet(path, ITEMS.registerItem(
                    path,
                    properties -> new ArcadePosterItem(properties, path),
                    new Item.Properties())))
            .toList();
    /**
     * One entity type serves every item in the poster list; the poster's own identity is not part
     * of the type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArcadePosterEntity>> ARCADE_POSTER_ENTITY = ENTITIES.register(
            "arcade_poster",
            () -> EntityType.Builder.<ArcadePosterEntity>of(ArcadePosterEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(MOD_ID + ":arcade_poster"));
    /**
     * Queues one glow stick block and item for a colour, for example "red" giving the path
     * "red_glow_stick" for both.
     */
    private static GlowStickSet glowStick(String color) {
        String path = color + "_glow_stick";
        // DyeColor.byName falls back to WHITE when the colour is not a dye name, so such a colour
        // gets the white map colour instead of failing; instabreak, no collision and DESTROY push
        // reaction make it break instantly, let entities pass through, and break when a piston
        // pushes it.
        DeferredBlock<GlowStickBlock> block = BLOCKS.registerBlock(
                path,
                GlowStickBlock::new,
                BlockBehaviour.Properties.of()
                        .mapColor(DyeColor.byName(color, DyeColor.WHITE).getMapColor())
                        .instabreak()
                        .sound(SoundType.GLASS)
                        .noCollission()
                        .noOcclusion()
                        .pushReaction(PushReaction.DESTROY)
                        .lightLevel(state -> 14));
        // The item reuses the block's path, so block and item share one id per colour.
        return new GlowStickSet(color, path, block, ITEMS.registerSimpleBlockItem(path, block));
    }

    /**
     * Shared properties for both figure prize blocks, so changing them here changes both.
     */
    private static DeferredBlock<ArcadePrizeBlock> prizeBlock(String name) {
        return BLOCKS.registerBlock(
                name,
                ArcadePrizeBlock::new,
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_CYAN)
                        .strength(0.5F)
                        .sound(SoundType.WOOD)
                        .noOcclusion());
    }

    /**
     * Queues the three block forms first, then three items whose suppliers capture those block
     * holders and call .get() only when the item registry fires, after blocks exist.
     */
    private static MobFigureSet mobFigure(String mob) {
        DeferredBlock<MobFigureBlock> figure = mobFigureBlock(mob, MobFigureBlock.Form.FIGURE);
        DeferredBlock<MobFigureBlock> emptyBox = mobFigureBlock(mob, MobFigureBlock.Form.BOX);
        DeferredBlock<MobFigureBlock> boxed = mobFigureBlock(mob, MobFigureBlock.Form.BOXED);
        // MobFigureBlock.path gives the same name for a form's block and its item, keeping each
        // pair on one id.
        return new MobFigureSet(
                mob,
                figure,
                emptyBox,
                boxed,
                ITEMS.register(
                        MobFigureBlock.path(mob, MobFigureBlock.Form.FIGURE),
                        () -> new MobFigureItem(figure.get(), new Item.Properties())),
                ITEMS.register(
                        MobFigureBlock.path(mob, MobFigureBlock.Form.BOX),
                        () -> new MobFigureItem(emptyBox.get(), new Item.Properties())),
                ITEMS.register(
                        MobFigureBlock.path(mob, MobFigureBlock.Form.BOXED),
                        () -> new MobFigureItem(boxed.get(), new Item.Properties())));
    }

    /**
     * Queues one figure block for a mob and form; the block receives both values through its
     * constructor, so every form of every mob is a separate registered block.
     */
    private static DeferredBlock<MobFigureBlock> mobFigureBlock(
            String mob, MobFigureBlock.Form form) {
        return BLOCKS.registerBlock(
                MobFigureBlock.path(mob, form),
                properties -> new MobFigureBlock(mob, form, properties),
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BROWN)
                        .strength(0.5F)
                        .sound(SoundType.WOOD)
                        .noOcclusion());
    }

    /**
     * The light level depends on which of the three PART values a state holds: BASE gives 5,
     * CONSOLE 13 and MARQUEE 12; the switch has no default, so adding a constant to that Part enum
     * stops this from compiling until a case is added.
     */
    public static final DeferredBlock<NostalgiaCabinetBlock> NOSTALGIA_OP3 = BLOCKS.registerBlock(
            "nostalgia_op3",
            NostalgiaCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> switch (state.getValue(NostalgiaCabinetBlock.PART)) {
                        case BASE -> 5;
                        case CONSOLE -> 13;
                        case MARQUEE -> 12;
                    }));
    /**
     * Uses the same block class and identical lighting as the cabinet above; only the registry
     * name differs.
     */
    public static final DeferredBlock<NostalgiaCabinetBlock> BEATSTREAM = BLOCKS.registerBlock(
            "beatstream",
            NostalgiaCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> switch (state.getValue(NostalgiaCabinetBlock.PART)) {
                        case BASE -> 5;
                        case CONSOLE -> 13;
                        case MARQUEE -> 12;
                    }));
    /**
     * Reads NostalgiaCabinetBlock.PART from this block's states, which only works if this block's
     * state definition includes that property, as getValue throws otherwise; BASE gives 10, any
     * other part 13.
     */
    public static final DeferredBlock<SoundVoltexCabinetBlock> SOUND_VOLTEX_VALKYRIE = BLOCKS.registerBlock(
            "sound_voltex_valkyrie",
            SoundVoltexCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 10 : 13));
    /**
     * The base part glows at 4 and every other part at 13; the cabinets that follow use this same
     * rule unless their lambda says otherwise, and the same requirement that their states carry
     * NostalgiaCabinetBlock.PART.
     */
    public static final DeferredBlock<SoundVoltexNemsysCabinetBlock> SOUND_VOLTEX_NEMSYS = BLOCKS.registerBlock(
            "sound_voltex_nemsys",
            SoundVoltexNemsysCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<WaccaCabinetBlock> WACCA = BLOCKS.registerBlock(
            "wacca",
            WaccaCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<ChunithmCabinetBlock> CHUNITHM = BLOCKS.registerBlock(
            "chunithm",
            ChunithmCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    /**
     * Same lighting rule as the block above, with a SNOW map colour instead of black.
     */
    public static final DeferredBlock<OngekiCabinetBlock> ONGEKI = BLOCKS.registerBlock(
            "ongeki",
            OngekiCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<GrooveCoasterCabinetBlock> GROOVE_COASTER = BLOCKS.registerBlock(
            "groove_coaster",
            GrooveCoasterCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<MusecaCabinetBlock> MUSECA = BLOCKS.registerBlock(
            "museca",
            MusecaCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<ProjectDivaCabinetBlock> PROJECT_DIVA = BLOCKS.registerBlock(
            "project_diva",
            ProjectDivaCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<ChronoCircleCabinetBlock> CHRONO_CIRCLE = BLOCKS.registerBlock(
            "chrono_circle",
            ChronoCircleCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    /**
     * Same base-4, otherwise-13 lighting; white map colour like the cabinet two entries up.
     */
    public static final DeferredBlock<MusicDiverCabinetBlock> MUSIC_DIVER = BLOCKS.registerBlock(
            "music_diver",
            MusicDiverCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<PopnMusicCabinetBlock> POPN_MUSIC = BLOCKS.registerBlock(
            "popn_music",
            PopnMusicCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<BombergirlCabinetBlock> BOMBERGIRL = BLOCKS.registerBlock(
            "bombergirl",
            BombergirlCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    public static final DeferredBlock<GitadoraGuitarfreaksCabinetBlock> GITADORA_GUITARFREAKS = BLOCKS.registerBlock(
            "gitadora_guitarfreaks",
            GitadoraGuitarfreaksCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    /**
     * This cabinet reads an integer SECTION property of its own instead of PART; only sections 4
     * to 7 glow at 12, so section 5 gives 12 while section 3 or 8 gives 0.
     */
    public static final DeferredBlock<GitadoraDrummaniaCabinetBlock> GITADORA_DRUMMANIA = BLOCKS.registerBlock(
            "gitadora_drummania",
            GitadoraDrummaniaCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> {
                        int section = state.getValue(GitadoraDrummaniaCabinetBlock.SECTION);
                        return section >= 4 && section < 8 ? 12 : 0;
                    }));
    public static final DeferredBlock<MaimaiCabinetBlock> MAIMAI = BLOCKS.registerBlock(
            "maimai",
            MaimaiCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 4 : 13));
    /**
     * Lighting comes from this block's own SECTION enum; the console and marquee sections give 12,
     * the two stage sections give 4, and the default branch leaves any other section dark.
     */
    public static final DeferredBlock<DdrCabinetBlock> DDR_SUPERNOVA = BLOCKS.registerBlock(
            "ddr_supernova",
            DdrCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> switch (state.getValue(DdrCabinetBlock.SECTION)) {
                        case CABINET_CONSOLE, CABINET_MARQUEE -> 12;
                        case STAGE_REAR, STAGE_FRONT -> 4;
                        default -> 0;
                    }));
    /**
     * Only the two rear upper sections light up, at 12; the default branch covers every other
     * section with 0.
     */
    public static final DeferredBlock<TaikoCabinetBlock> TAIKO = BLOCKS.registerBlock(
            "taiko",
            TaikoCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> switch (state.getValue(TaikoCabinetBlock.SECTION)) {
                        case REAR_CONSOLE, REAR_MARQUEE -> 12;
                        default -> 0;
                    }));
    /**
     * The switch names every section, with no default: console and marquee give 13, PLATFORM 2 and
     * CABINET_BASE 4, so a new section constant would have to be handled here before this
     * compiles.
     */
    public static final DeferredBlock<BeatmaniaIidxCabinetBlock> BEATMANIA_IIDX_LIGHTNING = BLOCKS.registerBlock(
            "beatmania_iidx_lightning",
            BeatmaniaIidxCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> switch (state.getValue(BeatmaniaIidxCabinetBlock.SECTION)) {
                        case CABINET_CONSOLE, CABINET_MARQUEE -> 13;
                        case PLATFORM -> 2;
                        case CABINET_BASE -> 4;
                    }));
    /**
     * Console and marquee sections give 12; every other section is unlit.
     */
    public static final DeferredBlock<InitialDCabinetBlock> INITIAL_D = BLOCKS.registerBlock(
            "initial_d",
            InitialDCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> switch (state.getValue(InitialDCabinetBlock.SECTION)) {
                        case CABINET_CONSOLE, CABINET_MARQUEE -> 12;
                        default -> 0;
                    }));
    /**
     * Same PART-based rule as most cabinets but with lower values: BASE gives 3, others 12.
     */
    public static final DeferredBlock<JubeatCabinetBlock> JUBEAT = BLOCKS.registerBlock(
            "jubeat",
            JubeatCabinetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(NostalgiaCabinetBlock.PART)
                            == NostalgiaCabinetBlock.Part.BASE ? 3 : 12));
    /**
     * Near-invisible 0.05 hitbox entity; noSave keeps it out of chunk saves and noSummon blocks
     * creating it with the summon command, so it only exists when code spawns it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InitialDSeatEntity>> INITIAL_D_SEAT = ENTITIES.register(
            "initial_d_seat",
            () -> EntityType.Builder.<InitialDSeatEntity>of(InitialDSeatEntity::new, MobCategory.MISC)
                    .sized(0.05F, 0.05F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSave()
                    .noSummon()
                    .build(MOD_ID + ":initial_d_seat"));
    /**
     * One block entity type shared by all 22 cabinet blocks listed; a new cabinet must be added to
     * this list or its block entity will not be valid for its block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NostalgiaJukeboxBlockEntity>> NOSTALGIA_JUKEBOX = BLOCK_ENTITIES.register(
            "nostalgia_jukebox",
            () -> BlockEntityType.Builder.of(
                    NostalgiaJukeboxBlockEntity::new,
                    NOSTALGIA_OP3.get(),
                    BEATSTREAM.get(),
                    SOUND_VOLTEX_VALKYRIE.get(),
                    SOUND_VOLTEX_NEMSYS.get(),
                    WACCA.get(),
                    CHUNITHM.get(),
                    ONGEKI.get(),
                    GROOVE_COASTER.get(),
                    MUSECA.get(),
                    PROJECT_DIVA.get(),
                    CHRONO_CIRCLE.get(),
                    MUSIC_DIVER.get(),
                    POPN_MUSIC.get(),
                    BOMBERGIRL.get(),
                    GITADORA_GUITARFREAKS.get(),
                    GITADORA_DRUMMANIA.get(),
                    MAIMAI.get(),
                    DDR_SUPERNOVA.get(),
                    BEATMANIA_IIDX_LIGHTNING.get(),
                    TAIKO.get(),
                    INITIAL_D.get(),
                    JUBEAT.get()).build(null));

    /**
     * Cabinet items pass a fresh default Item.Properties explicitly; each uses its block's path as
     * its id.
     */
    public static final DeferredItem<?> NOSTALGIA_OP3_ITEM =
            ITEMS.registerSimpleBlockItem("nostalgia_op3", NOSTALGIA_OP3, new Item.Properties());
    public static final DeferredItem<?> BEATSTREAM_ITEM =
            ITEMS.registerSimpleBlockItem("beatstream", BEATSTREAM, new Item.Properties());
    public static final DeferredItem<?> SOUND_VOLTEX_VALKYRIE_ITEM =
            ITEMS.registerSimpleBlockItem("sound_voltex_valkyrie", SOUND_VOLTEX_VALKYRIE, new Item.Properties());
    public static final DeferredItem<?> SOUND_VOLTEX_NEMSYS_ITEM =
            ITEMS.registerSimpleBlockItem("sound_voltex_nemsys", SOUND_VOLTEX_NEMSYS, new Item.Properties());
    public static final DeferredItem<?> WACCA_ITEM =
            ITEMS.registerSimpleBlockItem("wacca", WACCA, new Item.Properties());
    public static final DeferredItem<?> CHUNITHM_ITEM =
            ITEMS.registerSimpleBlockItem("chunithm", CHUNITHM, new Item.Properties());
    public static final DeferredItem<?> ONGEKI_ITEM =
            ITEMS.registerSimpleBlockItem("ongeki", ONGEKI, new Item.Properties());
    public static final DeferredItem<?> GROOVE_COASTER_ITEM =
            ITEMS.registerSimpleBlockItem("groove_coaster", GROOVE_COASTER, new Item.Properties());
    public static final DeferredItem<?> MUSECA_ITEM =
            ITEMS.registerSimpleBlockItem("museca", MUSECA, new Item.Properties());
    public static final DeferredItem<?> PROJECT_DIVA_ITEM =
            ITEMS.registerSimpleBlockItem("project_diva", PROJECT_DIVA, new Item.Properties());
    public static final DeferredItem<?> CHRONO_CIRCLE_ITEM =
            ITEMS.registerSimpleBlockItem("chrono_circle", CHRONO_CIRCLE, new Item.Properties());
    public static final DeferredItem<?> MUSIC_DIVER_ITEM =
            ITEMS.registerSimpleBlockItem("music_diver", MUSIC_DIVER, new Item.Properties());
    public static final DeferredItem<?> POPN_MUSIC_ITEM =
            ITEMS.registerSimpleBlockItem("popn_music", POPN_MUSIC, new Item.Properties());
    public static final DeferredItem<?> BOMBERGIRL_ITEM =
            ITEMS.registerSimpleBlockItem("bombergirl", BOMBERGIRL, new Item.Properties());
    public static final DeferredItem<?> GITADORA_GUITARFREAKS_ITEM =
            ITEMS.registerSimpleBlockItem("gitadora_guitarfreaks", GITADORA_GUITARFREAKS, new Item.Properties());
    public static final DeferredItem<?> GITADORA_DRUMMANIA_ITEM =
            ITEMS.registerSimpleBlockItem("gitadora_drummania", GITADORA_DRUMMANIA, new Item.Properties());
    public static final DeferredItem<?> MAIMAI_ITEM =
            ITEMS.registerSimpleBlockItem("maimai", MAIMAI, new Item.Properties());
    public static final DeferredItem<?> DDR_SUPERNOVA_ITEM =
            ITEMS.registerSimpleBlockItem("ddr_supernova", DDR_SUPERNOVA, new Item.Properties());
    public static final DeferredItem<?> BEATMANIA_IIDX_LIGHTNING_ITEM =
            ITEMS.registerSimpleBlockItem("beatmania_iidx_lightning", BEATMANIA_IIDX_LIGHTNING, new Item.Properties());
    public static final DeferredItem<?> TAIKO_ITEM =
            ITEMS.registerSimpleBlockItem("taiko", TAIKO, new Item.Properties());
    public static final DeferredItem<?> INITIAL_D_ITEM =
            ITEMS.registerSimpleBlockItem("initial_d", INITIAL_D, new Item.Properties());
    public static final DeferredItem<?> JUBEAT_ITEM =
            ITEMS.registerSimpleBlockItem("jubeat", JUBEAT, new Item.Properties());

    /**
     * Hardness 2.5 with blast resistance 1200, so explosions effectively cannot break it while
     * tools still can.
     */
    public static final DeferredBlock<GachaponBlock> GACHAPON = BLOCKS.registerBlock(
            "gachapon",
            GachaponBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.5F, 1200.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion());
    public static final DeferredItem<?> GACHAPON_ITEM =
            ITEMS.registerSimpleBlockItem("gachapon", GACHAPON, new Item.Properties());
    /**
     * Capsules stack to 16, unlike the single-stack pass and suit items.
     */
    public static final DeferredItem<CapsuleItem> GACHAPON_CAPSULE = ITEMS.registerItem(
            "gachapon_capsule",
            CapsuleItem::new,
            new Item.Properties().stacksTo(16));
    /**
     * Block entity type bound only to the gachapon block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GachaponBlockEntity>> GACHAPON_ENTITY =
            BLOCK_ENTITIES.register(
                    "gachapon",
                    () -> BlockEntityType.Builder.of(
                            GachaponBlockEntity::new, GACHAPON.get()).build(null));
    /**
     * The gachapon has two separate menu types, each with its own client factory that reads the
     * server-sent extra data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GachaponMenu>> GACHAPON_MENU = MENUS.register(
            "gachapon",
            () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(GachaponMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GachaponAccessMenu>> GACHAPON_ACCESS_MENU =
            MENUS.register(
            "gachapon_access",
            () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(GachaponAccessMenu::new));
    /**
     * The claw machine reads an integer PART value; parts 12 and above glow at 10 and lower parts
     * at 4, so part 12 gives 10 and part 11 gives 4.
     */
    public static final DeferredBlock<ClawMachineBlock> CLAW_MACHINE = BLOCKS.registerBlock(
            "claw_machine",
            ClawMachineBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.5F, 1200.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ClawMachineBlock.PART) >= 12 ? 10 : 4));
    public static final DeferredItem<?> CLAW_MACHINE_ITEM =
            ITEMS.registerSimpleBlockItem("claw_machine", CLAW_MACHINE, new Item.Properties());
    /**
     * The compact machine reads its part through ClawMachineBlock.part(state) rather than the
     * property directly, with a threshold of 4: part 4 gives 10, part 3 gives 4.
     */
    public static final DeferredBlock<CompactClawMachineBlock> COMPACT_CLAW_MACHINE = BLOCKS.registerBlock(
            "compact_claw_machine",
            CompactClawMachineBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.5F, 1200.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> ClawMachineBlock.part(state) >= 4 ? 10 : 4));
    public static final DeferredItem<?> COMPACT_CLAW_MACHINE_ITEM =
            ITEMS.registerSimpleBlockItem("compact_claw_machine", COMPACT_CLAW_MACHINE, new Item.Properties());
    /**
     * One block entity type for both claw machine sizes.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ClawMachineBlockEntity>> CLAW_MACHINE_ENTITY =
            BLOCK_ENTITIES.register(
                    "claw_machine",
                    () -> BlockEntityType.Builder.of(
                            ClawMachineBlockEntity::new,
                            CLAW_MACHINE.get(),
                            COMPACT_CLAW_MACHINE.get()).build(null));
    /**
     * Two menu types wrap the same ClawMachineMenu class; this one builds the client menu with the
     * plain constructor.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ClawMachineMenu>> CLAW_MACHINE_MENU = MENUS.register(
            "claw_machine",
            () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(ClawMachineMenu::new));
    /**
     * Second menu type for the same class, whose client side is built through
     * ClawMachineMenu::playFromNetwork, so the server picks which client factory runs by choosing
     * which type to open.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ClawMachineMenu>> CLAW_MACHINE_PLAY_MENU =
            MENUS.register(
                    "claw_machine_play",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(
                            ClawMachineMenu::playFromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<ClawMachineAccessMenu>> CLAW_MACHINE_ACCESS_MENU =
            MENUS.register(
                    "claw_machine_access",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(
                            ClawMachineAccessMenu::new));
    /**
     * Only the UPPER half of the two-block kiosk emits light, at 7; the lower half is dark.
     */
    public static final DeferredBlock<ArcadeKioskBlock> ARCADE_KIOSK = BLOCKS.registerBlock(
            "arcade_kiosk",
            ArcadeKioskBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(2.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ArcadeKioskBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 7 : 0));
    public static final DeferredItem<?> ARCADE_KIOSK_ITEM =
            ITEMS.registerSimpleBlockItem("arcade_kiosk", ARCADE_KIOSK, new Item.Properties());
    /**
     * Kiosk menu registered with a buffer-reading client factory like the other menus.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ArcadeKioskMenu>> ARCADE_KIOSK_MENU = MENUS.register(
            "arcade_kiosk",
            () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(ArcadeKioskMenu::new));

    /**
     * The tab's title uses the translation key itemGroup.japanesearcades.japanese_arcades; the
     * icon is a supplier so the item holder is resolved only when the tab is drawn, after items
     * exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> JAPANESE_ARCADES = TABS.register(
            "japanese_arcades",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + MOD_ID + ".japanese_arcades"))
                    .icon(() -> NOSTALGIA_OP3_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        output.accept(NOSTALGIA_OP3_ITEM.get());
                        output.accept(BEATSTREAM_ITEM.get());
                        output.accept(SOUND_VOLTEX_VALKYRIE_ITEM.get());
                        output.accept(SOUND_VOLTEX_NEMSYS_ITEM.get());
                        output.accept(WACCA_ITEM.get());
                        output.accept(CHUNITHM_ITEM.get());
                        output.accept(ONGEKI_ITEM.get());
                        output.accept(GROOVE_COASTER_ITEM.get());
                        output.accept(MUSECA_ITEM.get());
                        output.accept(PROJECT_DIVA_ITEM.get());
                        output.accept(CHRONO_CIRCLE_ITEM.get());
                        output.accept(MUSIC_DIVER_ITEM.get());
                        output.accept(POPN_MUSIC_ITEM.get());
                        output.accept(BOMBERGIRL_ITEM.get());
                        output.accept(GITADORA_GUITARFREAKS_ITEM.get());
                        output.accept(GITADORA_DRUMMANIA_ITEM.get());
                        output.accept(MAIMAI_ITEM.get());
                        output.accept(DDR_SUPERNOVA_ITEM.get());
                        output.accept(BEATMANIA_IIDX_LIGHTNING_ITEM.get());
                        output.accept(TAIKO_ITEM.get());
                        output.accept(INITIAL_D_ITEM.get());
                        output.accept(JUBEAT_ITEM.get());
                        output.accept(GACHAPON_ITEM.get());
                        output.accept(CLAW_MACHINE_ITEM.get());
                        output.accept(COMPACT_CLAW_MACHINE_ITEM.get());
                        output.accept(ARCADE_KIOSK_ITEM.get());
                        output.accept(ARCADE_PASS.get());
                        output.accept(MECH_SUIT_ITEM.get());
                        // Glow sticks follow the order of GlowStickBlock.COLORS through the
                        // GLOW_STICKS list.
                        for (GlowStickSet glowStick : GLOW_STICKS) {
                            output.accept(glowStick.item().get());
                        }
                        output.accept(HATSUNE_MIKU_FIGURE_ITEM.get());
                        output.accept(KASANE_TETO_FIGURE_ITEM.get());
                        output.accept(FIGURE_DISPLAY_UNIT_ITEM.get());
                        output.accept(FIGURE_WALL_SHELF_ITEM.get());
                        output.accept(HATSUNE_MIKU_CUTOUT_ITEM.get());
                        output.accept(KASANE_TETO_CUTOUT_ITEM.get());
                        output.accept(KAGAMINE_RIN_CUTOUT_ITEM.get());
                        output.accept(KAGAMINE_LEN_CUTOUT_ITEM.get());
                        output.accept(SLEEPING_FOX_PLUSH_ITEM.get());
                        output.accept(WACCA_POSTER.get());
                        // Posters from the list follow its declared path order.
                        for (ArcadePosterSet poster : ARCADE_POSTERS) {
                            output.accept(poster.item().get());
                        }
                        // For each mob the tab shows the boxed figure, then the loose figure, then
                        // the empty box, which differs from the record's field order.
                        for (MobFigureSet figures : MOB_FIGURES) {
                            output.accept(figures.boxedFigureItem().get());
                            output.accept(figures.figureItem().get());
                            output.accept(figures.emptyBoxItem().get());
                        }
                        output.accept(CUSTOM_DISPLAY_BOX_ITEM.get());
                    })
                    .build());

    /**
     * The loader calls this with the mod event bus and container after static initialisation, so
     * every entry queued above is already in its register when the registers are attached here,
     * before any registry event fires.
     */
    public JapaneseArcades(IEventBus modEventBus, ModContainer modContainer) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        TABS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        ENTITIES.register(modEventBus);
        COMPONENTS.register(modEventBus);
        // ArcadeVillagers and ArcadeWorldgen receive the same bus for their own registration;
        // worldgen also gets the container.
        ArcadeVillagers.register(modEventBus);
        ArcadeWorldgen.register(modEventBus, modContainer);
        // A SERVER-type config is loaded per world when a server starts, so
        // ArcadeEconomyConfig.SPEC values cannot be read before then; this file name is what
        // appears in the world's server config folder.
        modContainer.registerConfig(
                ModConfig.Type.SERVER,
                ArcadeEconomyConfig.SPEC,
                "japanesearcades-arcade-economy.toml");
        // These listeners go on the mod event bus; each one's event type is taken from its
        // method's parameter type.
        modEventBus.addListener(GachaponNetwork::register);
        modEventBus.addListener(ClawMachineNetwork::register);
        modEventBus.addListener(ArcadeKioskNetwork::register);
        modEventBus.addListener(MechSuitNetwork::register);
        // Registering a Class object on the game bus subscribes only that class's static
        // @SubscribeEvent methods; instance methods in these classes would not be called.
        NeoForge.EVENT_BUS.register(GachaponProtection.class);
        NeoForge.EVENT_BUS.register(ClawMachineProtection.class);
        NeoForge.EVENT_BUS.register(TaikoDrumInteraction.class);
        NeoForge.EVENT_BUS.register(InitialDSeatEntity.class);
        NeoForge.EVENT_BUS.register(ArcadePlayInteraction.class);
        NeoForge.EVENT_BUS.register(ArcadeKioskMenu.class);
        // Adds a single game-bus listener alongside the class-level registration of the same menu
        // class above.
        NeoForge.EVENT_BUS.addListener(ArcadeKioskMenu::protectOverflowPickup);
        // The command hook goes on the game bus because RegisterCommandsEvent fires there whenever
        // the server builds its command tree.
        NeoForge.EVENT_BUS.addListener(JapaneseArcades::registerCommands);
        LOGGER.info("Japanese Arcades loaded.");
    }

    /**
     * Adds a no-argument command that replies with a fixed message; the reply supplier is built
     * only when sent, false keeps it from being broadcast to operators, and the returned 1 counts
     * as one success.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("japanesearcadesdev")
                .executes(context -> {
                    context.getSource().sendSuccess(
                            () -> Component.literal("Japanese Arcades is loaded."),
                            false);
                    return 1;
                }));
    }
}
