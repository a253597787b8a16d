// Stand-in for NeoForge's InputEvent: InteractionKeyMappingTriggered for attack/use/pick clicks; cancellable.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button; this.keyMapping = keyMapping; this.hand = hand;
        }
        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        /**
         * Stored only; no shouldSwingHand getter here, unlike NeoForge.
         */
        public void setSwingHand(boolean value) { handSwing = value; }
        public InteractionHand getHand() { return hand; }
    }
}
