package app.file;

import androidx.annotation.NonNull;

import fetch.Fetcher;

import java.io.File;

import loading.LoadOptions;
import loading.Loader;

/**
 * Hands every File straight to a FileFetcher, with no change of model type.
 */
public class FileModelLoader implements Loader<File, File> {
    @Override
    public boolean handles(@NonNull File file, @NonNull LoadOptions options) {
        // Accepts every file whatever the options, so this loader never declines a model.
        return true;
    }

    @Override
    public Fetcher<File> buildLoadData(@NonNull File file, int width, int height, @NonNull LoadOptions options) {
        return new FileFetcher(file);
    }
}
