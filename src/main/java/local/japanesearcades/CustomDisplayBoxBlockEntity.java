/*
 * Block entity that holds one CustomDisplayBoxData value and a revision counter that rises
 * whenever that value is replaced or reloaded. The value is saved under the DisplayBox tag through
 * its codec. It moves between block and item as a data component, and the full saved tag goes to
 * clients in both the chunk update tag and the block update packet, so client copies load through
 * the same path.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CustomDisplayBoxBlockEntity extends BlockEntity {
    private CustomDisplayBoxData data = CustomDisplayBoxData.EMPTY;
    /**
     * Bumped by setData, by every load and by component application, so a reader can compare it
     * with an earlier value to tell that the data was replaced.
     */
    private long revision;

    public CustomDisplayBoxBlockEntity(BlockPos position, BlockState state) {
        super(JapaneseArcades.CUSTOM_DISPLAY_BOX_ENTITY.get(), position, state);
    }

    public CustomDisplayBoxData data() {
        return data;
    }

    public ItemStack containedItem() {
        return data.containedItem();
    }

    public ItemStack retainedItem() {
        return data.retainedItem();
    }

    long revision() {
        return revision;
    }

    /**
     * Marks the entity for saving and sends a block update; the old and new block states are the
     * same because only the entity data changed.
     */
    void setData(CustomDisplayBoxData replacement) {
        data = replacement;
        revision++;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // getOrThrow turns an encoding failure into an exception instead of writing a partial tag.
        tag.put("DisplayBox", CustomDisplayBoxData.CODEC
                .encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), data).getOrThrow());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unparsable tag falls back to EMPTY; the revision rises even if the value
        // did not change.
        data = tag.contains("DisplayBox")
                ? CustomDisplayBoxData.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE),
                        tag.get("DisplayBox")).result().orElse(CustomDisplayBoxData.EMPTY)
                : CustomDisplayBoxData.EMPTY;
        revision++;
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        data = input.getOrDefault(JapaneseArcades.DISPLAY_BOX_DATA.get(), CustomDisplayBoxData.EMPTY);
        revision++;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(JapaneseArcades.DISPLAY_BOX_DATA.get(), data);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // The tag copy is dropped here because the component already carries the same data.
        super.removeComponentsFromTag(tag);
        tag.remove("DisplayBox");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data without id or position, so clients receive exactly what the server
        // would save.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    /**
     * The packet path delegates to handleUpdateTag, so packet and chunk updates load the same way.
     */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }
}
