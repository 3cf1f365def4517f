package app.init;

import android.content.Context;

import registry.WorkerRegistry;

/**
 * Not synchronized: two threads calling setup together can both pass the initialized check.
 */
public class InitializerImpl {
    private boolean initialized;

    /**
     * Validates the context provided. Throws error if context is invalid.
     *
     * @param context The application context.
     */
    private void checkContext(Context context) {
        core.Preconditions.checkNotNull(context, "Application Context cannot be null");
    }

    void setup(Context context) {
        checkContext(context);

        // If the init process was already performed, do nothing of what is below.
        if (isInitialized()) return;

        // Mark the process start.
        setInitialized(true);

        // Registries start in this fixed order; any one depending on an earlier one relies on it.
        WorkerRegistry.getInstance().initialize(context);

        registry.ServiceRegistry.getInstance().initialize(context);

        core.ComponentInitializer.initialize(context);

        registry.ModuleRegistry.getInstance().initialize(context);

    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isInitialized() {
        return initialized;
    }

}
