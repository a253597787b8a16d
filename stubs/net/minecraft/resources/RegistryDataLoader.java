// Stand-in for Minecraft's RegistryDataLoader: fills data-driven registries from data/<ns>/<registry>/*.json on the class path.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Unlike Minecraft's loader, which reads all data-driven registries from a resource manager in one
 * pass, this one fills each registry on its first get from JSON on the class path and keeps it for
 * the rest of the process.
 */
public final class RegistryDataLoader {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> LOADED = new ConcurrentHashMap<>();

    private RegistryDataLoader() {}

    /** The data-driven registry for key, loaded on first use; a registry without a known element codec stays empty. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> get(ResourceKey<? extends Registry<T>> key, HolderLookup.Provider lookup) {
        MappedRegistry<T> r = (MappedRegistry<T>) LOADED.get(key);
        if (r != null) return r;
        r = new MappedRegistry<>(key);
        LOADED.put(key, r);
        if ((Object) key == Registries.PAINTING_VARIANT) load((MappedRegistry<PaintingVariant>) (MappedRegistry<?>) r, PaintingVariant.DIRECT_CODEC, lookup);
        else if ((Object) key == Registries.JUKEBOX_SONG) {
            MappedRegistry<JukeboxSong> songs = (MappedRegistry<JukeboxSong>) (MappedRegistry<?>) r;
            // Registered in code before the scan, so class path files with these two ids are
            // skipped; in Minecraft vanilla songs come from the built-in data pack.
            songs.register(ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.withDefaultNamespace("13")),
                    new JukeboxSong(SoundEvents.MUSIC_DISC_13, Component.translatable("jukebox_song.minecraft.13"), 178.0F, 1));
            songs.register(ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.withDefaultNamespace("cat")),
                    new JukeboxSong(SoundEvents.MUSIC_DISC_CAT, Component.translatable("jukebox_song.minecraft.cat"), 185.0F, 2));
            load(songs, JukeboxSong.DIRECT_CODEC, lookup);
        } else if ((Object) key == Registries.TEMPLATE_POOL) {
            MappedRegistry<StructureTemplatePool> pools = (MappedRegistry<StructureTemplatePool>) (MappedRegistry<?>) r;
            // The vanilla end of every fallback chain; it has no fallback of its own here.
            pools.register(ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace("empty")), new StructureTemplatePool(null, List.of()));
            load(pools, StructureTemplatePool.DIRECT_CODEC, lookup);
        } else if ((Object) key == Registries.STRUCTURE) load((MappedRegistry<Structure>) (MappedRegistry<?>) r, Structure.DIRECT_CODEC, lookup);
        return r;
    }

    private static final Map<ResourceKey<?>, Map<ResourceLocation, java.util.Set<ResourceLocation>>> TAGS = new ConcurrentHashMap<>();

    /** Tag ids that hold element id in a registry: data/<ns>/tags/<registry>/*.json (with #references), plus the vanilla damage type tags. */
    public static java.util.Set<ResourceLocation> tagsOf(ResourceKey<? extends Registry<?>> registry, ResourceLocation element) {
        return TAGS.computeIfAbsent(registry, RegistryDataLoader::loadTags).getOrDefault(element, java.util.Set.of());
    }

    private static Map<ResourceLocation, java.util.Set<ResourceLocation>> loadTags(ResourceKey<?> registry) {
        Map<ResourceLocation, List<String>> raw = new java.util.HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : scan(Registries.tagsDirPath((ResourceKey<? extends Registry<?>>) registry)).entrySet()) {
            List<String> values = new ArrayList<>();
            for (JsonElement v : e.getValue().getAsJsonObject().getAsJsonArray("values"))
                values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
            raw.put(e.getKey(), values);
        }
        // Only these two damage type tags are added in code, each with two members, and they merge
        // with any class path file of the same id; Minecraft reads the full tags from its built-in
        // data pack.
        if (registry == Registries.DAMAGE_TYPE) {
            raw.computeIfAbsent(ResourceLocation.withDefaultNamespace("bypasses_invulnerability"), k -> new ArrayList<>()).addAll(List.of("minecraft:out_of_world", "minecraft:generic_kill"));
            raw.computeIfAbsent(ResourceLocation.withDefaultNamespace("is_fall"), k -> new ArrayList<>()).addAll(List.of("minecraft:fall", "minecraft:stalagmite"));
        }
        Map<ResourceLocation, java.util.Set<ResourceLocation>> out = new java.util.HashMap<>();
        for (ResourceLocation tag : raw.keySet()) for (ResourceLocation el : expand(raw, tag, new java.util.HashSet<>())) out.computeIfAbsent(el, k -> new java.util.HashSet<>()).add(tag);
        return out;
    }

    private static java.util.Set<ResourceLocation> expand(Map<ResourceLocation, List<String>> raw, ResourceLocation tag, java.util.Set<ResourceLocation> seen) {
        java.util.Set<ResourceLocation> out = new java.util.HashSet<>();
        if (!seen.add(tag)) return out;
        for (String v : raw.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) out.addAll(expand(raw, ResourceLocation.parse(v.substring(1)), seen));
            else out.add(ResourceLocation.parse(v));
        }
        return out;
    }

    public static Stream<MappedRegistry<?>> loaded() { return List.copyOf(LOADED.values()).stream(); }

    private static <T> void load(MappedRegistry<T> registry, Codec<T> codec, HolderLookup.Provider lookup) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, lookup);
        for (Map.Entry<ResourceLocation, JsonElement> e : scan(Registries.elementsDirPath(registry.key())).entrySet()) {
            ResourceKey<T> id = ResourceKey.create(registry.key(), e.getKey());
            if (registry.containsKey(id)) continue;
            DataResult<T> result = codec.parse(ops, e.getValue());
            // Throws on the first element that fails to parse; Minecraft's loader collects every
            // element error and reports them together after loading.
            T value = result.result().orElseThrow(() -> new IllegalStateException("Failed to parse " + e.getKey() + " in " + registry.key().location() + ": "
                    + result.error().map(err -> err.message()).orElse("?")));
            registry.register(id, value);
        }
    }

    /** All data/<ns>/<dir>/**.json files on the class path, by id. */
    public static Map<ResourceLocation, JsonElement> scan(String dir) {
        Map<ResourceLocation, JsonElement> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = RegistryDataLoader.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> nss = Files.list(root)) {
                        for (Path ns : nss.toList()) {
                            Path d = ns.resolve(dir);
                            if (!Files.isDirectory(d)) continue;
                            try (Stream<Path> files = Files.walk(d)) {
                                for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                                    String rel = d.relativize(f).toString().replace('\\', '/');
                                    try (InputStream in = Files.newInputStream(f)) { put(out, ns.getFileName().toString(), rel, in); }
                                }
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry je : java.util.Collections.list(jar.entries())) {
                        String[] parts = je.getName().split("/", 3);
                        if (parts.length < 3 || !parts[0].equals("data") || !parts[2].startsWith(dir + "/") || !parts[2].endsWith(".json")) continue;
                        try (InputStream in = jar.getInputStream(je)) { put(out, parts[1], parts[2].substring(dir.length() + 1), in); }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read data/*/" + dir, e);
        }
        return out;
    }

    private static void put(Map<ResourceLocation, JsonElement> out, String ns, String rel, InputStream in) throws IOException {
        // The first class path root to supply an id wins; among Minecraft data packs a later,
        // higher-priority pack overrides an earlier one.
        out.putIfAbsent(ResourceLocation.fromNamespaceAndPath(ns, rel.substring(0, rel.length() - ".json".length())),
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }
}
