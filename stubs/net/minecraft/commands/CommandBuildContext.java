// Stand-in for Minecraft's CommandBuildContext: registry access while commands are built (nothing read here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
