/*
 * Maps one node of the consent JSON tree; nodes nest through children, and each names the
 * detectors that gate it.
 */
package app.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One node of the consent configuration: a header, a text, the detectors that must pass for it to
 * be shown, and its child nodes. Only the top node is marked with "isRoot".
 */
public class ConsentModel {
    @Expose
    @SerializedName("isRoot")
    private boolean root;

    @Expose
    @Nullable
    private ScanTask header;

    @Expose
    @Nullable
    private ScanTask text;

    @Expose
    @Nullable
    private List<String> detectors;

    @Expose
    @Nullable
    private List<ConsentModel> children;

    public boolean isRoot() {
        return root;
    }

    @Nullable
    public ScanTask getHeader() {
        return header;
    }

    @Nullable
    public ScanTask getText() {
        return text;
    }

    @Nullable
    public List<String> getDetectors() {
        return detectors;
    }

    @Nullable
    public List<ConsentModel> getChildren() {
        return children;
    }
}
