// Stand-in for Firebase Dynamic Links (FirebaseDynamicLinks, not served): resolves a link locally,
// from the intent alone, with no server. A long dynamic link carries its deep link in the "link"
// query parameter; the other query parameters become the extras. An intent without one resolves to
// null, as the real client answers when no dynamic link was opened.
package dynamiclink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLinkClient {
    private static final DynamicLinkClient INSTANCE = new DynamicLinkClient();

    public static DynamicLinkClient getInstance() {
        return INSTANCE;
    }

    /**
     * Short links, which Firebase resolves through its server, give null here.
     */
    public Task<DynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || !data.isHierarchical() || data.getQueryParameter("link") == null) {
            return Tasks.forResult(null);
        }

        Bundle extras = new Bundle();
        for (String name : data.getQueryParameterNames()) {
            if (!"link".equals(name)) {
                extras.putString(name, data.getQueryParameter(name));
            }
        }
        return Tasks.forResult(new DynamicLinkData(Uri.parse(data.getQueryParameter("link")), extras));
    }
}
