/*
 * Resolves the AppCompatActivity behind an ActivityHolder from its runtime type: a fragment's
 * host, the activity itself, an ActivityProvider's activity, or the activity that CollectionUtils
 * finds from a view's or a context's context. hasActivity makes the same type checks in the same
 * order and only reports whether such an activity exists. getAppCompatActivity first asks the
 * holder's isAttached, which by default runs hasActivity, so the two must stay in step.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.prefs.ActivityProvider;
import app.util2.CollectionUtils;

public final class ActivityUtils {


    public static AppCompatActivity getAppCompatActivity(ActivityHolder ah) {
        // A fragment whose host is not an AppCompatActivity, or a plain Activity, returns null
        // here instead of failing a cast below.
        if(!ah.isAttached()) {
            return null;
}
        if(ah instanceof Fragment) {
            return (AppCompatActivity)((Fragment)ah).getActivity();
        } else if(ah instanceof Activity)
            return (AppCompatActivity)ah;
        else if(ah instanceof ActivityProvider)
            return ((ActivityProvider)ah).getActivity();
        else if(ah instanceof View)
            return CollectionUtils.findContextOfTypeInApp(((View)ah).getContext(), AppCompatActivity.class);
        else if(ah instanceof Context)
            return CollectionUtils.findContextOfTypeInApp((Context)ah, AppCompatActivity.class);
        else
            return null;
    }
    public static boolean hasActivity(ActivityHolder ah) {
        if(ah instanceof Fragment) {
            return ((Fragment)ah).getActivity() instanceof AppCompatActivity;
        } else if(ah instanceof Activity)
            return ah instanceof AppCompatActivity;
        else if(ah instanceof ActivityProvider)
            return ((ActivityProvider)ah).getActivity() != null;
        else if(ah instanceof View)
            return CollectionUtils.findContextOfTypeInApp(((View)ah).getContext(), AppCompatActivity.class) != null;
        else if(ah instanceof Context)
            return CollectionUtils.findContextOfTypeInApp((Context)ah, AppCompatActivity.class) != null;
        else
            return false;    }
}
