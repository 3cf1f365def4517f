/*
 * Drives an expandable list from three shared structures: the category list, a map from each
 * category to its found items, and the junk path lists. A category with no map entry is still
 * being scanned and shows a spinner. updateSelectedText recomputes the clean button's text and
 * enabled state from the categories' sizes and check boxes. A click takes a snapshot of the chosen
 * categories and deletes files or stops processes in the background; back on the main thread, it
 * empties those categories and reports the bytes freed.
 */
package cleaner;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.CollectionUtils;

import mobi.bgn.launcher.R;

/**
 * The storage cleaner's list: one group per category with the size found and a check box, its
 * items below. While the scan runs (fewer than 4 stages finished) the clean button only says so.
 * Once all stages are done it shows the size of the chosen categories, or that nothing was found;
 * a click cleans the chosen categories off the main thread and shows how much was freed.
 * <p>
 * The path lists (thumbnails, empty folders, game caches, log files) are the files behind the
 * junk group (the items of type 3); they are null until the last scan stage hands them over.
 */
public class CleanListAdapter extends BaseExpandableListAdapter {
    private static final int ALL_STAGES = 4;

    private final Context context;
    private final ArrayList<CleanCategory> categories;
    private final HashMap<CleanCategory, List<CleanableItem>> childItems;
    private final LinearLayout cleanButton;
    private final List<String> thumbnailPaths, emptyFolders, gameCachePaths, logFiles;
    private final TextView selectedText;
    /**
     * Final, so an adapter built mid-scan keeps saying it is scanning; progress shows only when a
     * new adapter is built with a higher count.
     */
    private final int finishedStages;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a clean runs so that repeated clicks are ignored; cleared in onCleaned on the main
     * thread.
     */
    private boolean cleaning = false;

    public CleanListAdapter(Context context, ArrayList<CleanCategory> categories, HashMap<CleanCategory, List<CleanableItem>> childItems,
                            LinearLayout cleanButton, ArrayList<String> thumbnailPaths, ArrayList<String> emptyFolders,
                            ArrayList<String> gameCachePaths, ArrayList<String> logFiles, TextView selectedText, int finishedStages) {
        this.context = context;
        this.categories = categories;
        this.childItems = childItems;
        this.cleanButton = cleanButton;
        this.thumbnailPaths = thumbnailPaths;
        this.emptyFolders = emptyFolders;
        this.gameCachePaths = gameCachePaths;
        this.logFiles = logFiles;
        this.selectedText = selectedText;
        this.finishedStages = finishedStages;

        cleanButton.setOnClickListener(v -> clean());
        updateSelectedText();
    }

    private boolean isScanDone() {
        return finishedStages >= ALL_STAGES;
    }

    private long getTotalSize(boolean selectedOnly) {
        long total = 0;
        for (CleanCategory category : categories) {
            if (!selectedOnly || category.selected) total += category.size;
        }
        return total;
    }

    private void updateSelectedText() {
        // The checks run in order: still scanning, nothing found at all, nothing checked,
        // otherwise the checked total. For example, 3 MB checked plus 2 MB unchecked shows 3.0 MB
        // and enables the button.
        if (!isScanDone()) {
            selectedText.setText(R.string.clean_storage_scanning);
            cleanButton.setEnabled(false);
        } else if (getTotalSize(false) <= 0) {
            selectedText.setText(R.string.clean_storage_nothing_found);
            cleanButton.setEnabled(false);
        } else if (getTotalSize(true) <= 0) {
            selectedText.setText(R.string.clean_storage_nothing_selected);
            cleanButton.setEnabled(false);
        } else {
            selectedText.setText(context.getString(R.string.clean_storage_selected, SizeFormatter.formatSize(getTotalSize(true))));
            cleanButton.setEnabled(true);
        }
    }

    /**
     * Cleans every chosen category in the background, then empties those categories and shows the
     * bytes freed.
     */
    private void clean() {
        // Refuses a click during a clean, before the scan ends, or with nothing chosen, even if
        // the button were enabled.
        if (cleaning || !isScanDone() || getTotalSize(true) <= 0) return;
        cleaning = true;
        cleanButton.setEnabled(false);

        // The chosen set is copied on the main thread, so check box changes made while the clean
        // runs do not change what gets cleaned; categories of size 0 are left out.
        final List<CleanCategory> chosen = new ArrayList<>();
        for (CleanCategory category : categories) {
            if (category.selected && category.size > 0) chosen.add(category);
        }

        CollectionUtils.runAsync(() -> {
            long freed = 0;
            for (CleanCategory category : chosen) {
                List<CleanableItem> items = childItems.get(category);
                if (items == null) continue;
                for (CleanableItem item : items) freed += cleanItem(item);
            }
            final long freedBytes = freed;
            // Views and the adapter may only be touched on the main thread, so the result is
            // posted back there.
            mainHandler.post(() -> onCleaned(chosen, freedBytes));
        });
    }

    private void onCleaned(List<CleanCategory> cleaned, long freedBytes) {
        for (CleanCategory category : cleaned) {
            // A size of zero and an empty item list make the group show 0 B with its check box
            // disabled, and keep it out of later totals.
            category.size = 0;
            childItems.put(category, new ArrayList<>());
        }
        cleaning = false;
        notifyDataSetChanged();

        if (freedBytes > 0) {
            selectedText.setText(context.getString(R.string.clean_storage_freed, SizeFormatter.formatSize(freedBytes)));
        } else {
            selectedText.setText(R.string.clean_storage_nothing_found);
        }
        // After a clean, the button stays disabled until a check box change calls
        // updateSelectedText again.
        cleanButton.setEnabled(false);
    }

