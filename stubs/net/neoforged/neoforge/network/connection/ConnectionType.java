// Stand-in for NeoForge's ConnectionType: whether the other side runs NeoForge.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE, OTHER;
}
