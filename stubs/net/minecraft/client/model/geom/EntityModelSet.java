// Stand-in for Minecraft's EntityModelSet: a plain placeholder.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
