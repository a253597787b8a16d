// Stand-in for NeoForge's RegisterRenderBuffersEvent: adds fixed render buffers to the map it is given.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import java.util.SequencedMap;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
    private final SequencedMap<RenderType, ByteBufferBuilder> renderBuffers;

    public RegisterRenderBuffersEvent(SequencedMap<RenderType, ByteBufferBuilder> renderBuffers) { this.renderBuffers = renderBuffers; }
    public void registerRenderBuffer(RenderType renderType) { registerRenderBuffer(renderType, new ByteBufferBuilder(renderType.bufferSize())); }
    public void registerRenderBuffer(RenderType renderType, ByteBufferBuilder renderBuffer) {
        if (renderBuffers.putIfAbsent(renderType, renderBuffer) != null) throw new IllegalStateException("Duplicate attempt to register render buffer: " + renderType);
    }
}
