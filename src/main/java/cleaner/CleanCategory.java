/*
 * Mutable holder shared by the cleaner's list and its scan. size starts at 0 and selected at true,
 * so every category is cleaned unless unchecked.
 */
package cleaner;

/**
 * A group of the storage cleaner's list. size is the total of its items, filled in when its scan
 * stage finishes; selected says whether the clean button cleans it. The list shows at most
 * maxShownItems of its items (all of them are cleaned).
 */
public class CleanCategory {
    public final String name;
    public final int maxShownItems;
    public long size;
    public boolean selected = true;

    public CleanCategory(String name, int maxShownItems) {
        this.name = name;
        this.maxShownItems = maxShownItems;
    }
}
