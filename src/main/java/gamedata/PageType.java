/*
 * Each page carries a name, and getSource prefixes it with the place the library is shown in. The
 * list page is the only page there is.
 */
package gamedata;

/**
 * The page of the game library a promoted game was picked on.
 */
public enum PageType {
    LIST("list");

    private final String pageName;

    PageType(String pageName) {
        this.pageName = pageName;
    }

    /**
     * The page in the game folder or on the home screen, e.g. "folder_list" or "home_list".
     */
    public String getSource(boolean isFolder) {
        return (isFolder ? "folder_" : "home_") + pageName;
    }
}
