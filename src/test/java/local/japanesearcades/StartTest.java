/*
 * Checks what starting the mod through Host registers: the dev command's single reply, the
 * creative tab's contents and order, and a block item for each block in the mod's namespace. Each
 * test calls Host.start() itself before it reads the tab or the registries.
 */
package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** The host starts the mod: its command answers, its tab lists its items, every block has an item. */
class StartTest {
    @Test
    void devCommandRepliesThatTheModIsLoaded() {
        List<Component> replies = Host.start().command("/japanesearcadesdev");
        assertEquals(List.of("Japanese Arcades is loaded."), replies.stream().map(Component::getString).toList());
    }

    @Test
    void creativeTabListsTheItemsInDisplayOrder() {
        Host.start();
        CreativeModeTab tab = JapaneseArcades.JAPANESE_ARCADES.get();
        // The contents are built first, because getDisplayItems holds only what a build has put
        // there.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, null));
        List<Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        assertEquals(JapaneseArcades.NOSTALGIA_OP3_ITEM.get(), items.getFirst());
        assertEquals(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get(), items.getLast());
        // The count of distinct items equals the list size only when no item appears twice.
        assertEquals(items.size(), items.stream().distinct().count());
    }

    @Test
    void everyBlockOfTheModHasABlockItem() {
        Host.start();
        for (Block block : BuiltInRegistries.BLOCK) {
            // Only blocks in the mod's namespace are checked; asItem returning AIR means no block
            // item is registered for that block.
            if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(JapaneseArcades.MOD_ID)) {
                assertTrue(block.asItem() != net.minecraft.world.item.Items.AIR, "No item for " + block);
            }
        }
    }
}
