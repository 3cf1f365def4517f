package purchases3;

import androidx.appcompat.app.AppCompatActivity;

import overlay.OverlayAware;

/** A screen that buys: the host the buy calls take. */
public class BuyTestActivity extends AppCompatActivity implements OverlayAware {
    @Override
    public boolean shouldInitializeBillingClient() {
        return true;
    }
}
