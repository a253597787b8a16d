package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** Runs a job the way the game would: the mod started by the host, on a fresh level. */
final class GameTestRun {
    /** Where the test structure sits; its stone floor is the layer at relative y 0. */
    static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    private GameTestRun() {
    }

    /** A fresh level with the mod loaded and a 16 by 16 stone floor, as the test structure has. */
    static GameTestHelper helper() {
        // Started first so the mod's registrations exist before the level is built and before any
        // test touches its blocks or items.
        Host.start();
        GameTestHelper helper = new GameTestHelper(new ServerLevel(), ORIGIN);
        // Positions here are relative to ORIGIN, so this fills (0,64,0) to (15,64,15) in absolute
        // terms.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        return helper;
    }

    /** Runs one of the first commit's game tests on the stand-in and requires it to succeed. */
    static void run(Consumer<GameTestHelper> test) {
        GameTestHelper helper = helper();
        test.accept(helper);
        // A game test still pending after 2000 ticks fails the assertion below.
        helper.runTicks(2000);
        assertTrue(helper.hasSucceeded());
    }
}
