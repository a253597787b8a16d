// Stand-in for Mojang's RenderCall: a task queued for the render thread.
package com.mojang.blaze3d.pipeline;

public interface RenderCall {
    void execute();
}
