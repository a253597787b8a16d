// Stand-in for Minecraft's Commands: holds the dispatcher and builds literal nodes.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    /** Runs a command line; failures are reported to the source and return 0. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        // Passed as given, unlike Minecraft, which strips a leading slash and also catches
        // non-syntax exceptions.
        try { return dispatcher.execute(command, source); }
        catch (CommandSyntaxException e) { source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage())); return 0; }
    }

    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);
        public final boolean includeIntegrated, includeDedicated;
        CommandSelection(boolean integrated, boolean dedicated) { this.includeIntegrated = integrated; this.includeDedicated = dedicated; }
    }
}
