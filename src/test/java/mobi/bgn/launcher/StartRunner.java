/*
 * Picks the activity to start, builds it through setup and runs twenty 100 ms steps of the main
 * looper. It then prints the visible texts depth first and renders the decor view at 1080 by 1920
 * into a PNG. Native graphics mode makes the draw produce real pixels in the bitmap.
 */
package mobi.bgn.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program's start in its host: Robolectric creates the manifest's application, this starts the launcher activity
 * (or the one named by -Dactivity=...), lets it settle, prints the texts on screen and writes target/start.png.
 * Run it with: mvn -B -q test -Dtest=StartRunner [-Dactivity=fully.qualified.Activity]. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        // An empty value means no activity was named on the command line.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) name = launcherActivity();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // 20 steps of 100 ms give two seconds of clock time for posted and delayed work to settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The view is measured at a fixed phone size whatever the window's own size, so the image
        // always matches the 1080 by 1920 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is missing.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The manifest's home or launcher activity of this package. */
    private static String launcherActivity() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // HOME is tried first, so an app that declares both starts at its home activity; the first
        // match in each category wins.
        for (String category : new String[]{Intent.CATEGORY_HOME, Intent.CATEGORY_LAUNCHER}) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            if (!found.isEmpty()) return found.get(0).activityInfo.name;
        }
        // Neither category resolved within this package.
        throw new IllegalStateException("No launcher activity in the manifest; name one with -Dactivity=...");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out; subclasses such as buttons are printed too.
            if (text != null && text.length() > 0) System.out.println("text: " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
