// Stand-in for androidx.emoji.bundled.BundledEmojiCompatConfig (androidx.emoji-bundled, not served
// here): a configuration without a bundled emoji font.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {
    }
}
