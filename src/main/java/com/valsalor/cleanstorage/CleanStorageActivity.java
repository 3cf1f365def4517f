/*
 * Scans the device for reclaimable space in four background stages and fills an expandable list
 * with four result categories. Once the storage permission is both granted and recorded as asked,
 * the stages run as a chain, each started from the previous one's onPostExecute: app caches, then
 * the whole external storage for APK, log and empty-folder entries, then thumbnail and
 * Android/data cache folders, then running services. Stages report to the screen partly through
 * task callbacks and partly through app-internal broadcasts handled by one receiver, which reads
 * shared fields such as currentPath and scannedBytes. Each stage owns a quarter of a 0–100
 * progress bar, and the result header appears only after all four stages set their finished flag.
 */
package com.valsalor.cleanstorage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.valsalor.utils.alertdialog.YesNoDialogs;

import app.boost.BoosterTask;
import app.prefs.LockedSharedPreferences;

import cleaner.CleanCategory;
import cleaner.CleanListAdapter;
import cleaner.CleanableItem;
import com.valsalor.gamelibrary.MemoryUtils;
import cleaner.MapUtils;
import cleaner.PackageUtils;
import cleaner.ServiceItem;
import cleaner.SizeFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bootstrap.LibraryBootstrap;

import mobi.bgn.launcher.R;

/**
 * The inner scanners and tasks all read and write this activity's fields directly. onCreate resets
 * that shared state through resetState and direct assignments before any scan starts.
 */
public class CleanStorageActivity extends BaseActivity {

    /**
     * These fields are static, so they outlive a single activity instance; onCreate zeroes them.
     * progress always equals the sum of the four per-stage percent fields below, each between 0
     * and 25.
     */
    public static int progress = 0;
    /**
     * On the pre-M path, totalPackages is the number of packages queried and scannedPackages
     * counts the size callbacks received. Their ratio drives the cache quarter of the bar.
     */
    public static int totalPackages = 0;
    public static int scannedPackages = 0;
    /**
     * The app-cache stage replaces this list wholesale. sortBySize swaps entries in this field
     * rather than in its argument, so the field must point at the list being sorted.
     */
    List<CleanableItem> packageItems;
    private ArrayList<String> emptyFolders, thumbnailPaths , gameCachePaths , logFiles , dirNames , folderNames;
    private ArrayList<CleanableItem> apkFiles , cleanables , serviceItems;
    private ArrayList<CleanCategory> categories;
    /**
     * The keys are the CleanCategory objects held in categories. A category gets its children only
     * when its stage ends.
     */
    private HashMap<CleanCategory, List<CleanableItem>> childItems;
    /**
     * A worker thread writes this just before it sends ACTION_CACHE_SCANNING_PATH. The receiver
     * shows whatever value the field holds when it runs, which may already be a later path.
     */
    private String currentPath;
    private long apkBytes;
    /**
     * thumbnailBytes is one running total shared by scanThumbnails and scanCacheFolders and serves
     * as CacheScanTask's progress numerator. storageBytes plays the same role for StorageScanTask.
     */
    long thumbnailBytes = 0, otherBytes = 0, storageBytes = 0;
    /**
     * Holds the grand total shown in the header. Every stage adds to it, and each
     * ACTION_CACHE_SCANNING_UPDATE re-renders it.
     */
    private long scannedBytes;
    /**
     * Each field holds one stage's current share of the bar, from 0 to 25. When a stage reports,
     * its old share is subtracted from progress and the new share added, so repeated updates
     * replace rather than accumulate.
     */
    private int cachePercent, storagePercent, androidDataPercent, servicePercent;
    /**
     * Incremented once per stage and passed to every adapter that gets rebuilt.
     */
    private int finishedStages;
    /**
     * stageDone has three entries (cache, services, storage) and gates hiding the progress layout.
     * stageFinished has four entries (cache, services, storage, thumbnails/data), and all of them
     * must be set before showResults runs.
     */
    private boolean[] stageDone = new boolean[]{false, false, false}, stageFinished = new boolean[]{false, false, false, false};
    private CacheScanTask cacheTask;
    private StorageScanTask storageTask;
    private RunningServicesTask serviceTask;
    private Context context;
    private LinearLayout progressLayout;
    private BroadcastReceiver receiver;
    private TextView totalSizeText, totalSizeUnitText, selectedText, canEraseText;
    private ProgressBar progressBar;
    private ImageView backButton;
    private LinearLayout listContainer;
    private ExpandableListView cleanList;
    private CleanListAdapter adapter;
    private PackageScanTask packageTask;
    private PackageManager packageManager;
    private boolean fromShortcut = false;
    private ArrayList<ServiceItem> runningServiceEntries;

    /**
     * Returns 0 for an empty list. Its only use is totalling the app-cache category.
     */
    private long sumSizes(List<CleanableItem> items) {
        long allsize = 0;
        for (CleanableItem item : items) {
            allsize += item.getSize();
        }
        return allsize;
    }

    /**
     * Shows the final total, swaps the scanning path for the result label and fills the bar to
     * 100.
     */
    private void showResults() {
        updateSizeText(scannedBytes);

        canEraseText.setTextSize(24);
        canEraseText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canEraseText.setText("Can Be Erased");
        progressBar.setProgress(100);
        BGNAnalytics.event(this, "LS_CSS_view").send();
    }

