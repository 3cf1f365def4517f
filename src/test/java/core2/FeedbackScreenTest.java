/*
 * Checks that FeedbackActivity, once created, started and resumed in this test host, is already
 * finishing, so it closes without staying on screen.
 */
package core2;

import static org.junit.Assert.assertTrue;

import com.syvano.easyfeedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenTest {
    @Test
    public void theFeedbackScreenOpensAndClosesAtOnce() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
