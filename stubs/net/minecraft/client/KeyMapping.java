// Stand-in for Minecraft's KeyMapping (with NeoForge's conflict context): name, key, category, held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private final IKeyConflictContext keyConflictContext;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }
    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.keyConflictContext = keyConflictContext;
        this.defaultKey = this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    /**
     * In the game, presses reach clickCount only through click, and setDown only sets the held
     * flag; this stub's setDown also counts one click.
     */
    public static void click(InputConstants.Key key) { ALL.values().stream().filter(m -> m.key == key).forEach(m -> m.clickCount++); }
    public static void set(InputConstants.Key key, boolean held) { ALL.values().stream().filter(m -> m.key == key).forEach(m -> m.setDown(held)); }
    public static void releaseAll() { ALL.values().forEach(KeyMapping::release); }

    public boolean isDown() { return isDown; }
    /** Pressing also queues one click, so consumeClick sees the press. */
    public void setDown(boolean value) { if (value && !isDown) clickCount++; isDown = value; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    private void release() { clickCount = 0; isDown = false; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue() ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    /**
     * Categories and names are compared as raw strings here; the game orders categories by a fixed
     * sort order and compares translated names.
     */
    @Override public int compareTo(KeyMapping other) { return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category); }
}
