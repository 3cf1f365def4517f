/*
 * Checks the cache keys used with Glide: ObjectKey's equality, hash and disk key follow the
 * wrapped object, and EmptySignature writes nothing to the digest.
 */
package app.cache.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CacheKeysTest {

    /**
     * Feeds the key into a fresh SHA-256 digest, so two keys with equal disk keys produce equal
     * arrays.
     */
    private static byte[] digest(com.bumptech.glide.load.Key key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void objectKeyFollowsWrappedObject() throws Exception {
        ObjectKey a = new ObjectKey(Arrays.asList("x", 1));
        ObjectKey b = new ObjectKey(Arrays.asList("x", 1));

        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new ObjectKey(Arrays.asList("x", 2)));
        // A key never equals its bare wrapped object.
        assertNotEquals(a, Arrays.asList("x", 1));
        assertArrayEquals(digest(a), digest(b));
        // The disk key is the UTF-8 bytes of the object's toString, which for this list is "[x,
        // 1]".
        assertArrayEquals(MessageDigest.getInstance("SHA-256")
                .digest("[x, 1]".getBytes(StandardCharsets.UTF_8)), digest(a));
    }

    @Test(expected = NullPointerException.class)
    public void objectKeyRejectsNull() {
        new ObjectKey(null);
    }

    @Test
    public void emptySignatureAddsNothingToTheDiskKey() throws Exception {
        // An untouched SHA-256 digest is the hash of no bytes, which is what an empty contribution
        // must match.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(),
                digest(EmptySignature.getInstance()));
    }
}
