/*
 * Views of a native ad layout for renderers to fill. Title, media, advertiser and root views are
 * always present, while ad, icon, call-to-action and container views may be null.
 */
package ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AdViewBinder {
    @Nullable
    View getAdView();

    @Nullable
    TextView getIconView();

    @NonNull
    TextView getTitleView();

    @NonNull
    View getMediaView();

    @Nullable
    TextView getCtaView();

    @NonNull
    TextView getAdvertiserView();

    @NonNull
    ViewGroup getRootView();

    @Nullable ViewGroup getContainerView();
}
