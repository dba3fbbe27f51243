// Stand-in for Minecraft's Language (the host is not available here): the en_us translations from
// the lang files on the classpath (standin.DataPack).
package net.minecraft.locale;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    public boolean has(String key) {
        return standin.DataPack.translate(key) != null;
    }
}
