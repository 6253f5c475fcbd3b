// Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji, not served here): the platform's
// own emoji rendering is used, so init only keeps the configuration.
package androidx.emoji.text;

public class EmojiCompat {
    public abstract static class Config {
    }

    private static volatile EmojiCompat sInstance;
    private final Config mConfig;

    private EmojiCompat(Config config) {
        mConfig = config;
    }

    public static EmojiCompat init(Config config) {
        if (sInstance == null) {
            sInstance = new EmojiCompat(config);
        }
        return sInstance;
    }
}
