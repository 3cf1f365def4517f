/*
 * Decides whether a consent model is shown by evaluating named detectors against the running app.
 * The single shared instance holds two maps, and both only grow. One holds detector configs, which
 * the parser registers from its config. The other holds boolean producers keyed by name,
 * registered through addCustomModels. A model passes only when every detector it names passes, so
 * detectors must be registered before models are checked.
 */
package consent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import app.util.CsLog;
import app.util.Producer;

import app.model.ConsentModel;
import app.model.DetectorConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ModuleDetector {

    // Singleton Instance.
    private static final ModuleDetector INSTANCE = new ModuleDetector();

    // Maps for holding detector configs and custom detector models.
    private final Map<String, Producer<Boolean>> customModels = new HashMap<>();
    private final  Map<String, DetectorConfig> detectors = new HashMap<>();

    // Constructor made private to prevent instantiating.
    private ModuleDetector() { }

    /**
     * Exact, case-sensitive match, and a null array gives false; the caller has already ensured
     * that permission is non-empty.
     */
    private boolean containsString(String[] permissions, String permission) {
        if (permissions == null) {
            return false;
        }

        for (String permissionName : permissions) {
            if (permission.equals(permissionName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Root models skip detection entirely, so the tree root is always kept.
     */
    boolean isModuleEnabled(Context context, ConsentModel consentModel) {
        if (consentModel.isRoot()) {
            return true;
        }

        return checkDetectors(context, consentModel.getDetectors());
    }

    /**
     * Detectors are combined with AND: the first failing one returns false and later ones are not
     * evaluated, and a null or empty list passes. A name with no registered config, an unknown
     * type, or a type missing its required list throws IllegalArgumentException. A null type
     * throws NullPointerException from the string switch.
     */
    public boolean checkDetectors(Context context, List<String> detectorsToCheck) {
        if (detectorsToCheck == null || detectorsToCheck.size() == 0) {
            return true;
        }

        for (String detectorToCheck : detectorsToCheck) {
            DetectorConfig detector = detectors.get(detectorToCheck);
            if (detector == null) {
                throw new IllegalArgumentException("Detector not found in the map: " + detectorToCheck);
            }

            switch (detector.getType()) {
                case "value":
                    // A "value" detector passes or fails only on the flag in its config.
                    if (!detector.getValue()) {
                        return false;
                    }
                    break;

                case "permission": {
                    if (detector.getPermissions() == null || detector.getPermissions().size() == 0) {
                        throw new IllegalArgumentException("Permissions not found.");
                    }

                    // A failure to read the package info is only logged and falls through to
                    // break, so the detector then counts as passed.
                    try {
                        final String[] receivedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                PackageManager.GET_PERMISSIONS).requestedPermissions;
                        boolean found = false;
                        // Passes when any one listed permission is among those the app requests;
                        // with entries [A, B] and only B requested, the second iteration sets
                        // found. An empty entry met before a match fails the detector at once.
                        for (String permissionToCheck : detector.getPermissions()) {
                            if (TextUtils.isEmpty(permissionToCheck)) {
                                CsLog.logError("ModuleDetector", "Permission type found but permission string is missing.");
                                return false;
                            }

                            // A match passes this detector; the remaining detectors are still evaluated.
                            if (containsString(receivedPermissions, permissionToCheck)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            return false;
                        }
                    } catch (Exception e) {
                        CsLog.logErrorThrowable("ModuleDetector", "Failed to retrieve manifest permissions", e);
                    }
                    break;
                }
                case "class": {
                    if (detector.getClasses() == null || detector.getClasses().size() == 0) {
                        throw new IllegalArgumentException("Classes to check are not found.");
                    }

                    // Every listed class must load through Class.forName, which also initializes
                    // it; with [A, B] and B absent, the detector fails.
                    for (String classToCheck : detector.getClasses()) {
                        Class<?> possibleClass;
                        try {
                            possibleClass = Class.forName(classToCheck);
                        } catch (ClassNotFoundException e) {
                            possibleClass = null;
                        }

                        if (possibleClass == null) {
                            return false;
                        }
                    }
                    break;
                }
                case "custom": {
                    String key = detector.getKey();
                    // The producer is called on every check, so its answer may differ between
                    // calls.
                    Producer<Boolean> customModel = customModels.get(key);
                    // Without a registered producer the config's own value is used instead.
                    if (customModel == null) {
                        CsLog.logDebug("ModuleDetector", "Detection model with key " + key + " not found, returning default value.");
                        if (!detector.getValue()) {
                            return false;
                        }
                    } else if (!customModel.call()) {
                        return false;
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("Type is not specified.");
            }
        }

        return true;
    }

    public static ModuleDetector getInstance() {
        return INSTANCE;
    }

    /**
     * Entries are merged, so registering a key again replaces its producer.
     */
    public void addCustomModels(Map<String, Producer<Boolean>> customModels) {
        this.customModels.putAll(customModels);
    }

    /**
     * Merged into the existing map; ConsentParser.parse calls this before building the tree.
     */
    void addDetectors(Map<String, DetectorConfig> detectors) {
        this.detectors.putAll(detectors);
    }
}
