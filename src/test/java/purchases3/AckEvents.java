/*
 * Collects the acknowledgement callbacks of the purchase manager as short strings in the order
 * they arrive, so a test can compare the whole sequence with one list. Purchases and messages are
 * dropped; only the count and the error code are kept.
 */
package purchases3;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import billing.WindowFocusFragment;

/** Records what the purchase manager tells its acknowledgement listeners. */
class AckEvents implements WindowFocusFragment {
    /**
     * Copy-on-write, so the test thread can read the list while callbacks from another thread are
     * still adding to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onAcknowledgementStarted(int acknowledgementsCount) {
        events.add("started " + acknowledgementsCount);
    }

    @Override
    public void onAllAcknowledgementsFinished() {
        events.add("finished");
    }

    @Override
    public void onError(@Nullable Purchase failedPurchase, int errorCode, @Nullable String errorMessage, @Nullable Exception cause) {
        events.add("error " + errorCode);
    }

    @Override
    public void onPurchaseAcknowledged(@Nullable Purchase purchase) {
        events.add("acknowledged");
    }

    @Override
    public void onPurchaseNotAcknowledged(@Nullable Purchase purchase) {
        events.add("not acknowledged");
    }

    @Override
    public void onPurchaseNotVerified(@Nullable Purchase purchase, @Nullable String errorMessage) {
        events.add("not verified");
    }

    @Override
    public void onPurchaseVerified(@Nullable Purchase purchase) {
        events.add("verified");
    }
}
