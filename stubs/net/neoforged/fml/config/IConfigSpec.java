// Stand-in for FML's IConfigSpec: a config spec the host can mark loaded.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isEmpty();
    default void onLoad() {}
}
