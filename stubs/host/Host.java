// Stand-in for NeoForge's mod loader: starts the mod on the stand-in host as the game would.
package host;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import local.japanesearcades.JapaneseArcades;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Loads the mod once per JVM; the tests and the README's start command share this. */
public final class Host {
    private static Host started;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(JapaneseArcades.MOD_ID, modBus);
    public final Commands commands = new Commands();
    public final RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
    public final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    public final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent(Minecraft.getInstance().options);

    private Host() {
    }

    /** The client side, which includes the common part. */
    public static synchronized Host start() {
        if (started == null) {
            started = new Host();
            started.load();
        }
        return started;
    }

    private void load() {
        BuiltInRegistries.bootStrap();
        new JapaneseArcades(modBus, container);
        for (Class<?> subscriber : subscribers()) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (Arrays.asList(annotation.value()).contains(Dist.CLIENT)) {
                (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
            }
        }
        // Data components come first: the display box item's supplier reads its component type.
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(
                Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!order.contains(registry.key())) order.add(registry.key());
        }
        for (ResourceKey<? extends Registry<?>> key : order) {
            modBus.post(new RegisterEvent(key, BuiltInRegistries.REGISTRY.get(key.location())));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModConfig config : container.getConfigs()) config.getSpec().onLoad();
        // The build context is null here, while the game hands its listeners a real one.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.ALL, null));
        modBus.post(screens);
        modBus.post(renderers);
        modBus.post(new ModelEvent.RegisterAdditional());
        // The stand-in bakes no models; the baking events still run so their listeners are joined.
        modBus.post(new ModelEvent.ModifyBakingResult(new java.util.HashMap<>(), null));
        modBus.post(new ModelEvent.BakingCompleted(null, java.util.Map.of(), null));
        modBus.post(keyMappings);
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterRenderBuffersEvent(new java.util.LinkedHashMap<>()));
    }

    /** The mod's classes that carry {@code @EventBusSubscriber}, found on the class path as FML would. */
    private static List<Class<?>> subscribers() {
        try {
            Path root = Path.of(JapaneseArcades.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path folder = root.resolve("local/japanesearcades");
            List<Class<?>> found = new ArrayList<>();
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                    if (type.isAnnotationPresent(EventBusSubscriber.class)) found.add(type);
                }
            }
            return found;
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not list the mod's classes", e);
        }
    }

    /** Runs a command line as a console source and returns its replies. */
    public List<Component> command(String line) {
        CommandSourceStack source = new CommandSourceStack(message -> { });
        commands.performPrefixedCommand(source, line);
        return source.getMessages();
    }

    public static void main(String[] args) {
        Host host = start();
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("blocks", count(BuiltInRegistries.BLOCK));
        counts.put("items", count(BuiltInRegistries.ITEM));
        counts.put("block entities", count(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        counts.put("entities", count(BuiltInRegistries.ENTITY_TYPE));
        counts.put("menus", count(BuiltInRegistries.MENU));
        counts.put("payloads", NetworkRegistry.getPayloads().size());
        counts.put("screens", host.screens.registeredScreens.size());
        counts.put("renderers", host.renderers.entityRenderers.size() + host.renderers.blockEntityRenderers.size());
        counts.forEach((what, count) -> System.out.println("Registered " + what + ": " + count));
        System.out.println("/japanesearcadesdev -> "
                + host.command("/japanesearcadesdev").stream().map(Component::getString).toList());
    }

    private static int count(Registry<?> registry) {
        return (int) registry.keySet().stream().filter(id -> id.getNamespace().equals(JapaneseArcades.MOD_ID)).count();
    }
}