    /**
     * Bytes freed by cleaning one item: app cache folders are emptied, APKs deleted, the junk
     * groups delete the files of their path list, running apps have their background processes
     * ended (their memory counts as freed).
     */
    private long cleanItem(CleanableItem item) {
        switch (item.type) {
            case 1:
                // An app cache item with isFolder set keeps its folder and loses only the
                // contents; otherwise the path itself is deleted.
                if (item.path == null) return 0;
                return item.isFolder ? deleteContents(new File(item.path)) : delete(new File(item.path));
            case 2:
                return item.path == null ? 0 : delete(new File(item.path));
            case 3:
                // The group name picks the path list. Only "Empty Folders" removes the folders
                // themselves; for the other lists, folders are emptied and files deleted.
                return deleteAll(getJunkPaths(item.name), "Empty Folders".equals(item.name));
            case 4:
                if (item.name == null || PackageUtils.isExcluded(item.name, context)) return 0;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                try {
                    // killBackgroundProcesses throws SecurityException without its permission, and
                    // then 0 is counted; otherwise the item's recorded size is counted as freed.
                    activityManager.killBackgroundProcesses(item.name);
                    return item.size;
                } catch (SecurityException e) {
                    return 0;
                }
            default:
                return 0;
        }
    }

    private List<String> getJunkPaths(String name) {
        if ("Thumbnails".equals(name)) return thumbnailPaths;
        if ("3D Game Cache".equals(name)) return gameCachePaths;
        if ("Empty Folders".equals(name)) return emptyFolders;
        if ("Log Files".equals(name)) return logFiles;
        return null;
    }

    /**
     * Folders of the cache list are emptied; empty folders are removed themselves.
     */
    private static long deleteAll(List<String> paths, boolean removeFolders) {
        if (paths == null) return 0;
        long freed = 0;
        // Iterates a copy, so changes to the shared list during the loop cannot disturb the
        // iteration.
        for (String path : new ArrayList<>(paths)) {
            File file = new File(path);
            if (file.isDirectory() && !removeFolders) freed += deleteContents(file);
            else freed += delete(file);
        }
        return freed;
    }

    private static long deleteContents(File folder) {
        // listFiles gives null for a non-folder or an unreadable folder, which counts as nothing
        // freed; the folder itself is kept.
        File[] files = folder.listFiles();
        if (files == null) return 0;
        long freed = 0;
        for (File file : files) freed += delete(file);
        return freed;
    }

    private static long delete(File file) {
        if (!file.exists()) return 0;
        long freed = 0;
        // Contents go first because a non-empty folder cannot be deleted. For example, a folder
        // holding files of 100 and 200 bytes frees 300 even if the folder's own delete fails.
        if (file.isDirectory()) freed += deleteContents(file);
        // The length is read before delete, since a deleted file reports 0; folders add nothing of
        // their own.
        long length = file.isDirectory() ? 0 : file.length();
        if (file.delete()) freed += length;
        return freed;
    }

    private List<CleanableItem> getItems(int groupPosition) {
        List<CleanableItem> items = childItems.get(categories.get(groupPosition));
        // A category not yet in the map (still scanning) has no rows.
        return items != null ? items : new ArrayList<>();
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Caps the rows at maxShownItems: 25 items with a cap of 10 show 10 rows, though all 25
        // are cleaned.
        return Math.min(getItems(groupPosition).size(), categories.get(groupPosition).maxShownItems);
    }

    @Override
    public CleanCategory getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public CleanableItem getChild(int groupPosition, int childPosition) {
        return getItems(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.clean_list_group, parent, false);
        CleanCategory category = getGroup(groupPosition);
        // A map entry, even an empty one, marks the category as scanned.
        boolean scanned = childItems.containsKey(category);

        ((TextView) view.findViewById(R.id.cleanGroupName)).setText(category.name);
        ((TextView) view.findViewById(R.id.cleanGroupSize)).setText(scanned ? formatShown(category.size) : "");
        view.findViewById(R.id.cleanGroupProgress).setVisibility(scanned ? View.GONE : View.VISIBLE);

        CheckBox checkBox = view.findViewById(R.id.cleanGroupCheck);
        // The old listener is removed first. A recycled view still carries the listener of the
        // category it showed before, and setChecked would otherwise flip that category's
        // selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(category.selected);
        // Only scanned categories with something found can be checked or unchecked.
        checkBox.setEnabled(scanned && category.size > 0);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            category.selected = isChecked;
            updateSelectedText();
        });
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.clean_list_item, parent, false);
        CleanableItem item = getChild(groupPosition, childPosition);
        // The label falls back from the name to the file name of the path, then to an empty
        // string.
        String name = item.name != null ? item.name : item.path != null ? new File(item.path).getName() : "";

        ((TextView) view.findViewById(R.id.cleanItemName)).setText(name);
        ((TextView) view.findViewById(R.id.cleanItemSize)).setText(formatShown(item.getSize()));
        return view;
    }

    private static String formatShown(long size) {
        String text = SizeFormatter.formatSize(size);
        // SizeFormatter gives a bare "0" for zero or less; rows show "0 B" instead.
        return text.equals("0") ? "0 B" : text;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
