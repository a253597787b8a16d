// Stand-in for Minecraft's MerchantOffer: costs, result, stock and XP of one trade.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    /**
     * Unlike Minecraft's codec, rewardExp, specialPrice and demand are not read or written.
     */
    public static final Codec<MerchantOffer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ItemCost.CODEC.fieldOf("buy").forGetter(o -> o.baseCostA),
            ItemCost.CODEC.optionalFieldOf("buyB").forGetter(o -> o.costB),
            ItemStack.CODEC.fieldOf("sell").forGetter(o -> o.result),
            Codec.INT.optionalFieldOf("uses", 0).forGetter(o -> o.uses),
            Codec.INT.optionalFieldOf("maxUses", 4).forGetter(o -> o.maxUses),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(o -> o.xp),
            Codec.FLOAT.optionalFieldOf("priceMultiplier", 0.0F).forGetter(o -> o.priceMultiplier)
    ).apply(instance, MerchantOffer::new));
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    private MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA; this.costB = costB; this.result = result; this.uses = uses; this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier;
    }
    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, 0, maxUses, xp, priceMultiplier);
    }
    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    /**
     * Gives the base count only; Minecraft raises or lowers it by demand, special price and
     * priceMultiplier, which this stub leaves unused, so take and satisfiedBy also use base
     * counts.
     */
    public ItemStack getCostA() { return baseCostA.itemStack().copy(); }
    public ItemStack getResult() { return result; }
    public ItemStack assemble() { return result.copy(); }
    public int getUses() { return uses; }
    public void increaseUses() { uses++; }
    public int getXp() { return xp; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    public void setToOutOfStock() { uses = maxUses; }

    public boolean satisfiedBy(ItemStack playerOfferA, ItemStack playerOfferB) {
        return baseCostA.test(playerOfferA) && playerOfferA.getCount() >= baseCostA.count()
                && costB.map(c -> c.test(playerOfferB) && playerOfferB.getCount() >= c.count()).orElse(playerOfferB.isEmpty());
    }

    public boolean take(ItemStack playerOfferA, ItemStack playerOfferB) {
        if (!satisfiedBy(playerOfferA, playerOfferB)) return false;
        playerOfferA.shrink(baseCostA.count());
        costB.ifPresent(c -> playerOfferB.shrink(c.count()));
        return true;
    }

    public MerchantOffer copy() { return new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier); }
}
