/*
 * Turns a JSON raw resource into a consent tree. The config is read with Gson, keeping only fields
 * marked for exposure. Its detector entries are registered with ModuleDetector before the tree is
 * built, because building filters each model through those detectors. Each header and text runs
 * through a fixed chain of text parsers. The result is a single RootConsentModule holding the
 * enabled subtrees.
 */
package consent;

import android.content.Context;

import androidx.annotation.RawRes;
import androidx.annotation.RestrictTo;

import app.consent.ContentLoader;
import app.util.CsLog;

import com.syvano.consentmodule.parsers.LinkParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.model.ConsentConfig;
import app.model.ConsentItemModel;
import app.model.ConsentModel;
import app.model.DetectorConfig;
import app.model.ScanTask;

import app.parser.HtmlParser;
import app.parser.ParserRegistry;
import app.parser.PlainTextParser;
import app.parser.ResourceParser;
import app.parser.TextParser;

import app.cache.ConfigCache;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ConsentParser {

    private final Gson gson;
    /**
     * Applied in insertion order, with each parser receiving the previous one's output, so the
     * order set in the constructor decides how text is transformed.
     */
    private final List<TextParser> parsers = new ArrayList<>();

    private String errorMessage;
    private Exception lastException;

    public ConsentParser(ContentLoader contentLoader) {
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        parsers.add(new PlainTextParser());
        parsers.add(new LinkParser(contentLoader.getListener()));
        parsers.add(new HtmlParser());
        parsers.add(new ResourceParser());
        // Custom parser received from the Content Loader.
        parsers.add(ParserRegistry.forAppName(contentLoader.getAppName()));
    }

    /**
     * When ConfigCache already returns a config, it is used without reading the given resource;
     * otherwise the resource is parsed and handed to the cache.
     */
    private ConsentConfig loadConfig(Context context, @RawRes int resource) {
        ConsentConfig cached = ConfigCache.getCached();
        if (cached != null) {
            return cached;
        }

        ConsentConfig config = gson.fromJson(new InputStreamReader(context.getResources().openRawResource(resource)), ConsentConfig.class);
        ConfigCache.put(config);
        return config;
    }

    /**
     * The first parser gets null as its input text, and the value returned by the last parser is
     * the result; a null scanTask is still passed down the chain.
     */
    private CharSequence extractText(final Context context,
                                     final ScanTask scanTask,
                                     final boolean shouldExecuteAsync) {
        // Apply all the parsers to our text.
        CharSequence result = null;
        for (TextParser parser : parsers) {
            result = parser.parseText(context, scanTask, result, shouldExecuteAsync);
        }
        return result;
    }

    /**
     * Returns null for a null model list, which addChildren treats as nothing to add. A model that
     * fails its detectors is skipped together with its whole subtree.
     */
    private List<ConsentModule> buildChildren(Context context, ConsentModule parent, List<ConsentModel> childrenModels, int depth) {
        if (childrenModels == null) {
            return null;
        }

        List<ConsentModule> children = new ArrayList<>();

        for (ConsentModel model : childrenModels) {
            if (!ModuleDetector.getInstance().isModuleEnabled(context, model)) {
                // Should be ignored.
                continue;
            }

            // The node is created without children so it can be handed to the recursive call as
            // their parent; its own children then get depth + 1.
            ConsentModuleImpl childModule = new ConsentModuleImpl(buildContent(context, model.getHeader()),
                    buildContent(context, model.getText()), null, parent, depth);

            childModule.addChildren(buildChildren(context, childModule, model.getChildren(), depth + 1));
            children.add(childModule);
        }

        return children;
    }

    /**
     * Each sub-task is parsed synchronously into one list entry, and the list stays null when
     * there are none. The task itself goes through the chain twice, with shouldExecuteAsync false
     * and then true. Flags and level default to 0 for a null task.
     */
    private ConsentItemModel buildContent(Context context, ScanTask scanTask) {
        List<CharSequence> subItems = null;

        if (scanTask != null && scanTask.getItems() != null && scanTask.getItems().size() > 0) {
            subItems = new ArrayList<>();
            for (ScanTask subItem : scanTask.getItems()) {
                subItems.add(extractText(context, subItem, false));
            }
        }

        return new ConsentItemModel(
                extractText(context, scanTask, false),
                extractText(context, scanTask, true),
                subItems,
                scanTask != null ? scanTask.getFlags() : 0,
                scanTask != null ? scanTask.getLevel() : 0
        );
    }

    public List<ConsentModule> parse(Context context, @RawRes int resource) {
        try {

            ConsentConfig config = loadConfig(context, resource);
            if (config.getDetectors() != null && config.getDetectors().size() > 0) {
                // Keyed by detector name, so a later entry with the same name replaces an earlier
                // one; the singleton keeps these across calls.
                Map<String, DetectorConfig> detectors = new HashMap<>();
                for (DetectorConfig detector : config.getDetectors()) {
                    detectors.put(detector.getName(), detector);
                }
                ModuleDetector.getInstance().addDetectors(detectors);
            }

            ConsentModel rootModel = config.getRoot();

            if (!rootModel.isRoot()) {
                throw new IllegalArgumentException("Root model is not marked as root with \"isRoot\" parameter.");
            }

            RootConsentModule root = new RootConsentModule(buildContent(context, rootModel.getHeader()),
                    buildContent(context, rootModel.getText()), null);

            // First-level children start at depth 1, one below the root's fixed depth of 0.
            root.addChildren(buildChildren(context, root, rootModel.getChildren(), 1));

            return Collections.<ConsentModule>singletonList(root);
        } catch (Exception e) {
            // Any failure, including a missing root flag or an unknown detector thrown while
            // building, is logged with the resource's entry name and yields null instead of a
            // list.
            errorMessage = "Error while parsing resource: " + context.getResources().getResourceEntryName(resource);
            lastException = e;
            CsLog.logErrorThrowable("ConsentModuleImpl", errorMessage, e);
            return null;
        }
    }
}
