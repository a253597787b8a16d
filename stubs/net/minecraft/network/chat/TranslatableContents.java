// Stand-in for Minecraft's TranslatableContents: a translation key with its arguments; read as the key (no language files).
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;
    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }
    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    /**
     * Gives the bare key with no lookup and no argument fill-in; Minecraft resolves the key
     * through the loaded language, then the fallback, then the key.
     */
    @Override public String asString() { return key; }
    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
