// Stand-in for Minecraft's GameTestSequence: steps run one after another on the helper's ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;

public class GameTestSequence {
    private final GameTestHelper helper;
    private final ArrayDeque<Step> steps = new ArrayDeque<>();
    private int idle;

    private record Step(Runnable action, boolean retry, int idleTicks) { }

    GameTestSequence(GameTestHelper helper) { this.helper = helper; }

    public GameTestSequence thenWaitUntil(Runnable check) { steps.add(new Step(check, true, 0)); return this; }
    public GameTestSequence thenExecute(Runnable action) { steps.add(new Step(action, false, 0)); return this; }
    public GameTestSequence thenIdle(int ticks) { steps.add(new Step(() -> { }, false, ticks)); return this; }
    public void thenSucceed() { steps.add(new Step(helper::succeed, false, 0)); }

    void tick() {
        while (!steps.isEmpty()) {
            if (idle > 0) { idle--; return; }
            Step step = steps.peek();
            if (step.retry) {
                try { step.action.run(); } catch (GameTestAssertException e) { return; }
            } else step.action.run();
            steps.poll();
            if (step.idleTicks > 0) { idle = step.idleTicks; }
            if (step.retry) return;
        }
    }
}