    /**
     * Both the stored "asked" flag and the actual grant are required. On a first launch the flag
     * is unset, so the dialog appears even if the permission was already granted.
     */
    private boolean hasStoragePermission() {
        if (!LibraryBootstrap.getFlag("storage_permission_asked", false))
            return false;

        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This mirrors hasStoragePermission: missing either the grant or the flag leads to the
     * explanation dialog instead of a direct system request.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || !LibraryBootstrap.getFlag("storage_permission_asked", false)) {
            showPermissionDialog();
        }
    }

    /**
     * Sums file lengths through the whole tree. A missing directory, or one whose listing returns
     * null because it is unreadable, contributes 0. For example, a folder holding a 10-byte file
     * and a subfolder with a 5-byte file gives 15.
     */
    private static long getDirectorySize(File dir) {
        long outSize = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        outSize += getDirectorySize(files[i]);
                    } else {
                        outSize += files[i].length();
                    }
                }
            }
        }
        return outSize;
    }

    /**
     * The first task starts before the categories and adapter exist. This works because broadcast
     * results are delivered on the main thread, which is busy in this method until it returns, and
     * later stages start only from onPostExecute. The analytics event is sent whether or not
     * scanning starts.
     */
    private void startScan() {
        if (hasStoragePermission()) {
            packageTask = new PackageScanTask();
            packageTask.execute();
            cleanList = findViewById(R.id.cleanList_storageCleaner_ELV);
            initCategories();
            if (categories != null) {
                adapter = new CleanListAdapter(CleanStorageActivity.this, categories, childItems, listContainer, null, null, null, null, selectedText, finishedStages);
            }
            cleanList.setAdapter(adapter);
        } else {
            checkStoragePermission();
        }
        BGNAnalytics.event(this, "LS_CSS_view").send();

    }

    /**
     * List order fixes the indices the stages write to: 0 holds app caches, 1 holds APK files, 2
     * holds thumbnails, game cache, empty folders and logs, and 3 holds running services grouped
     * by package.
     */
    private void initCategories() {
        categories = new ArrayList<>();
        childItems = new HashMap<>();
        categories.add(new CleanCategory("Cache Trash", 9));
        categories.add(new CleanCategory("Unneeded APK's", 9));
        categories.add(new CleanCategory("AD Cache", 9));
        categories.add(new CleanCategory("System Cache", 9));
    }

    /**
     * Gives every collection a fresh list and clears all stage flags, so a new run never sees
     * entries left over from an earlier one.
     */
    private void resetState() {
        packageItems = new ArrayList<>();
        dirNames = new ArrayList<>();
        folderNames = new ArrayList<>();
        apkFiles = new ArrayList<>();
        thumbnailPaths = new ArrayList<>();
        emptyFolders = new ArrayList<>();
        gameCachePaths = new ArrayList<>();
        logFiles = new ArrayList<>();
        runningServiceEntries = new ArrayList<>();
        cleanables = new ArrayList<>();
        serviceItems = new ArrayList<>();
        stageDone[0] = stageDone[1] = stageDone[2] = false;
        stageFinished[0] = stageFinished[1] = stageFinished[2] = stageFinished[3] = false;
        finishedStages = 0;


    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_storage);
        // resetState must run before startScan, because the scanners append to these lists without
        // any null checks.
        resetState();
        fromShortcut = getIntent().getBooleanExtra("shortcut_clicked", false);
        // context has to be set before startScan, since hasStoragePermission and the permission
        // dialog both read it.
        context = this;
        packageManager = getPackageManager();
        apkBytes = 0;
        progress = 0;
        totalPackages = 0;
        scannedPackages = 0;
        cachePercent = storagePercent = androidDataPercent = servicePercent = 0;
        scannedBytes = 0;
        currentPath = "";
        findViews();
        initClickListeners();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CACHE_SCANNED");
        filter.addAction("ACTION_CACHE_SCANNING_UPDATE");
        filter.addAction("ACTION_CACHE_SCANNING_PATH");
        filter.addAction("ACTION_CACHE_SCANNING_FINISHED");
        filter.addAction("ACTION_CACHE_PROGRESS_COUNT_UPDATE");

        // onReceive runs on the main thread, so the view updates here are made from the UI thread
        // even though the broadcasts come from workers.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        // The cache stage is complete: its quarter is set to the full 25 whatever
                        // partial share it had reached, and packageItems now holds the sorted
                        // cache list.
                        case "ACTION_CACHE_SCANNED":
                            progress -= cachePercent;
                            progress += 25;
                            cachePercent = 25;
                            progressBar.setProgress(progress);

                            stageFinished[0] = true;
                            if (stageFinished[0] && stageFinished[1] && stageFinished[2] && stageFinished[3]) {
                                showResults();
                            }
                            // The total is taken from the list the scanner just stored, and the
                            // category size and children are set before the adapter is rebuilt so
                            // the new adapter sees them.
                            long allsize = sumSizes(packageItems);
                            if(categories!=null){
                            childItems.put(categories.get(0), packageItems);
                            }
                            if(categories!=null){
                            categories.get(0).size = allsize;
                            }
                            finishedStages++;
                            cleanList = findViewById(R.id.cleanList_storageCleaner_ELV);
                            if(categories!=null){
                            // The adapter is recreated rather than notified, and it receives the
                            // current finishedStages count.
                            adapter = new CleanListAdapter(CleanStorageActivity.this, categories, childItems, listContainer, null, null, null, null, selectedText, finishedStages);
                            }
                            cleanList.setAdapter(adapter);
                            stageDone[0] = true;
                            if (allStagesDone()) {
                                progressLayout.setVisibility(View.GONE);
                            }
                            break;
                        case "ACTION_CACHE_SCANNING_UPDATE":
                            updateSizeText(scannedBytes);
                            break;
                        // Example: 30 of 120 packages scanned gives 25 percent, and 25 / 4 = 6
                        // with integer division, so the cache quarter shows 6.
                        case "ACTION_CACHE_PROGRESS_COUNT_UPDATE":
                            int per = (int) (((float) scannedPackages / (float) totalPackages) * 100f);
                            per = per / 4;
                            // When totalPackages is 0 the float ratio is infinite or NaN, which
                            // casts to Integer.MAX_VALUE or 0. The guard drops the first case
                            // along with any other value above a quarter.
                            if (per > 25) break;

                            progress -= cachePercent;
                            progress += per;
                            cachePercent = per;
                            progressBar.setProgress(progress);
                            break;
                        case "ACTION_CACHE_SCANNING_PATH":
                            canEraseText.setText(currentPath);
                            break;
                        // Sent by RunningServicesTask after it has already filled category 3, so
                        // only the progress and the finished flag are updated here.
                        case "ACTION_CACHE_SCANNING_FINISHED":
                            progress -= servicePercent;
                            progress += 25;
                            servicePercent = 25;
                            progressBar.setProgress(progress);

                            stageFinished[1] = true;
                            if (stageFinished[0] && stageFinished[1] && stageFinished[2] && stageFinished[3]) {
                                showResults();
                            }
                    }
                }
            }
        };
        BGNAnalytics.event(this, "LS_Clean_click").send();

        // Registered before startScan so that no broadcast from the first task is missed. It is
        // unregistered in onDestroy. Only this app's own tasks send these, so it is not exported.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        startScan();
    }

    @Override
    protected void onDestroy() {
        // Each cancel gets its own try block, so a task that was never created, and is therefore
        // still null, does not stop the others from being cancelled.
        unregisterReceiver(receiver);
        try {
            packageTask.cancel(true);
        } catch (Exception e) {
        }
        try {
            cacheTask.cancel(true);
        } catch (Exception e) {
        }
        try {
            serviceTask.cancel(true);
        } catch (Exception e) {
        }
        try {
            storageTask.cancel(true);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * The positive button records the flag first and then chooses between a system request and the
     * settings screen. Request code 23 must match the check in onRequestPermissionsResult.
     */
    private void showPermissionDialog() {
        YesNoDialogs.forActivity(this)
                .setTitle(R.string.storage_permission_title)
                .setMessage(R.string.storage_permission_text)
                .setCancelable(false)
                .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BGNAnalytics.event(getApplicationContext(), "LS_CSS_SPP_permit_click").send();

                        // Setting the flag before the request lets a later grant pass
                        // hasStoragePermission when startScan runs again.
                        LibraryBootstrap.setFlag("storage_permission_asked", true);

                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // When the platform says a rationale should be shown, the request is
                        // simply made again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(CleanStorageActivity.this, permissions, 23);
                            BGNAnalytics.event(getApplicationContext(), "LS_CSS_SPP_permission_asked").send();

                        } else if (!getPreferenceFlag("writeExternalRequested")) {
                            // Permission has not been requested yet, request it.
                            ActivityCompat.requestPermissions(CleanStorageActivity.this, permissions, 23);
                            markPreference("writeExternalRequested");
                            BGNAnalytics.event(getApplicationContext(), "LS_CSS_SPP_permission_asked").send();

                        } else { // Already requested once, send the user to the app settings
                            BGNAnalytics.event(getApplicationContext(), "LS_CSS_SPP_app_info_redirect").send();

                            // After one earlier request with no rationale indicated, the user is
                            // sent to the package's details screen in settings. The activity then
                            // finishes, so no scan starts on this path.
                            Intent appSettingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:mobi.bgn.launcher"));
                            startActivity(appSettingsIntent);
                            Toast.makeText(getApplicationContext(), "Please grant Write access to use Storage Cleaner", Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BGNAnalytics.event(getApplicationContext(), "LS_CSS_SPP_cancel_click").send();

                        finish();
                    }
                })
                .show();
        BGNAnalytics.event(this, "LS_CSS_SPP_view").send();

    }

    private void findViews() {
        listContainer = findViewById(R.id.clearStorage_storageclean_LL);
        progressLayout = findViewById(R.id.progressBarCleanstorageLayout);
        totalSizeText = findViewById(R.id.totalCleable_storageclean_TV);
        totalSizeUnitText = findViewById(R.id.totalCleableByteType_storageclean_TV);
        selectedText = findViewById(R.id.selectedCleanStorage_storageclean_TV);
        canEraseText = findViewById(R.id.canErase_storageclean_TV);
        progressBar = findViewById(R.id.storageSearchProgress_cleanStorage_PB);
        backButton = findViewById(R.id.back_storageclean_IB);

    }

    /**
     * Reads from LockedSharedPreferences; an unset flag reads as false.
     */
    private boolean getPreferenceFlag(String flagName) {
        SharedPreferences prefs = LockedSharedPreferences.open(context);
        return (prefs.getBoolean(flagName, false));
    }

    private void markPreference(String flagname) {
        SharedPreferences.Editor prefs = LockedSharedPreferences.open(context).edit();
        prefs.putBoolean(flagname, true);
        prefs.apply();
    }

    /**
     * Drops excluded and protected packages, then sums the sizes per package name. Example: two
     * services of one package at 10 and 5 bytes become a single entry of 15.
     */
    private Map<String, Long> groupSizeByPackage(List<ServiceItem> itemList) {
        Map<String, Long> groupedbyPackageName = new HashMap<>();
        for (ServiceItem item : itemList) {
            if (PackageUtils.isExcluded(item.service.getPackageName(), this)) {
                continue;
            }
            if(Arrays.asList(BoosterTask.protectedPackages).contains(item.service.getPackageName())){
                continue;
            }
            if (groupedbyPackageName.containsKey(item.service.getPackageName())) {
                long exsistingSize = groupedbyPackageName.get(item.service.getPackageName());
                groupedbyPackageName.put(item.service.getPackageName(), item.size + exsistingSize);
            } else {
                groupedbyPackageName.put(item.service.getPackageName(), item.size);
            }
        }
        return groupedbyPackageName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 23) {
            // An empty results array is treated as a denial, the same as an explicit refusal, and
            // the activity closes.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                BGNAnalytics.event(getApplicationContext(), "LS_CSS_SPP_permission_result").addParam("is_success", false).send();

                Log.e("Permission", "Permission not granted: results len = " + grantResults.length +
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
                Toast.makeText(this, "Please grant Write access to use Storage Cleaner", Toast.LENGTH_LONG).show();
                finish();
            } else {
                BGNAnalytics.event(getApplicationContext(), "LS_CSS_SPP_permission_result").addParam("is_success", true).send();

                // The dialog already stored the flag, so this second startScan passes the
                // permission check. The return skips the super call for the handled code.
                startScan();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the top-level entries are counted, each by its own length; a subdirectory adds its
     * entry length but not its contents. Every entry is reported straight to the task's progress
     * handler.
     */
    public void scanThumbnails(String directory, CacheScanTask task) {
        File root = new File(directory);
        File[] files = root.listFiles();

        if (files != null) {
            for (File file : files) {
                thumbnailBytes += file.length();
                thumbnailPaths.add(file.getAbsolutePath());
                task.onProgressUpdate(thumbnailBytes);
            }
        }


    }

    /**
     * Each entry's length is added to the shared thumbnailBytes before recursing into directories.
     * The "cache" test runs on the full absolute path after the recursion, so any directory below
     * a cache folder matches too. After the first match, the remaining entries at that level are
     * skipped.
     */
    public void scanCacheFolders(String directory, CacheScanTask task) {

        File root = new File(directory);
        File[] files = root.listFiles();

        if (files != null) {
            for (File file : files) {
                thumbnailBytes += file.length();
                if (file.isDirectory()) {
                    folderNames.add(file.getName());
                    scanCacheFolders(file.getAbsolutePath(), task);
                    if (file.getAbsolutePath().contains("cache")) {
                        gameCachePaths.add(file.getAbsolutePath());
                        task.onProgressUpdate(thumbnailBytes);
                        break;
                    }
                }

            }
        }

    }

    /**
     * Walks the whole tree. Every directory is recorded by name and visited; directories that are
     * empty or unlistable are also recorded as empty folders. Files ending in .apk or .log are
     * collected, and only those files and the empty folders trigger progress reports.
     */
    public void scanExternalStorage(String directory, StorageScanTask task) {
        File root = new File(directory);
        File[] files = root.listFiles();

        if (files != null) {
            for (File file : files) {
                storageBytes += file.length();
                if (file.isDirectory()) {
                    String[] fileList = file.list();
                    if ((fileList == null) || (fileList.length == 0)) {
                        emptyFolders.add(file.getAbsolutePath());
                        task.onProgressUpdate(storageBytes);
                    }
                    dirNames.add(file.getName());
                    scanExternalStorage(file.getAbsolutePath(), task);
                } else {
                    if (file.getName().endsWith(".apk")) {
                        // APK sizes come from PackageUtils rather than file.length. They go into
                        // both the APK category total and the header total.
                        long size = PackageUtils.getApkSize(file.getPath());
                        apkBytes += size;
                        scannedBytes += size;
                        Intent i = new Intent("ACTION_CACHE_SCANNING_UPDATE");
                        sendBroadcast(i);
                        // currentPath is set after the update broadcast but before the path
                        // broadcast, because the receiver reads it only when handling the path
                        // action.
                        currentPath = directory;
                        i = new Intent("ACTION_CACHE_SCANNING_PATH");
                        sendBroadcast(i);
                        apkFiles.add(new CleanableItem(null, null, 0L, file.getPath(), null, 2, false));
                        task.onProgressUpdate(storageBytes);
                    } else if (file.getName().endsWith(".log")) {
                        logFiles.add(file.getAbsolutePath());
                        task.onProgressUpdate(storageBytes);
                    }
                }

            }
        }

    }

    /**
     * The formatted size is expected to be "number unit" separated by one space, and the two parts
     * go to separate views. The literal "0" result leaves the previous text in place.
     */
    public void updateSizeText(long size) {
        String sizestr = SizeFormatter.formatSize(size);
        if (sizestr.equals("0"))

            return;

        totalSizeText.setText(sizestr.split(" ")[0]);
        totalSizeUnitText.setText(sizestr.split(" ")[1]);
    }

    private void initClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Returns true only when all three stageDone entries are set. Each stage that sets one then
     * checks this to hide the progress layout.
     */
    private boolean allStagesDone() {
        boolean alldone = true;
        boolean[] temparray = stageDone;
        for (boolean i : temparray) {
            if (!i)
                alldone = false;
        }
        return alldone;
    }

    @Override
    public void onBackPressed() {

        finish();
    }

    /**
     * Runs the app-cache stage on the PackageScanTask worker. packageList, cacheSizes and
     * finishedCount belong to one scan run.
     */
    private class PackageScanner {
        public ArrayList<PackageEntry> packageList;
        PackageLoader loader;
        Context context;
        long dataSize = 0;
        private Map<String, Integer> cacheSizes;
        private int finishedCount = 0;

        private PackageScanner(Context context) {
            this.context = context;
            cacheSizes = new HashMap<>();
        }

        private void scanCaches() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ExternalCacheScanner scanner = new ExternalCacheScanner();
                scanner.scanAndroidDataCaches();
            } else {
                this.loader = new PackageLoader((Activity) context);
                this.packageList = loader.getInstalledPackages();
                // totalPackages is set here so the progress broadcasts from the callbacks have a
                // denominator.
                totalPackages = packageList.size();
                if (null == this.packageList) {
                    return;
                }
                for (int i = 0; i < this.packageList.size(); i++) {

                    // Any reflection failure is printed and the loop continues with the next
                    // package.
                    try {
                        {
                            // getPackageSizeInfo is hidden, so it is called through reflection
                            packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class).invoke(packageManager, this.packageList.get(i).packageName, new PackageStatsCallback());
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }


        }

        /**
         * A selection sort into descending order. Each time a larger size is found from position
         * outer onward, it is swapped into outer. Example: [3,7,5] becomes [7,3,5] and then
         * [7,5,3]. Sizes of 0 never exceed Float.MIN_VALUE and stay where they are.
         */
        private List<CleanableItem> sortBySize(List<CleanableItem> items) {
            for (int outer = 0; outer < items.size() - 1; outer++) {
                float minVal = Float.MIN_VALUE;
                int index = -1;
                for (int inner = outer; inner < items.size(); inner++) {
                    if (items.get(inner).getSize() > minVal) {
                        minVal = items.get(inner).getSize();
                        index = inner;
                        swapItems(outer, index);
                    }

                }
            }

            return items;
        }

        /**
         * Swaps entries in packageItems, not in the list handed to sortBySize. Callers therefore
         * assign that list to packageItems first.
         */
        private void swapItems(int index1, int index2) {
            CleanableItem dummyItem = packageItems.get(index1);
            packageItems.set(index1, packageItems.get(index2));
            packageItems.set(index2, dummyItem);
        }

        final CleanStorageActivity outerActivity() {
            return CleanStorageActivity.this;
        }


        /**
         * Holds the details read for one installed package. Any field left unset keeps its
         * empty-string or zero default.
         */
        private class PackageEntry {
            Drawable icon;
            String label = "";
            String packageName = "";
            String versionName = "";
            int versionCode = 0;
            String dataDir = "";
        }

        /**
         * Measures per-app external cache folders without following symbolic links.
         */
        private class ExternalCacheScanner {

            /**
             * A null input gives 0 and a plain file gives its length. A symbolic link, an
             * IOException while resolving paths, or an unlistable folder also gives 0; otherwise
             * the children are summed recursively.
             */
            private long measureSize(final File file) {
                if (file == null)
                    return 0;
                if (file.isFile()) {
                    return file.length();
                }

                boolean b = true;
                try {
                    b = isSymbolicLink(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }

                if (b)
                    return 0;

                File[] filesInFolder = file.listFiles();
                if (filesInFolder == null)
                    return 0;
                long size = 0;
                for (File f2 : filesInFolder) {
                    size += measureSize(f2);
                }

                return size;
            }

            /**
             * The parent is canonicalised first, so only the last path component is tested.
             * Example: if the storage root itself is a link, a cache folder beneath it is still
             * not reported as a link; only a link at the folder's own name makes the canonical and
             * absolute paths differ.
             */
            private boolean isSymbolicLink(File file) throws IOException {
                if (file.getParent() != null) {
                    File dirPath = file.getParentFile().getCanonicalFile();
                    file = new File(dirPath, file.getName());
                }
                File cfile = file.getCanonicalFile();
                return !cfile.equals(file.getAbsoluteFile());
            }

            @SuppressLint("NewApi")
            private void scanAndroidDataCaches() {
                List<CleanableItem> outList = new ArrayList<>();
                File externalStorage = Environment.getExternalStorageDirectory();
                File androidData = new File(externalStorage, "Android/data");

                if (androidData.exists() && androidData.isDirectory()) {
                    File[] folders = androidData.listFiles();
                    if (folders != null) {
                        for (File appFolder : folders) {
                            String packageDataName = appFolder.getName();
                            File cacheFolder = new File(appFolder, "cache");
                            if (cacheFolder.exists()) {
                                long size = measureSize(cacheFolder);
                                if (size > 0) {
                                    scannedBytes += size;
                                    outList.add(new CleanableItem(packageDataName, "clean it", size, cacheFolder.getPath(),cacheFolder.getPath(),1, true));
                                }
                            }
                        }
                    }
                }
                // packageItems is assigned before sortBySize because swapItems works on that
                // field. The ACTION_CACHE_SCANNED broadcast goes out only after sorting, so the
                // receiver gets the final order.
                outerActivity().packageItems = outList;
                sortBySize(outList);
                Intent intent = new Intent("ACTION_CACHE_SCANNED");
                sendBroadcast(intent);
            }

        }

        /**
         * Used only on the pre-M path to list the packages whose sizes are queried.
         */
        private class PackageLoader {
            public ArrayList<PackageEntry> packages = new ArrayList<>();
            Activity activity;
            private String[] names;

            private PackageLoader(Activity act) {
                this.activity = act;

            }

            /**
             * Returns the installed packages that have a version name.
             */
            private ArrayList<PackageEntry> getInstalledPackages() {

                ArrayList<PackageEntry> installed = loadPackages(false);
                int size = installed.size();
                for (int i = 0; i < size; i++) {
                    installed.get(i);
                }
                return installed;
            }

            /**
             * Loads the installed packages.
             *
             * @param showSystem also include packages without a version name
             */
            private ArrayList<PackageEntry> loadPackages(boolean showSystem) {

                List<android.content.pm.PackageInfo> list = packageManager.getInstalledPackages(0);
                try {
                    // names is sized to the full package list.
                    names = new String[list.size()];

                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                for (int i = 0; i < list.size(); i++) {
                    PackageInfo packInfo = list.get(i);
                    if (showSystem || packInfo.versionName != null) {
                        PackageEntry entry = new PackageEntry();
                        entry.label = packInfo.applicationInfo.loadLabel(packageManager).toString();
                        entry.packageName = packInfo.packageName;
                        entry.dataDir = packInfo.applicationInfo.dataDir;
                        entry.versionName = packInfo.versionName;
                        entry.versionCode = packInfo.versionCode;

                        // If loading the icon throws NullPointerException, a 1x1 bitmap is used
                        // instead so that each entry has an icon.
                        try {
                            entry.icon = packInfo.applicationInfo.loadIcon(packageManager);
                        } catch (NullPointerException e) {
                            Bitmap bMap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            entry.icon = new BitmapDrawable(getResources(), bMap);
                        }

                        packages.add(entry);
                        // The index is the position in the full list, so packages skipped for
                        // lacking a version name leave null gaps in names.
                        names[i] = entry.label;
                    }
                }
                return packages;
            }


        }

        /**
         * Receives one size result per package query. The calls can arrive on a binder thread, and
         * the callback completes the stage once the count of results matches the queried list.
         */
        private class PackageStatsCallback extends IPackageStatsObserver.Stub {

            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                Log.w("Package Name", "" + pStats.packageName);
                Log.i("Cache Size", "" + pStats.cacheSize);
                // This is overwritten on every callback, so it holds only the latest package's
                // data plus cache size.
                dataSize = pStats.dataSize + pStats.cacheSize;
                // Only packages with a nonzero cache are listed. The long cache size is cast to
                // int when stored.
                if (pStats.cacheSize > 0) {
                    cacheSizes.put(pStats.packageName, (int) pStats.cacheSize);
                    scannedBytes += pStats.cacheSize;
                    Intent i = new Intent("ACTION_CACHE_SCANNING_UPDATE");
                    sendBroadcast(i);
                    currentPath = pStats.packageName;
                    i = new Intent("ACTION_CACHE_SCANNING_PATH");
                    sendBroadcast(i);
                }
                scannedPackages += 1;
                finishedCount += 1;
                Intent intent = new Intent("ACTION_CACHE_PROGRESS_COUNT_UPDATE");
                sendBroadcast(intent);
                // The last expected result builds the item list from the map, so each package with
                // cache appears once. The list is sorted before the broadcast that triggers the UI
                // update.
                if (packageList.size() == finishedCount) {
                    Intent scannedIntent = new Intent("ACTION_CACHE_SCANNED");
                    List<CleanableItem> outList = new ArrayList<>();
                    for (Object key : cacheSizes.keySet()) {
                        outList.add(new CleanableItem(key.toString(), "clean it", (cacheSizes.get(key)), null,null,1, false));
                    }
                    outerActivity().packageItems = outList;
                    sortBySize(outList);
                    sendBroadcast(scannedIntent);
                }

            }

        }



    }

    /**
     * The first link in the chain. Its onPostExecute starts the storage scan, so on M and later
     * the cache stage is finished first, while on the pre-M path the storage scan can start before
     * the size callbacks are done.
     */
    private class PackageScanTask extends AsyncTask<String, Long, String> {
        @Override
        protected String doInBackground(String... strings) {

            PackageScanner scanner = new PackageScanner(context);
            scanner.scanCaches();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            storageTask = new StorageScanTask();
            storageTask.execute();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);


        }
    }

    /**
     * Third stage. It walks the thumbnail and Android/data folders, then turns the collected paths
     * into four summary items for category 2, and finally starts the services stage.
     */
    private class CacheScanTask extends AsyncTask<String, Long, String> {

        long totalBytes;

        @Override
        protected String doInBackground(String... strings) {
            String thumbnailsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/.thumbnails";
            String android_data_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/";


            // The denominator for progress is measured with a full walk first, so the two scans
            // can report against a known total.
            totalBytes = getDirectorySize(new File(thumbnailsPath))
                    + getDirectorySize(new File(android_data_path));


            scanThumbnails(thumbnailsPath, CacheScanTask.this);

            scanCacheFolders(android_data_path, CacheScanTask.this);
            // This increment happens on the worker thread, before the adapter in onPostExecute
            // reads the count.
            finishedStages++;

            long thumbnailsTotal = 0;
            for (String path : thumbnailPaths) {
                File file = new File(path);
                thumbnailsTotal += file.length();
                scannedBytes += file.length();
                Intent i = new Intent("ACTION_CACHE_SCANNING_UPDATE");
                sendBroadcast(i);
                currentPath = path;
                i = new Intent("ACTION_CACHE_SCANNING_PATH");
                sendBroadcast(i);
            }
            cleanables.add(new CleanableItem("Thumbnails", "clean it", thumbnailsTotal, null,null,3, false));

            // Game cache entries are measured recursively, while thumbnail entries above used only
            // their own lengths.
            long gameCacheTotal = 0;
            for (String path : gameCachePaths) {
                File file = new File(path);
                long size = getDirectorySize(file);
                gameCacheTotal += size;
                scannedBytes += size;
                Intent i = new Intent("ACTION_CACHE_SCANNING_UPDATE");
                sendBroadcast(i);
                currentPath = path;
                i = new Intent("ACTION_CACHE_SCANNING_PATH");
                sendBroadcast(i);
            }
            cleanables.add(new CleanableItem("3D Game Cache", "clean it", gameCacheTotal, null,null,3, false));

            long emptyFolderTotal = 0;
            for (String path : emptyFolders) {
                File file = new File(path);
                // File.length on a directory is filesystem-dependent, so this total reflects
                // directory entry sizes rather than file contents.
                emptyFolderTotal += file.length();
                scannedBytes += file.length();
                Intent i = new Intent("ACTION_CACHE_SCANNING_UPDATE");
                sendBroadcast(i);
                currentPath = path;
                i = new Intent("ACTION_CACHE_SCANNING_PATH");
                sendBroadcast(i);
            }
            cleanables.add(new CleanableItem("Empty Folders", "clean it", emptyFolderTotal, null,null,3, false));

            long logFilesTotal = 0;
            for (String path : logFiles) {
                File file = new File(path);
                logFilesTotal += file.length();
                scannedBytes += file.length();
                Intent i = new Intent("ACTION_CACHE_SCANNING_UPDATE");
                sendBroadcast(i);
                currentPath = path;
                i = new Intent("ACTION_CACHE_SCANNING_PATH");
                sendBroadcast(i);
            }
            cleanables.add(new CleanableItem("Log Files", "clean it", logFilesTotal, null,null,3, false));
            // Category 2's size is set here, but its children are attached in onPostExecute on the
            // main thread.
            if(categories!=null) {
                categories.get(2).size = thumbnailsTotal + gameCacheTotal + emptyFolderTotal + logFilesTotal;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            {
                // The thumbnail/data quarter is set to the full 25, replacing whatever partial
                // share it had reached.
                progress -= androidDataPercent;
                progress += 25;
                androidDataPercent = 25;
                progressBar.setProgress(progress);

                stageFinished[3] = true;
                if (stageFinished[0] && stageFinished[1] && stageFinished[2] && stageFinished[3]) {
                    showResults();
                }
            }
            if(categories!=null) {
                childItems.put(categories.get(2), cleanables);
                adapter = new CleanListAdapter(CleanStorageActivity.this, categories, childItems, listContainer, null, null, null, null, selectedText, finishedStages);
                cleanList.setAdapter(adapter);
            }
            // The services stage starts only after this stage's results are in the list.
            serviceTask = new RunningServicesTask();
            serviceTask.execute();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Example: 300 of 1200 bytes gives 25 percent, and 25 / 4 = 6. A totalBytes of 0 makes
            // the ratio infinite or NaN, and the guard drops the infinite case.
            int per = (int) (((float) values[0] / (float) totalBytes) * 100f);
            per = per / 4;
            if (per > 25) return;
            progress -= androidDataPercent;
            progress += per;
            androidDataPercent = per;
            progressBar.setProgress(progress);
        }
    }

    /**
     * Final stage. It measures memory used by running services, lists it per package under
     * category 3, and broadcasts ACTION_CACHE_SCANNING_FINISHED.
     */
    private class RunningServicesTask extends AsyncTask<Void, Integer, Void> {

        private ActivityManager am;
        private PackageManager pm;
        private int maxServices = 64;
        /**
         * Converts total memory from bytes to MB and subtracts available MB to get used MB, the
         * progress denominator. Example: 4096 MB total with 1024 MB available gives 3072.
         */
        private long usedMemory = MemoryUtils.getTotalMemoryBytes(CleanStorageActivity.this) / 1048576L - MemoryUtils.getAvailableMemoryMb(CleanStorageActivity.this);
        private long scannedMemory = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // At most 150 running services are returned.
            List<ActivityManager.RunningServiceInfo> myList = mgr.getRunningServices(150);
            List<Integer> memList = new ArrayList<>();
            for (int idx = 0; idx < myList.size(); ++idx) {
                ActivityManager.RunningServiceInfo runningServiceInfo = myList.get(idx);

                Debug.MemoryInfo[] memInfoList = mgr.getProcessMemoryInfo(new int[]{runningServiceInfo.pid});

                // Only one pid is queried, so the result array has one element.
                Debug.MemoryInfo memoryInfo = memInfoList[0];
                // Processes with equal PSS values are counted once in scannedMemory, so several
                // services sharing one process do not multiply the total. PSS is in kilobytes, and
                // the multiplication by 1024 gives bytes.
                if (!memList.contains(memoryInfo.getTotalPss())) {
                    memList.add(memoryInfo.getTotalPss());
                    scannedMemory += memoryInfo.getTotalPss() * 1024;
                    Log.i("scanned", "scanned size: " + SizeFormatter.formatSize(scannedMemory));
                }


                // Every service is recorded here, including protected ones; groupSizeByPackage
                // filters them out later.
                runningServiceEntries.add(new ServiceItem(runningServiceInfo.service, memoryInfo.getTotalPss() * 1024));

                // Only unprotected, non-excluded services add to the header total through
                // publishProgress and show their package as the current path.
                if (!Arrays.asList(BoosterTask.protectedPackages).contains(runningServiceInfo.service.getPackageName())
                        && !PackageUtils.isExcluded(runningServiceInfo.service.getPackageName(), CleanStorageActivity.this)) {
                    publishProgress(memoryInfo.getTotalPss() * 1024);
                    currentPath = runningServiceInfo.service.getPackageName();
                    Intent i = new Intent("ACTION_CACHE_SCANNING_PATH");
                    sendBroadcast(i);
                }
                Log.i("Package", "Process " + runningServiceInfo.process + " with component " + runningServiceInfo.service.getClassName() + "size " + memoryInfo.getTotalPss());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            finishedStages++;
            // Sizes are grouped per package and passed through MapUtils before the total and the
            // items are built. allsize is the sum of the values that come back.
            Map<String, Long> groupedList = MapUtils.normalizeMap(groupSizeByPackage(runningServiceEntries));
            long allsize=0;
            Set set = groupedList.entrySet();
            Iterator iterator = set.iterator();
            while(iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry)iterator.next();
                allsize+=((Long)mentry.getValue());
                serviceItems.add(new CleanableItem((String)mentry.getKey(),null,(Long)mentry.getValue(),null,null,4,false));
            }
            if(categories!=null) {
                categories.get(3).size = allsize;
                childItems.put(categories.get(3), serviceItems);
                cleanList = findViewById(R.id.cleanList_storageCleaner_ELV);
                // This last adapter also receives the thumbnail, empty-folder, game-cache and log
                // path lists that the earlier adapters passed as null.
                adapter = new CleanListAdapter(CleanStorageActivity.this, categories, childItems, listContainer, thumbnailPaths, emptyFolders, gameCachePaths, logFiles, selectedText, finishedStages);
                cleanList.setAdapter(adapter);
            }
            stageDone[1] = true;
            if (allStagesDone()) {
                progressLayout.setVisibility(View.GONE);
            }
            // The receiver uses this broadcast to fill the services quarter and set
            // stageFinished[1].
            Intent intent = new Intent("ACTION_CACHE_SCANNING_FINISHED");
            sendBroadcast(intent);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Runs on the main thread, adding each reported service's bytes to the header total.
            scannedBytes += values[0];
            Intent i = new Intent("ACTION_CACHE_SCANNING_UPDATE");
            sendBroadcast(i);

            // Example: 768 MB scanned against 3072 MB used gives 25 percent, and 25 / 4 = 6 for
            // the services quarter.
            int per = (int) (((float) (scannedMemory / 1048576L) / (float) usedMemory) * 100f);
            per = per / 4;
            if (per > 25) return;

            progress -= servicePercent;
            progress += per;
            servicePercent = per;
            progressBar.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            pm = getPackageManager();
            // The list is recreated before doInBackground runs, so only this run's services are
            // grouped.
            runningServiceEntries = new ArrayList<ServiceItem>();
        }


    }

    /**
     * Second stage. It walks all of external storage, collecting APK and log files and empty
     * folders, and then starts the cache-folder stage.
     */
    private class StorageScanTask extends AsyncTask<String, Long, String> {

        long totalBytes;

        @Override
        protected String doInBackground(String... strings) {

            // The tree is walked once for a byte total and again by the scan, which reports
            // progress against that total.
            totalBytes = getDirectorySize(new File(Environment.getExternalStorageDirectory().toString()));
            scanExternalStorage(Environment.getExternalStorageDirectory().toString(), StorageScanTask.this);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The storage quarter is set to the full 25 whatever partial share it had reached.
            progress -= storagePercent;
            progress += 25;
            storagePercent = 25;
            progressBar.setProgress(progress);

            stageFinished[2] = true;
            if (stageFinished[0] && stageFinished[1] && stageFinished[2] && stageFinished[3]) {
                showResults();
            }

            finishedStages++;
            if(categories!=null) {
                // The APK category size comes from apkBytes, the PackageUtils sizes summed during
                // the scan, rather than from the items' own sizes.
                categories.get(1).size = apkBytes;
                childItems.put(categories.get(1), apkFiles);
                cleanList = findViewById(R.id.cleanList_storageCleaner_ELV);
                adapter = new CleanListAdapter(CleanStorageActivity.this, categories, childItems, listContainer, null, null, null, null, selectedText, finishedStages);
                cleanList.setAdapter(adapter);
            }
            stageDone[2] = true;
            if (allStagesDone()) {
                progressLayout.setVisibility(View.GONE);
            }
            // Starting the next stage here keeps the stages strictly one after another.
            cacheTask = new CacheScanTask();
            cacheTask.execute();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            // Example: 2 GB reported against 8 GB in total gives 25 percent, and 25 / 4 = 6 for
            // the storage quarter.
            int per = (int) (((float) values[0] / (float) totalBytes) * 100f);
            per = per / 4;
            if (per > 25) return;

            progress -= storagePercent;
            progress += per;
            storagePercent = per;
            progressBar.setProgress(progress);

        }
    }


}
