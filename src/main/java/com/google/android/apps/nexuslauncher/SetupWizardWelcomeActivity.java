/*
 * Shows the first-run welcome wizard or skips it once the welcome has been accepted, then routes
 * the user onward. Both the accepted wizard and the skip path go through onActivityResult with
 * request code 50 and RESULT_OK. That call stores the welcome flags in the intro preferences file
 * and then either opens OptimizationAIActivity or starts NexusLauncherActivity in a fresh task. A
 * local "OptimizationAIActivity.FINISH" broadcast closes this activity; the receiver is registered
 * in onCreate and removed either when it fires or in onDestroy.
 */
package com.google.android.apps.nexuslauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.LauncherUtils;
import com.syvano.core.BaseActivity;
import com.valsalor.toast.ToastHelper;
import app.util2.CollectionUtils;

import mobi.bgn.launcher.R;

public class SetupWizardWelcomeActivity extends BaseActivity
{
    /**
     * Removes itself before finishing, so the later unregister in onDestroy finds nothing to
     * remove; the null check only guards that unregister, and finish runs either way.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(context != null)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

            finish();
        }
    };

    /**
     * Passes false, so retries neither show the loading toast nor report the failure again; only
     * the first failed attempt does.
     */
    private void retryLaunch()
    {
        launchLauncher(false);
    }

    /**
     * The VIP-seen flag is written before the launch attempt, so it stays set even when the start
     * throws and a retry is scheduled.
     */
    private void launchLauncher(boolean retryOnFailure)
    {
        getSharedPreferences("com.android.launcher3.introprefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("com.martianmode.discoverylauncher.PREF_VIP_SEEN", true)
                .apply();
        if(retryOnFailure)
        {
            ToastHelper.makeText(this, R.string.all_apps_loading_message, Toast.LENGTH_SHORT).show();
        }
        try
        {
            // Started from the application context with NEW_TASK and CLEAR_TASK, so the launcher
            // opens as the root of a cleared task; finishAndRemoveTask then drops this activity's
            // task from recents.
            getApplicationContext().startActivity(new Intent(this, NexusLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finishAndRemoveTask();
        }
        catch(ActivityNotFoundException | NullPointerException e)
        {
            // Only the first call, made with true from onActivityResult, reports the failure;
            // every attempt then queues another one on the main thread 150 ms later.
            if(retryOnFailure)
                LauncherUtils.onLaunchFailed(getApplicationContext());
            // Keep trying to open the launcher until it succeeds
            CollectionUtils.postDelayedMain(150, () -> retryLaunch());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and any result other than RESULT_OK leave preferences untouched and
        // start nothing.
        if(requestCode == 50)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // PREF_WELCOME_CLICKED is the flag onCreate reads to skip the wizard on later
                // launches.
                getSharedPreferences("com.android.launcher3.introprefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("com.martianmode.discoverylauncher.PREF_WELCOME_CLICKED", true)
                        .putBoolean("com.martianmode.discoverylauncher.PREF_WELCOME_CLICKED_V2", true)
                        .apply();

                // The flag defaults to false, so a first run goes to OptimizationAIActivity and
                // this activity stays open until the finish broadcast arrives.
                if(getSharedPreferences("com.android.launcher3.introprefs", Context.MODE_PRIVATE).getBoolean("com.martianmode.discoverylauncher.PREF_NOTIFICATIONS_COMPLETE", false) == false)
                {
                    startActivity(new Intent(this, OptimizationAIActivity.class));
                }
                else
                {
                    launchLauncher(true);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Sends the whole task to the background instead of finishing, so the wizard cannot be
        // left with the back key.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before the UI and the skip path, so a finish broadcast is not missed on either.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("OptimizationAIActivity.FINISH"));
        if(getSharedPreferences("com.android.launcher3.introprefs", Context.MODE_PRIVATE).getBoolean("com.martianmode.discoverylauncher.PREF_WELCOME_CLICKED", false))
        {
            // Returns before setContentView, so this path has no layout.
            onActivityResult(50, Activity.RESULT_OK, null);
            return;
        }
        // Runs only on the first-run path, turning predictions off before the wizard is shown.
        LauncherUtils.getPrefs(this).edit().putBoolean("pref_show_predictions", false).apply();
        setContentView(R.layout.activity_setup_wizard);
        // The welcome UI lives in SetupWizardFragment, placed in the layout's content container
        // with a slide animation.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.setupwizard_fragment_content, new SetupWizardFragment());
        transaction.commit();
    }

    @Override
    protected void onDestroy()
    {
        // The receiver may already be unregistered by itself, so any failure here is ignored.
        try
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        }
        catch(Exception ignored)
        {}
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A new Throwable makes the log entry carry the call stack that led to this stop.
        Log.e("SetupWizardWelcome", "Printing stack trace.", new Throwable());
    }

}
