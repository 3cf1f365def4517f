/*
 * Immutable record of one found item. The adapter reads type to pick how to clean it, path and
 * isFolder for deletion, and name as the row label and to look up a junk group's path list. It
 * uses size both for display and as the memory counted freed when a running app is stopped.
 */
package cleaner;

/**
 * One thing the storage cleaner found: an app cache, an APK, a group of junk files or a running
 * app. type is the category it belongs to: 1 app cache, 2 APK file, 3 junk group, 4 running app.
 * path is the file or folder to delete (null when the item is cleaned another way); isFolder says
 * that path is a folder whose contents are deleted.
 */
public class CleanableItem {
    public final String name;
    public final String description;
    public final long size;
    public final String path;
    public final String folderPath;
    public final int type;
    public final boolean isFolder;

    public CleanableItem(String name, String description, long size, String path, String folderPath, int type, boolean isFolder) {
        this.name = name;
        this.description = description;
        this.size = size;
        this.path = path;
        this.folderPath = folderPath;
        this.type = type;
        this.isFolder = isFolder;
    }

    public long getSize() {
        return size;
    }
}
