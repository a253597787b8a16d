// Stand-in for Minecraft's Villager: profession data, XP and trade offers (built by posting VillagerTradesEvent); no AI.
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

public class Villager extends AgeableMob implements Merchant {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    @Nullable private MerchantOffers offers;
    @Nullable private Player tradingPlayer;
    private int villagerXp;
    private final Brain<Villager> brain = new Brain<>();

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    @SuppressWarnings("unchecked") @Override public Brain<Villager> getBrain() { return brain; }
    public VillagerData getVillagerData() { return villagerData; }
    public void setVillagerData(VillagerData data) {
        if (villagerData.getProfession() != data.getProfession()) offers = null;
        villagerData = data;
    }

    @Override public MerchantOffers getOffers() {
        if (offers == null) { offers = new MerchantOffers(); updateTrades(); }
        return offers;
    }
    protected void updateTrades() {
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>());
        NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, villagerData.getProfession()));
        List<VillagerTrades.ItemListing> listings = trades.get(villagerData.getLevel());
        if (listings == null || listings.isEmpty()) return;
        TreeSet<Integer> picked = new TreeSet<>();
        // Minecraft keeps drawing random listings until it has two non-null offers or runs out,
        // adding them in draw order. This stub picks two indices up front and adds the offers in
        // index order, so a null offer leaves the villager with fewer.
        if (listings.size() > 2) while (picked.size() < 2) picked.add(random.nextInt(listings.size()));
        else for (int i = 0; i < listings.size(); i++) picked.add(i);
        for (int i : picked) {
            MerchantOffer offer = listings.get(i).getOffer(this, random);
            if (offer != null) offers.add(offer);
        }
    }
    @Override public void overrideOffers(MerchantOffers offers) { }
    @Override public void setTradingPlayer(@Nullable Player player) { tradingPlayer = player; }
    @Nullable @Override public Player getTradingPlayer() { return tradingPlayer; }
    /**
     * Minecraft also spawns experience orbs and may queue a level-up here, but this stub only
     * counts the use and adds the XP.
     */
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); villagerXp += offer.getXp(); }
    @Override public void notifyTradeUpdated(ItemStack stack) { }
    @Override public int getVillagerXp() { return villagerXp; }
    @Override public void overrideXp(int xp) { villagerXp = xp; }
    @Override public boolean showProgressBar() { return true; }
    @Override public SoundEvent getNotifyTradeSound() { return SoundEvents.VILLAGER_YES; }
    @Override public boolean isClientSide() { return level().isClientSide; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(villagerData.getProfession()).toString());
        data.putInt("level", villagerData.getLevel());
        tag.put("VillagerData", data);
        if (offers != null) tag.put("Offers", MerchantOffers.CODEC.encodeStart(registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), offers).getOrThrow());
        tag.putInt("Xp", villagerXp);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData", 10)) {
            CompoundTag data = tag.getCompound("VillagerData");
            VillagerProfession profession = BuiltInRegistries.VILLAGER_PROFESSION.get(ResourceLocation.tryParse(data.getString("profession")));
            villagerData = new VillagerData(profession == null ? VillagerProfession.NONE : profession, data.getInt("level"));
        }
        if (tag.contains("Offers")) MerchantOffers.CODEC.parse(registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), tag.get("Offers")).result().ifPresent(o -> offers = o);
        if (tag.contains("Xp", 3)) villagerXp = tag.getInt("Xp");
    }
}
