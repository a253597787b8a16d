/*
 * Holds at most one jukebox disc for a cabinet's base block and drives a JukeboxSongPlayer from
 * it. Every change to the slot goes through setTheItem, whether from the container methods or from
 * ejectDisc. setTheItem flips HAS_RECORD on the base state and then starts or stops the song
 * player. The player calls back into songChanged to mark the entity dirty and notify neighbours.
 * The static tick advances playback each time the ticker runs it, and load restores a saved song
 * offset into the player without restarting the song.
 */
package local.japanesearcades;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ContainerSingleItem;

public final class NostalgiaJukeboxBlockEntity extends BlockEntity
        implements ContainerSingleItem.BlockContainerSingleItem {
    private ItemStack disc = ItemStack.EMPTY;
    /**
     * Field initializers run after the super constructor, so worldPosition already holds this
     * block's position here; songChanged is the player's change callback.
     */
    private final JukeboxSongPlayer songPlayer = new JukeboxSongPlayer(this::songChanged,
            this.worldPosition);

    public NostalgiaJukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(JapaneseArcades.NOSTALGIA_JUKEBOX.get(), pos, state);
    }

    public JukeboxSongPlayer getSongPlayer() {
        return this.songPlayer;
    }

    /**
     * Marks the entity for saving and notifies neighbouring blocks so they re-evaluate this block
     * whenever the player reports a change.
     */
    private void songChanged() {
        this.setChanged();
        if (this.level != null) {
            this.level.updateNeighborsAt(this.worldPosition, this.getBlockState().getBlock());
        }
    }

    @Override
    public ItemStack getTheItem() {
        return this.disc;
    }

    @Override
    public void setTheItem(ItemStack stack) {
        // A single item is stored: a stack of 16 discs keeps a copy of count 1, and an empty stack
        // resets to the shared EMPTY.
        this.disc = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        // Without a level (for example while loading) only the field changes, and no state update
        // or playback happens.
        if (this.level != null) {
            BlockState state = this.level.getBlockState(this.worldPosition);
            // Only the BASE part carries HAS_RECORD; if the block here is another part or not a
            // cabinet, the state is left alone but the song still starts or stops.
            if (state.getBlock() instanceof NostalgiaCabinetBlock && state.getValue(
                    NostalgiaCabinetBlock.PART) == NostalgiaCabinetBlock.Part.BASE) {
                // The change goes to clients without a neighbour block update.
                this.level.setBlock(this.worldPosition,
                        state.setValue(NostalgiaCabinetBlock.HAS_RECORD, !this.disc.isEmpty()), Block.UPDATE_CLIENTS);
                this.level.gameEvent(GameEvent.BLOCK_CHANGE, this.worldPosition,
                        GameEvent.Context.of(state));
            }
            // An empty disc and an item with no resolvable song both stop playback, so removing
            // the disc ends the song.
            Optional<Holder<JukeboxSong>> song =
                    JukeboxSong.fromStack(this.level.registryAccess(), this.disc);
            if (song.isPresent()) {
                this.songPlayer.play(this.level, song.get());
            } else {
                this.songPlayer.stop(this.level, this.getBlockState());
            }
        }
        this.setChanged();
    }

    @Override
    public ItemStack splitTheItem(int amount) {
        // The slot holds at most one, so any positive amount removes the whole disc; a zero or
        // negative amount leaves it in place.
        if (amount <= 0 || this.disc.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The stored reference is captured before setTheItem swaps the field to EMPTY, so the
        // caller receives the stack that was in the slot.
        ItemStack result = this.disc;
        this.setTheItem(ItemStack.EMPTY);
        return result;
    }

    public void ejectDisc() {
        // Ejection only runs on the server and only with a disc present; a client-side call does
        // nothing.
        if (this.level == null || this.level.isClientSide || this.disc.isEmpty()) {
            return;
        }
        ItemStack removed = this.removeTheItem();
        BlockState state = this.getBlockState();
        // Assumes the block here is a NostalgiaCabinetBlock; subclasses such as
        // PopnMusicCabinetBlock choose where the disc appears.
        Vec3 ejectionPosition =
                ((NostalgiaCabinetBlock) state.getBlock()).discEjectionPosition(this.worldPosition,
                        state);
        ItemEntity entity = new ItemEntity(this.level, ejectionPosition.x, ejectionPosition.y,
                ejectionPosition.z, removed);
        // Gives the dropped disc the usual short delay before it can be picked up.
        entity.setDefaultPickUpDelay();
        this.level.addFreshEntity(entity);
    }

    public int comparatorOutput() {
        // Returns 0 without a level, with no disc, or when the disc has no song; otherwise it
        // returns the song's own comparator value.
        if (this.level == null) {
            return 0;
        }
        return JukeboxSong.fromStack(this.level.registryAccess(), this.disc)
                .map(Holder::value)
                .map(JukeboxSong::comparatorOutput)
                .orElse(0);
    }

    public static void tick(Level level, BlockPos pos, BlockState state,
            NostalgiaJukeboxBlockEntity cabinet) {
        // Ticker entry point; advances the song player with the current block state.
        cabinet.songPlayer.tick(level, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Nothing is written for an empty slot, and loadAdditional reads the missing key back as
        // EMPTY.
        if (!this.disc.isEmpty()) {
            tag.put("RecordItem", this.disc.save(registries));
        }
        // The elapsed tick count is saved only while playing; its presence is what tells
        // loadAdditional to resume the song.
        if (this.songPlayer.isPlaying()) {
            tag.putLong("ticks_since_song_started",
                    this.songPlayer.getTicksSinceSongStarted());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing RecordItem tag and an unparsable one both yield EMPTY.
        this.disc = tag.contains("RecordItem", CompoundTag.TAG_COMPOUND)
                ? ItemStack.parse(registries, tag.getCompound("RecordItem"))
                .orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        if (!this.disc.isEmpty()) {
            // Clamps saved stacks to count 1 to keep the single-disc rule.
            this.disc.setCount(1);
        }
        if (tag.contains("ticks_since_song_started", CompoundTag.TAG_LONG)) {
            // The song is set at its saved offset without calling play, and the registries
            // argument is used because the level may not be attached yet.
            JukeboxSong.fromStack(registries, this.disc)
                    .ifPresent(song -> this.songPlayer.setSongWithoutPlaying(song,
                            tag.getLong("ticks_since_song_started")));
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public BlockEntity getContainerBlockEntity() {
        return this;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Accepts items only into slot 0 and only while it is empty, and only items whose song
        // resolves in the current level; with no level nothing can be inserted.
        return slot == 0 && this.disc.isEmpty() && stack.has(DataComponents.JUKEBOX_PLAYABLE)
                && this.level != null && JukeboxSong.fromStack(this.level.registryAccess(),
                stack).isPresent();
    }

    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        // Extraction is allowed only if the receiving container holds at least one empty stack.
        return target.hasAnyMatching(ItemStack::isEmpty);
    }
}
