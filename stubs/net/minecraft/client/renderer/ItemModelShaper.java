// Stand-in for Minecraft's ItemModelShaper: an item's model is its inventory model from the ModelManager.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemModelShaper {
    private final ModelManager modelManager;

    public ItemModelShaper(ModelManager modelManager) { this.modelManager = modelManager; }
    /**
     * No missing-model fallback here, unlike the real one.
     */
    public BakedModel getItemModel(ItemStack stack) { return getItemModel(stack.getItem()); }
    public BakedModel getItemModel(Item item) { return modelManager.getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(item))); }
    public ModelManager getModelManager() { return modelManager; }
}
