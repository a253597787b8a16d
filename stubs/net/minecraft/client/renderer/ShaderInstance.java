// Stand-in for Minecraft's ShaderInstance: a plain handle; no GPU program.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }
    public String getName() { return name; }
    public void apply() {}
    public void clear() {}
    @Override public void close() {}
}
