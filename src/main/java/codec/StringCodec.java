package codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the text sent to the game service and decodes its answers: the UTF-8 bytes of the text
 * in Base64, on one line.
 */
public final class StringCodec {
    private StringCodec() {
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
