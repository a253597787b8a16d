// Stand-in for NeoForge's IKeyConflictContext: when a key mapping is active and what it conflicts with.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
    boolean conflicts(IKeyConflictContext other);
}
