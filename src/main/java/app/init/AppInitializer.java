package app.init;

import android.content.Context;

public final class AppInitializer {
    /**
     * One shared instance holds the initialized flag, so repeated initialize calls across the app
     * reach the same guard and run setup at most once.
     */
    private static InitializerImpl initializer = new InitializerImpl();

    /**
     * Initializes the application components with the application context of the given context.
     * You can use {@link #isReady()} to check if the initialization was performed.
     *
     * @param context A context of the application.
     */
    public static void initialize(Context context) {
        // Passing the application context avoids holding an Activity for the process lifetime; a
        // null context throws here before setup's own null check.
        initializer.setup(context.getApplicationContext());
    }

    /**
     * Checks if the application was initialized using {@link #initialize(Context)}.
     *
     * @return True if the application was initialized, false if not
     */
    public static boolean isReady() {
        return initializer.isInitialized();
    }
}
