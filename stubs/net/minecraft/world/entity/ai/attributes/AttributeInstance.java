// Stand-in for Minecraft's AttributeInstance: a base value, no modifiers.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * The value is the clamped base alone; Minecraft applies modifiers before clamping.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    public AttributeInstance(Holder<Attribute> attribute) { this.attribute = attribute; this.baseValue = attribute.value().getDefaultValue(); }
    public Holder<Attribute> getAttribute() { return attribute; }
    public void setBaseValue(double value) { baseValue = value; }
    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
