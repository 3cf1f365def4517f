/*
 * Exercises four lookup structures from the registry package using inert Glide components: a
 * keyed, reorderable list of decoders, a first-match list of encoders, a cache of load paths that
 * remembers misses, and a cache keyed by three classes. Each test builds its entries from the stub
 * helpers below. Only registration order, class matching and key identity decide the asserted
 * results; nothing is ever decoded or encoded.
 */
package app.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistriesTest {

    /**
     * Builds a decoder that accepts every source and decodes to null. Each call returns a new
     * anonymous instance, even with the same type arguments, so decoders can be told apart by
     * identity in the list assertions.
     */
    private static <T, R> ResourceDecoder<T, R> decoder() {
        return new ResourceDecoder<T, R>() {
            @Override
            public boolean handles(T source, Options options) {
                return true;
            }

            @Override
            public Resource<R> decode(T source, int width, int height, Options options) {
                return null;
            }
        };
    }

    /**
     * Encoder counterpart of decoder(): it reports the NONE strategy and a failed encode. It is
     * distinct on every call, so assertSame can tell registered entries apart.
     */
    private static <Z> ResourceEncoder<Z> encoder() {
        return new ResourceEncoder<Z>() {
            @Override
            public EncodeStrategy getEncodeStrategy(Options options) {
                return EncodeStrategy.NONE;
            }

            @Override
            public boolean encode(Resource<Z> data, File file, Options options) {
                return false;
            }
        };
    }

    /**
     * Builds a one-step String to String to String LoadPath with no decoders and an identity
     * transcoder. It is only stored and read back by identity, never run.
     */
    private static LoadPath<String, String, String> loadPath() {
        return new LoadPath<>(String.class, String.class, String.class,
                Collections.singletonList(new DecodePath<>(String.class, String.class, String.class,
                        Collections.emptyList(), new UnitTranscoder<>(), null)), null);
    }

    @Test
    public void modelRegistryListsMatchesByKeyOrderThenRegistration() {
        // Registers three entries under key "a" in registration order and one under "b" that is
        // registered first. The data and resource classes are chosen so that supertype matching of
        // data and subtype matching of resources give a different answer per entry.
        ModelRegistry registry = new ModelRegistry();
        ResourceDecoder<Object, String> anyToString = decoder();
        ResourceDecoder<Integer, Number> intToNumber = decoder();
        ResourceDecoder<Number, Integer> numberToInt = decoder();
        ResourceDecoder<String, String> stringToString = decoder();
        registry.append("b", anyToString, Object.class, String.class);
        registry.append("a", intToNumber, Integer.class, Number.class);
        registry.append("a", numberToInt, Number.class, Integer.class);
        registry.append("a", stringToString, String.class, String.class);

        // Supertype data classes and subtype resource classes match; String data does not.
        assertEquals(Arrays.asList(intToNumber, numberToInt),
                registry.getModelLoaders(Integer.class, Number.class));
        // Before reordering, "b" comes first. anyToString gives String because Object data accepts
        // Integer. intToNumber and numberToInt then give Number and Integer. stringToString is
        // left out because String data does not accept Integer.
        assertEquals(Arrays.asList(String.class, Number.class, Integer.class),
                registry.getResourceClasses(Integer.class, Object.class));

        // The unknown key "missing" is ignored rather than failing. Key "b" is not named, so it
        // keeps its entries but now follows "a", as the next assertion shows.
        registry.reorder(Arrays.asList("a", "missing"));

        // After the reorder the "a" entries come first in their registration order, then
        // anyToString from "b". String from stringToString would appear again, but only its first
        // match counts.
        assertEquals(Arrays.asList(intToNumber, numberToInt, anyToString),
                registry.getModelLoaders(Integer.class, Object.class));
        // Each resource class is listed once, at its first match.
        assertEquals(Arrays.asList(Number.class, Integer.class, String.class),
                registry.getResourceClasses(Integer.class, Object.class));
    }

    @Test
    public void encoderRegistryReturnsFirstEntryHandlingTheClass() {
        // numbers is added before integers. Lookups scan in insertion order and return the first
        // entry whose class is a supertype of the query.
        EncoderRegistry registry = new EncoderRegistry();
        ResourceEncoder<Number> numbers = encoder();
        ResourceEncoder<Integer> integers = encoder();
        registry.add(Number.class, numbers);
        registry.add(Integer.class, integers);

        // Integer matches Number.class first, so the integers entry is never reached for this
        // query. String matches neither entry and gives null.
        assertSame(numbers, registry.get(Integer.class));
        assertNull(registry.get(String.class));
    }

    @Test
    public void loadPathCacheTellsCachedNoPathFromMiss() {
        LoadPathCache cache = new LoadPathCache();
        LoadPath<String, String, String> path = loadPath();
        cache.put(String.class, String.class, String.class, path);
        // Stores null for Integer data. The cache must keep this as a known "no path", distinct
        // from a key that was never stored.
        cache.put(Integer.class, String.class, String.class, null);

        // This key was never stored: it differs from the first entry only in the third class. A
        // plain miss returns null.
        assertNull(cache.get(String.class, String.class, Integer.class));
        assertSame(path, cache.get(String.class, String.class, String.class));
        // isEmptyLoadPath must hold for whatever get returns for the stored null, while the real
        // path must not count as empty.
        LoadPath<Integer, String, String> none = cache.get(Integer.class, String.class, String.class);
        assertTrue(cache.isEmptyLoadPath(none));
        assertFalse(cache.isEmptyLoadPath(path));
        // The reused lookup key must not have changed the stored keys.
        assertSame(path, cache.get(String.class, String.class, String.class));
    }

    @Test
    public void typeTripleCacheKeysOnAllThreeClassesInOrder() {
        TypeTripleCache cache = new TypeTripleCache();
        List<Class<?>> classes = Collections.singletonList(File.class);
        cache.put(String.class, Integer.class, Long.class, classes);

        // The same three classes with the first two swapped form a different key, so argument
        // order is part of the key.
        assertNull(cache.get(Integer.class, String.class, Long.class));
        assertSame(classes, cache.get(String.class, Integer.class, Long.class));
        // A repeated identical lookup still hits, so a lookup leaves the stored key unchanged.
        assertSame(classes, cache.get(String.class, Integer.class, Long.class));
    }
}
