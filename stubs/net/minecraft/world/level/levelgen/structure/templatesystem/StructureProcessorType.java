// Stand-in for Minecraft's StructureProcessorType: a registered processor codec, and the codec of one processor.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;

public interface StructureProcessorType<P extends StructureProcessor> {
    /** One processor, dispatched on processor_type by the processor registry. */
    Codec<StructureProcessor> SINGLE_CODEC = BuiltInRegistries.STRUCTURE_PROCESSOR.byNameCodec().dispatch("processor_type", StructureProcessor::getType, StructureProcessorType::codec);

    MapCodec<P> codec();
}
