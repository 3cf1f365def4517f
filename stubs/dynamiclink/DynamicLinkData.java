// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (not served): the deep link a dynamic
// link resolved to and the extra parameters it carried.
package dynamiclink;

import android.net.Uri;
import android.os.Bundle;

public class DynamicLinkData {
    private final Uri link;
    private final Bundle extras;

    public DynamicLinkData(Uri link, Bundle extras) {
        this.link = link;
        this.extras = extras;
    }

    public Uri getLink() {
        return link;
    }

    public Bundle getExtras() {
        return extras;
    }
}
