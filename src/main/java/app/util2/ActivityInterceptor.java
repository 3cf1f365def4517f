/*
 * Holds platform-level checks read once at class load: whether the device runs Pie or later, and
 * Jelly Bean MR2 or later.
 */
package app.util2;

import android.os.Build;

/**
 * The platform levels that CollectionUtils branches on.
 */
final class ActivityInterceptor {

    static final boolean atLeastPie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    static final boolean atLeastJellyBeanMr2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    private ActivityInterceptor() {
    }
}
