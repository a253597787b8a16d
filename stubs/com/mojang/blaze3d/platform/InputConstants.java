// Stand-in for Mojang's InputConstants: GLFW key codes and the key/type model used by key mappings.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256, KEY_TAB = 258, KEY_ENTER = 257, KEY_BACKSPACE = 259, KEY_RIGHT = 262,
            KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265, KEY_PAGEUP = 266, KEY_PAGEDOWN = 267, KEY_HOME = 268,
            KEY_END = 269, KEY_F = 70, KEY_SPACE = 32, KEY_LSHIFT = 340;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) { return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode); }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");
        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();
        Type(String defaultPrefix) { this.defaultPrefix = defaultPrefix; }
        /**
         * Names are prefix plus number, so F becomes key.keyboard.70 and UNKNOWN key.keyboard.-1,
         * not Minecraft's registered key.keyboard.f and key.keyboard.unknown.
         */
        public Key getOrCreate(int keyCode) { return map.computeIfAbsent(keyCode, code -> new Key(defaultPrefix + "." + code, this, code)); }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;
        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }
        public Component getDisplayName() { return Component.literal(name); }
        @Override public String toString() { return name; }
    }
}
