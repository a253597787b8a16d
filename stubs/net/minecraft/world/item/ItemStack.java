// Stand-in for Minecraft's ItemStack: item, count and a component patch over the item's defaults; codecs round-trip.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

/**
 * Keeps an item, a count and a component patch over the item's defaults. Unlike the game, stack
 * size, damageability and rarity come from Item fields rather than components. save and parse also
 * ignore their registries argument.
 */
public final class ItemStack implements DataComponentHolder {
    /** Component patch: a value overrides the item's default, an empty Optional removes it. */
    private static final Codec<Map<DataComponentType<?>, Optional<?>>> PATCH_CODEC = new Codec<>() {
        @Override @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Optional<?>> patch, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> entries = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
                ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                Codec codec = e.getKey().codec();
                if (key == null || codec == null) continue;
                if (e.getValue().isEmpty()) { entries.add(Pair.of(ops.createString("!" + key), ops.createMap(new ArrayList<Pair<T, T>>().stream()))); continue; }
                Optional<T> value = ((DataResult<T>) codec.encodeStart(ops, e.getValue().get())).result();
                if (value.isEmpty()) return DataResult.error(() -> "Cannot encode component " + key);
                entries.add(Pair.of(ops.createString(key.toString()), value.get()));
            }
            return DataResult.success(ops.createMap(entries.stream()));
        }

        @Override
        public <T> DataResult<Pair<Map<DataComponentType<?>, Optional<?>>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(stream -> {
                Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
                for (Pair<T, T> entry : stream.toList()) {
                    String name = ops.getStringValue(entry.getFirst()).result().orElse("");
                    boolean removed = name.startsWith("!");
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(removed ? name.substring(1) : name));
                    if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown component " + name);
                    if (removed) { patch.put(type, Optional.empty()); continue; }
                    Optional<?> value = type.codec().parse(ops, entry.getSecond()).result();
                    if (value.isEmpty()) return DataResult.error(() -> "Cannot decode component " + name);
                    patch.put(type, value);
                }
                return DataResult.success(Pair.of(patch, input));
            });
        }
    };
    private static Codec<ItemStack> record;
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? DataResult.error(() -> "Item must not be minecraft:air") : record().encode(stack, ops, prefix);
        }
        @Override public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return record().decode(ops, input).flatMap(p -> p.getFirst().isEmpty() ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(p));
        }
    };
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? DataResult.success(ops.createMap(new ArrayList<Pair<T, T>>().stream())) : CODEC.encode(stack, ops, prefix);
        }
        @Override public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            // Any decode failure becomes EMPTY with success here; the game's optional codec maps
            // only an empty map to EMPTY and passes other errors on.
            Optional<Pair<ItemStack, T>> decoded = CODEC.decode(ops, input).result();
            return DataResult.success(decoded.orElse(Pair.of(ItemStack.EMPTY, input)));
        }
    };
    /**
     * The wire layout differs from the game's: items and component types go as resource locations,
     * with a presence flag for each patch entry. The game writes registry ids and separate counts
     * of set and removed components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) { return readStack(buf); }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) { writeStack(buf, stack); }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack stack = readStack(buf);
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            return stack;
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            writeStack(buf, stack);
        }
    };
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private int count;
    @Nullable private final Item item;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item.asItem(), count, new LinkedHashMap<>()); }
    public ItemStack(net.minecraft.core.Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(net.minecraft.core.Holder<Item> item, int count) { this(item.value(), count); }
    private ItemStack(Void unused) { this.item = null; this.count = 0; this.patch = new LinkedHashMap<>(); }
    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) { this.item = item; this.count = count; this.patch = patch; }

    private static Codec<ItemStack> record() {
        if (record == null) {
            Codec<Item> itemCodec = ResourceLocation.CODEC.xmap(id -> BuiltInRegistries.ITEM.get(id), it -> BuiltInRegistries.ITEM.getKey(it));
            record = RecordCodecBuilder.create(instance -> instance.group(
                    itemCodec.fieldOf("id").forGetter(ItemStack::getItem),
                    Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
                    PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(stack -> stack.patch)
            ).apply(instance, (item, count, patch) -> new ItemStack(item, count, new LinkedHashMap<>(patch))));
        }
        return record;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void writeStack(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) { buf.writeVarInt(0); return; }
        buf.writeVarInt(stack.count);
        buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
        buf.writeVarInt(stack.patch.size());
        stack.patch.forEach((type, value) -> {
            buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> {
                StreamCodec stream = streamCodec(type);
                if (stream != null) stream.encode(buf, v); else buf.writeWithCodec(NbtOps.INSTANCE, (Codec) type.codecOrThrow(), v);
            });
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack readStack(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(buf.readResourceLocation());
        Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(buf.readResourceLocation());
            if (!buf.readBoolean()) { patch.put(type, Optional.empty()); continue; }
            StreamCodec stream = streamCodec(type);
            patch.put(type, Optional.of(stream != null ? stream.decode(buf) : buf.readWithCodecTrusted(NbtOps.INSTANCE, type.codecOrThrow())));
        }
        return new ItemStack(item, count, patch);
    }

    /** The type's network codec, or null when it only has a save codec (the real game derives one from it). */
    @Nullable private static StreamCodec<? super RegistryFriendlyByteBuf, ?> streamCodec(DataComponentType<?> type) {
        try { return type.streamCodec(); } catch (IllegalStateException e) { return null; }
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(net.minecraft.core.Holder<Item> holder) { return is(holder.value()); }
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, Player player, net.minecraft.world.InteractionHand usedHand) {
        return getItem().use(level, player, usedHand);
    }
    /**
     * Calls the item directly; the game also returns PASS when a player who may not build has no
     * can_place_on match for the block, and it awards the item-used stat.
     */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) { return getItem().useOn(context); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void limitSize(int max) { if (!isEmpty() && getCount() > max) setCount(max); }
    public void grow(int increment) { setCount(count + increment); }
    public void shrink(int decrement) { grow(-decrement); }
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.getAbilities().instabuild) shrink(amount);
    }
    public ItemStack consumeAndReturn(int amount, @Nullable LivingEntity entity) {
        ItemStack taken = copyWithCount(amount);
        consume(amount, entity);
        return taken;
    }
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(patch)); }
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }
    /**
     * Reads the item's field, so a MAX_STACK_SIZE component has no effect here; the game reads
     * that component and falls back to 1.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }
    /**
     * Only the item's max damage counts here; the game needs MAX_DAMAGE and DAMAGE components and
     * no UNBREAKABLE component.
     */
    public boolean isDamageableItem() { return getItem().getMaxDamage() > 0; }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    /**
     * Unclamped here; the game clamps the stored damage to between 0 and getMaxDamage.
     */
    public int getDamageValue() { Integer damage = get(DataComponents.DAMAGE); return damage == null ? 0 : damage; }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    public int getMaxDamage() { return getItem().getMaxDamage(); }

    @Override @Nullable public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> patched = patch.get(type);
        @SuppressWarnings("unchecked") T value = patched != null ? (T) patched.orElse(null) : item.defaultComponent(type);
        return value;
    }
    @Override public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) { T value = get(type); return value != null ? value : defaultValue; }
    @Override public boolean has(DataComponentType<?> type) { return get(type) != null; }
    @Nullable @SuppressWarnings("unchecked") public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (value == null) return (T) removeAny(type);
        T previous = (T) get(type);
        if (isEmpty()) return previous;
        if (value.equals(item.defaultComponent(type))) patch.remove(type); else patch.put(type, Optional.of(value));
        return previous;
    }
    @Nullable public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T previous = (T) removeAny(type);
        return previous;
    }
    @Nullable private Object removeAny(DataComponentType<?> type) {
        Object previous = get(type);
        if (isEmpty()) return previous;
        if (item.defaultComponent(type) != null) patch.put(type, Optional.empty()); else patch.remove(type);
        return previous;
    }
    @Nullable public <T> T update(DataComponentType<T> type, T defaultValue, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue)));
    }
    @Nullable public <T, U> T update(DataComponentType<T> type, T defaultValue, U updateValue, BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue), updateValue));
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        if (isEmpty()) return builder.build();
        item.defaults.forEach((type, value) -> { if (!patch.containsKey(type)) builder.set((DataComponentType) type, value); });
        patch.forEach((type, value) -> value.ifPresent(v -> builder.set((DataComponentType) type, v)));
        return builder.build();
    }
    public boolean isComponentsPatchEmpty() { return patch.isEmpty(); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : getItem().isFoil(this);
    }
    /**
     * Returns the item's rarity only; the game reads the RARITY component and, for an enchanted
     * stack, raises common or uncommon to rare and rare to epic.
     */
    public Rarity getRarity() { return getItem().getRarity(); }

    public static boolean matches(ItemStack stack, ItemStack other) {
        return stack == other || stack.getCount() == other.getCount() && isSameItemSameComponents(stack, other);
    }
    public static boolean isSameItem(ItemStack stack, ItemStack other) { return stack.is(other.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack stack, ItemStack other) {
        if (!stack.is(other.getItem())) return false;
        return stack.isEmpty() && other.isEmpty() || Objects.equals(stack.patch, other.patch);
    }
    public static boolean listMatches(List<ItemStack> list, List<ItemStack> other) {
        if (list.size() != other.size()) return false;
        for (int i = 0; i < list.size(); i++) if (!matches(list.get(i), other.get(i))) return false;
        return true;
    }
    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }
    public static int hashStackList(List<ItemStack> list) {
        int hash = 0;
        for (ItemStack stack : list) hash = hash * 31 + hashItemAndComponents(stack);
        return hash;
    }

    /**
     * The registries argument is ignored here and in parse, and plain NbtOps is used; the game
     * encodes and decodes through ops built from that argument's serialization context.
     */
    public Tag save(HolderLookup.Provider levelRegistryAccess) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(NbtOps.INSTANCE, this).result().orElseThrow(() -> new IllegalStateException("Cannot encode " + this));
    }
    public Tag save(HolderLookup.Provider levelRegistryAccess, Tag outputTag) {
        Tag saved = save(levelRegistryAccess);
        if (!(outputTag instanceof CompoundTag out) || !(saved instanceof CompoundTag tag)) return saved;
        for (String key : tag.getAllKeys()) out.put(key, tag.get(key));
        return out;
    }
    public static Optional<ItemStack> parse(HolderLookup.Provider lookupProvider, Tag tag) { return CODEC.parse(NbtOps.INSTANCE, tag).result(); }
    public static ItemStack parseOptional(HolderLookup.Provider lookupProvider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(lookupProvider, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
