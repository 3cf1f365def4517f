/*
 * Checks that CPProvider stores a row inserted through its binder interface and returns it with
 * both columns from a binder query. A direct call to query, with the test itself as caller,
 * returns null.
 */
package core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;

import com.syvano.core.provider.CPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionProviderTest {
    /**
     * Calls go through the provider's binder side, as a call from another process does, so the
     * provider sees who calls (Robolectric's ContentResolver calls the provider directly).
     */
    @Test
    public void theProviderAnswersAPartnersQueryFromItsDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The authority is the package name plus ".CPProvider", and buildContentUri targets the
        // same package.
        CPProvider provider = Robolectric.setupContentProvider(CPProvider.class, app.getPackageName() + ".CPProvider");
        IContentProvider binder = provider.getIContentProvider();
        Uri uri = CPProvider.buildContentUri(app.getPackageName());

        ContentValues values = new ContentValues();
        values.put("target_package", "com.martianmode.applock");
        values.put("utc_time", 1234L);
        // The app's AttributionSource names the caller, which the provider sees on this path.
        binder.insert(app.getAttributionSource(), uri, values, null);

        try (Cursor cursor = binder.query(app.getAttributionSource(), uri, null, null, null)) {
            // The cursor starts before its first row, so it is moved there before any value is
            // read.
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            assertEquals("com.martianmode.applock", cursor.getString(cursor.getColumnIndex("target_package")));
            assertEquals(1234L, cursor.getLong(cursor.getColumnIndex("utc_time")));
        }
        // A caller outside the partner list gets nothing.
        assertNull(provider.query(uri, null, null, null, null));
    }
}
