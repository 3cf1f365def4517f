/*
 * An immutable key and value pair, set once in the constructor; the value may be any object.
 */
package gamedata;

/**
 * One named value handed to an ad load of the game list, e.g. the package a slide promotes or the
 * index of the slide page seen.
 */
public class AdCallback {
    private final String key;
    private final Object value;

    public AdCallback(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
