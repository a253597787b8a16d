// Stand-in for Minecraft's DyeColor: the sixteen dye colours with their names, colours and map colours.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.level.material.MapColor;

/**
 * Lists the sixteen dyes with their ids, names, colours and map colours, but has fewer colour
 * getters than the game.
 */
public enum DyeColor {
    WHITE(0, "white", 0xF9FFFE, 0xF0F0F0, 0xFFFFFF), ORANGE(1, "orange", 0xF9801D, 0xEB8844, 0xFF681F),
    MAGENTA(2, "magenta", 0xC74EBD, 0xC354CD, 0xFF00FF), LIGHT_BLUE(3, "light_blue", 0x3AB3DA, 0x6689D3, 0x9AC0CD),
    YELLOW(4, "yellow", 0xFED83D, 0xDECF2A, 0xFFFF00), LIME(5, "lime", 0x80C71F, 0x41CD34, 0xBFFF00),
    PINK(6, "pink", 0xF38BAA, 0xD88198, 0xFF69B4), GRAY(7, "gray", 0x474F52, 0x434343, 0x808080),
    LIGHT_GRAY(8, "light_gray", 0x9D9D97, 0xABABAB, 0xD3D3D3), CYAN(9, "cyan", 0x169C9C, 0x287697, 0x00FFFF),
    PURPLE(10, "purple", 0x8932B8, 0x7B2FBE, 0xA020F0), BLUE(11, "blue", 0x3C44AA, 0x253192, 0x0000FF),
    BROWN(12, "brown", 0x835432, 0x51301A, 0x8B4513), GREEN(13, "green", 0x5E7C16, 0x3B511A, 0x00FF00),
    RED(14, "red", 0xB02E26, 0xB3312C, 0xFF0000), BLACK(15, "black", 0x1D1D21, 0x1E1B1B, 0x000000);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;
    /**
     * These colour fields have no getters here, unlike the game's getTextureDiffuseColor,
     * getFireworkColor and getTextColor.
     */
    private final int fireworkColor;
    private final int textColor;

    DyeColor(int id, String name, int textureDiffuseColor, int fireworkColor, int textColor) {
        this.id = id; this.name = name; this.textureDiffuseColor = 0xFF000000 | textureDiffuseColor; this.fireworkColor = fireworkColor; this.textColor = textColor;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getSerializedName() { return name; }

    public MapColor getMapColor() {
        return switch (this) {
            case WHITE -> MapColor.SNOW;
            case ORANGE -> MapColor.COLOR_ORANGE;
            case MAGENTA -> MapColor.COLOR_MAGENTA;
            case LIGHT_BLUE -> MapColor.COLOR_LIGHT_BLUE;
            case YELLOW -> MapColor.COLOR_YELLOW;
            case LIME -> MapColor.COLOR_LIGHT_GREEN;
            case PINK -> MapColor.COLOR_PINK;
            case GRAY -> MapColor.COLOR_GRAY;
            case LIGHT_GRAY -> MapColor.COLOR_LIGHT_GRAY;
            case CYAN -> MapColor.COLOR_CYAN;
            case PURPLE -> MapColor.COLOR_PURPLE;
            case BLUE -> MapColor.COLOR_BLUE;
            case BROWN -> MapColor.COLOR_BROWN;
            case GREEN -> MapColor.COLOR_GREEN;
            case RED -> MapColor.COLOR_RED;
            case BLACK -> MapColor.COLOR_BLACK;
        };
    }

    public static DyeColor byId(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }

    public static DyeColor byName(String name, @Nullable DyeColor defaultColor) {
        for (DyeColor color : values()) if (color.name.equals(name)) return color;
        return defaultColor;
    }
}
