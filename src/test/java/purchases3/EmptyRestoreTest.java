package purchases3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.syvano.purchases.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmptyRestoreTest {
    @Test
    public void aRestoreFindsNothingAndSaysSo() throws Exception {
        Application app = Purchases.start();
        AckEvents ack = new AckEvents();
        PurchaseManager.addAcknowledgementListener(ack);

        PurchaseManager.requestQueryPurchases(app, true, null);
        Purchases.waitFor(() -> ack.events.contains("finished"));

        // Nothing to verify: the listeners hear at once that all acknowledgements are done.
        assertEquals(Collections.singletonList("finished"), ack.events);
        assertFalse(PurchaseManager.isPremiumUser());
    }
}
