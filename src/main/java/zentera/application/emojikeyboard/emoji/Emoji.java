package zentera.application.emojikeyboard.emoji;

import android.content.Context;

/**
 * The emoji set shared by the whole app: Unicode code points, drawn by the system font.
 */
public class Emoji {

    public interface EmojiCallback {
        void loaded();
    }

    /** Inclusive ranges of the code points offered by the keyboard, in keyboard order. */
    private static final int[][] RANGES = {
            {0x1F600, 0x1F64F}, {0x1F910, 0x1F92F}, {0x263A, 0x263A}, {0x1F446, 0x1F450},
            {0x2764, 0x2764}, {0x1F493, 0x1F49F}, {0x1F400, 0x1F43E}, {0x1F345, 0x1F37C},
            {0x1F680, 0x1F6C5}, {0x2600, 0x2601}, {0x26A1, 0x26A1}, {0x2B50, 0x2B50}
    };
    private static final char VARIATION_EMOJI = '\uFE0F';

    private static Emoji sInstance;
    private final long[] mCodes;

    private Emoji() {
        int count = 0;
        for (int[] range : RANGES) {
            count += range[1] - range[0] + 1;
        }
        mCodes = new long[count];
        int i = 0;
        for (int[] range : RANGES) {
            for (int code = range[0]; code <= range[1]; code++) {
                mCodes[i++] = code;
            }
        }
    }

    public static synchronized Emoji getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Emoji();
        }
        return sInstance;
    }

    /** The set is built with the instance, so the callback is told at once. */
    public void makeEmoji(EmojiCallback callback) {
        callback.loaded();
    }

    public long[] getCodes() {
        return mCodes;
    }

    public static String toString(long code) {
        return new String(Character.toChars((int) code));
    }

    /**
     * Marks each emoji of the set that fonts draw as a plain symbol by default (those below
     * U+1F000) with the emoji variation selector, so it is drawn as an emoji.
     */
    public CharSequence replaceEmoji(String text) {
        StringBuilder result = new StringBuilder(text.length() + 4);
        for (int i = 0; i < text.length(); ) {
            int code = text.codePointAt(i);
            i += Character.charCount(code);
            result.appendCodePoint(code);
            if (code < 0x1F000 && isEmoji(code) && (i >= text.length() || text.charAt(i) != VARIATION_EMOJI)) {
                result.append(VARIATION_EMOJI);
            }
        }
        return result.toString();
    }

    private static boolean isEmoji(int code) {
        for (int[] range : RANGES) {
            if (code >= range[0] && code <= range[1]) {
                return true;
            }
        }
        return false;
    }
}
