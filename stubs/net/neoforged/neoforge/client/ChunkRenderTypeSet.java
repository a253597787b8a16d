// Stand-in for NeoForge's ChunkRenderTypeSet: an ordered set of block render types.
package net.neoforged.neoforge.client;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) { this.types = types; }
    public static ChunkRenderTypeSet none() { return NONE; }
    /**
     * Tripwire is left out here, though NeoForge's all() covers every chunk layer, tripwire
     * included.
     */
    public static ChunkRenderTypeSet all() { return of(RenderType.solid(), RenderType.cutoutMipped(), RenderType.cutout(), RenderType.translucent()); }
    public static ChunkRenderTypeSet of(RenderType... types) { return of(List.of(types)); }
    /**
     * Iteration follows the given order; NeoForge's set iterates in chunk-layer order.
     */
    public static ChunkRenderTypeSet of(Collection<RenderType> types) { return new ChunkRenderTypeSet(new LinkedHashSet<>(types)); }
    public boolean isEmpty() { return types.isEmpty(); }
    public boolean contains(RenderType type) { return types.contains(type); }
    public List<RenderType> asList() { return List.copyOf(types); }
    @Override public Iterator<RenderType> iterator() { return types.iterator(); }
}
