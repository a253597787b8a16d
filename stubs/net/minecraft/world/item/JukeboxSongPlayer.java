// Stand-in for Minecraft's JukeboxSongPlayer: tracks the playing song and its elapsed ticks; no sound.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxSongPlayer {
    public static final int PLAY_EVENT_INTERVAL_TICKS = 20;
    private long ticksSinceSongStarted;
    @Nullable private Holder<JukeboxSong> song;
    private final BlockPos blockPos;
    private final OnSongChanged onSongChanged;

    public JukeboxSongPlayer(OnSongChanged onSongChanged, BlockPos blockPos) { this.onSongChanged = onSongChanged; this.blockPos = blockPos; }

    public boolean isPlaying() { return song != null; }
    @Nullable public JukeboxSong getSong() { return song == null ? null : song.value(); }
    public long getTicksSinceSongStarted() { return ticksSinceSongStarted; }

    public void setSongWithoutPlaying(Holder<JukeboxSong> song, long ticksSinceSongStarted) {
        if (!song.value().hasFinished(ticksSinceSongStarted)) { this.song = song; this.ticksSinceSongStarted = ticksSinceSongStarted; }
    }

    /**
     * play, stop and tick only track state here; Minecraft also sends the level and game events
     * that start or stop the sound, plus a periodic play event while a song plays.
     */
    public void play(LevelAccessor level, Holder<JukeboxSong> song) {
        this.song = song;
        this.ticksSinceSongStarted = 0L;
        onSongChanged.notifyChange();
    }

    public void stop(LevelAccessor level, @Nullable BlockState state) {
        if (song == null) return;
        song = null;
        ticksSinceSongStarted = 0L;
        onSongChanged.notifyChange();
    }

    public void tick(LevelAccessor level, @Nullable BlockState state) {
        if (song == null) return;
        if (song.value().hasFinished(ticksSinceSongStarted)) stop(level, state);
        else ticksSinceSongStarted++;
    }

    @FunctionalInterface
    public interface OnSongChanged { void notifyChange(); }
}
