/*
 * Lets a HashSet or HashMap deduplicate items by a check the caller supplies: equals asks the
 * check, and hashCode is the same for every wrapper.
 */
package app.util2;

/**
 * Wraps an item so that sets compare it through an EqualityCheck instead of its own equals.
 * Every wrapper hashes alike, so a hash set always asks the check.
 */
class ComparingWrapper<T> {

    private final T item;
    private final CollectionUtils.EqualityCheck<T> check;

    ComparingWrapper(T item, CollectionUtils.EqualityCheck<T> check) {
        this.item = item;
        this.check = check;
    }

    T get() {
        return item;
    }

    /**
     * Only this wrapper's check decides; the other wrapper's check is not consulted.
     */
    @Override
    public boolean equals(Object o) {
        //noinspection unchecked
        return o instanceof ComparingWrapper && check.areEqual(item, ((ComparingWrapper<T>) o).item);
    }

    @Override
    public int hashCode() {
        // A constant hash puts every wrapper in one bucket, so each lookup compares against every
        // element; deduplicating n items takes about n squared checks.
        return 0;
    }
}
