/*
 * Text becomes UTF-8 bytes and then single-line Base64 (NO_WRAP), e.g. "hi" becomes "aGk="; decode
 * reverses both steps.
 */
package encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the values the backup agent stores (text to Base64 of its UTF-8 bytes) and decodes
 * them again. decode gives "" for text it cannot read.
 */
public final class StringCodec {
    private StringCodec() {
    }

    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
