// Stand-in for Minecraft's Items: the vanilla items the files name, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = registerBlock("air", Blocks.AIR);
    public static final Item STONE = registerBlock("stone", Blocks.STONE);
    public static final Item DIRT = registerBlock("dirt", Blocks.DIRT);
    public static final Item GLASS = registerBlock("glass", Blocks.GLASS);
    /**
     * Cobblestone, glass pane and barrel are plain Items here, so they place no block; in
     * Minecraft they are BlockItems.
     */
    public static final Item COBBLESTONE = registerItem("cobblestone", new Item(new Item.Properties()));
    public static final Item GLASS_PANE = registerItem("glass_pane", new Item(new Item.Properties()));
    public static final Item BARREL = registerItem("barrel", new Item(new Item.Properties()));
    public static final Item REDSTONE = registerItem("redstone", new Item(new Item.Properties()));
    public static final Item STICK = registerItem("stick", new Item(new Item.Properties()));
    public static final Item PAPER = registerItem("paper", new Item(new Item.Properties()));
    public static final Item DIAMOND = registerItem("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = registerItem("emerald", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = registerItem("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = registerItem("gold_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = registerItem("copper_ingot", new Item(new Item.Properties()));
    public static final Item PAINTING = registerItem("painting", new Item(new Item.Properties()));
    public static final Item WATER_BUCKET = registerItem("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    /**
     * The swords and pickaxe are plain Items with only durability here, with no attack or mining
     * behavior, and the shield is plain too; Minecraft makes them SwordItem, PickaxeItem and
     * ShieldItem.
     */
    public static final Item DIAMOND_SWORD = registerItem("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item NETHERITE_SWORD = registerItem("netherite_sword", new Item(new Item.Properties().durability(2031).fireResistant()));
    public static final Item DIAMOND_PICKAXE = registerItem("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));
    public static final Item SHIELD = registerItem("shield", new Item(new Item.Properties().durability(336)));
    public static final Item MUSIC_DISC_13 = registerItem("music_disc_13", disc(JukeboxSongs.THIRTEEN));
    public static final Item MUSIC_DISC_CAT = registerItem("music_disc_cat", disc(JukeboxSongs.CAT));

    private static Item disc(ResourceKey<JukeboxSong> song) {
        return new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(song));
    }

    private static Item registerBlock(String id, Block block) { return registerItem(id, new BlockItem(block, new Item.Properties())); }

    public static Item registerItem(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
