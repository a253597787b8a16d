// Stand-in for Minecraft's client singleton: player, level, screen, options, font and the plain renderers; setScreen runs init.
package net.minecraft.client;

import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.resources.PaintingTextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    /** Scaled GUI size handed to screens. */
    public int guiWidth = 427, guiHeight = 240;
    public boolean paused, windowActive = true;
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final PaintingTextureManager paintingTextures = new PaintingTextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private ResourceManager resourceManager = ResourceManager.CLASS_PATH;

    /**
     * This stub creates the instance lazily on first call; the game's singleton is set when the
     * client itself is constructed at startup.
     */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * A null screen stays null here; the game opens its title screen in that case when no level is
     * loaded, or a death screen for a dying player.
     */
    public void setScreen(@Nullable Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, guiWidth, guiHeight);
        }
    }

    public boolean isPaused() { return paused; }
    public boolean isWindowActive() { return windowActive; }
    @Nullable public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public ModelManager getModelManager() { return modelManager; }
    public PaintingTextureManager getPaintingTextures() { return paintingTextures; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ResourceManager getResourceManager() { return resourceManager; }
    /**
     * Both answers are fixed here; the game derives them from the graphics settings and the
     * ambient occlusion option.
     */
    public static boolean useShaderTransparency() { return false; }
    public static boolean useAmbientOcclusion() { return true; }
}
