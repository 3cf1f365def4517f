/*
 * Holds the parsed consent JSON: the detector definitions and the root of the node tree, each null
 * when absent.
 */
package app.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The consent configuration file: the named detectors and the root node of the tree.
 */
public class ConsentConfig {
    @Expose
    @Nullable
    private List<DetectorConfig> detectors;

    @Expose
    @Nullable
    private ConsentModel root;

    @Nullable
    public List<DetectorConfig> getDetectors() {
        return detectors;
    }

    @Nullable
    public ConsentModel getRoot() {
        return root;
    }
}
