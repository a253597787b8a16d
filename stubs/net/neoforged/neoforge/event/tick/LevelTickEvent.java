// Stand-in for NeoForge's LevelTickEvent: posted before (Pre) and after (Post) a level ticks.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.LevelEvent;

public abstract class LevelTickEvent extends LevelEvent {
    private final Level level;
    /**
     * No haveTime() reads this supplier in this stub, unlike NeoForge's event.
     */
    private final BooleanSupplier haveTime;

    protected LevelTickEvent(BooleanSupplier haveTime, Level level) { super(level); this.level = level; this.haveTime = haveTime; }

    @Override public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier haveTime, Level level) { super(haveTime, level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier haveTime, Level level) { super(haveTime, level); }
    }
}
