// Stand-in for Minecraft's BlockState: one shared instance per property combination of a block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** {"Name": block id, "Properties": {name: value}} as in the game's saves. */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.getBlock())),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames)
    ).apply(i, BlockState::fromNames));

    public BlockState(Block owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values) { super(owner, values); }

    @Override protected BlockState asState() { return this; }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<String, String> propertyNames() {
        Map<String, String> names = new LinkedHashMap<>();
        getValues().forEach((p, v) -> names.put(p.getName(), ((Property) p).getName((Comparable) v)));
        return names;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState fromNames(ResourceLocation id, Map<String, String> names) {
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property property = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (property != null) {
                java.util.Optional<Comparable> value = property.getValue(e.getValue());
                if (value.isPresent()) state = state.setValue(property, value.get());
            }
        }
        return state;
    }
}
