/*
 * Provides a base dialog fragment whose subclasses supply only a layout id. The view is inflated
 * from that id, the dialog has no title, and on each start its window is stretched to match the
 * parent and given a tinted background. The fragment is added through showSafely, which commits it
 * under its class-name tag with custom animations; the inherited show methods only log. Each
 * lifecycle override updates the resumed, started or view flags and then forwards the event to the
 * registered LifecycleListener list, which onDetach empties. Cancel and back press lead to
 * dismissSafely, and dismiss removes every fragment sharing the tag from both the owning manager
 * and the activity's manager.
 */
package com.syvano.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.util2.BuildFlags;
import app.util2.Logger;

import static app.util2.CollectionUtils.anyReverse;
import static app.util2.CollectionUtils.forEachReverse;
import static app.util2.CollectionUtils.forEachSafe;
import static app.util2.CollectionUtils.runIfNonNull;
import static app.util2.CollectionUtils.toException;

/**
 * Dialog fragment that forwards its lifecycle events to the registered {@link LifecycleListener listeners}.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogHost<BaseDialogFragment> {
    /**
     * Tag used to add and look up this fragment. It is the fully qualified class name, so all
     * instances of one subclass share it. That lets showSafely refuse a second copy and lets
     * dismiss remove every copy.
     */
    private final String tag = getClass().getName();
    /**
     * Boxed so it stays null until the first onViewCreated; isViewDestroyed counts null as not
     * destroyed.
     */
    private Boolean viewDestroyed;
    /**
     * Read only by dismiss, which calls it and then clears it, so a listener set once fires at
     * most once.
     */
    private DialogInterface.OnDismissListener dismissListener = null;
    private boolean created = false;
    private boolean started = false, resumed = false;
    /**
     * Every forwarded lifecycle event goes to these listeners. addLifecycleCallbacks keeps at most
     * one entry per listener, and onDetach empties the list.
     */
    private final List<LifecycleListener<BaseDialogFragment>> lifecycleCallbacks = new ArrayList<>();
    /**
     * Consulted before each startActivity variant; when the check returns true, the launch is
     * skipped.
     */
    private final List<IntentBlocker> activityInterceptors = new ArrayList<>();

    /**
     * Called from the view tree focus listener. The flag is set only by this class's
     * onWindowFocusChanged, so a subclass override that does not call super makes this throw on
     * the first focus change.
     */
    private void dispatchWindowFocusCalled(boolean hasFocus) {
        // Reset the flag before dispatching.
        windowFocusCalled = false;
        // Call the focus change method.
        onWindowFocusChanged(hasFocus);

        // Check if focus has been called. If not, throw an exception.
        if (!windowFocusCalled)
            throw new IllegalStateException("You must call onWindowFocusChanged on BaseFragment.");
    }

    @Override
    public boolean hasWindowFocus() {
        // Each step is null-checked because the dialog is absent before onCreateDialog and its
        // window can also be null; both cases report no focus.
        return getDialog() != null && getDialog().getWindow() != null && getDialog().getWindow().getDecorView().hasWindowFocus();
    }

    /**
     * Method used to show a dialog safely, meaning it is not going to crash on state loss.
     *
     * @param fragmentManager The fragment manager to show the dialog with.
     * @return True if the dialog has been attempted to be shown, false otherwise.
     */
    public final boolean showSafely(@NonNull FragmentManager fragmentManager) {
        // The manager is never null here.
        final boolean isManagerNull = false;
        // Refuses when the manager is destroyed or has already saved state, since commit would
        // then throw IllegalStateException. It also refuses when a fragment already sits under
        // this tag, so one subclass is shown at most once per manager.
        if (fragmentManager.isDestroyed() || fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(tag) != null) {
            // State is invalid, dump additional state info
            Logger.warn("BaseDialogFragment", "State is not valid. Dumping state for" + tag + ":" +
                    "\n\tisManagerNull: " + isManagerNull +
                    "\n\tisStateSaved: " + fragmentManager.isStateSaved() +
                    "\n\tisDestroyed: " + fragmentManager.isDestroyed() +
                    "\n\tdoesFragmentExist (" + getClass().getSimpleName() + "): " + (fragmentManager.findFragmentByTag(getClass().getSimpleName()) != null));
            return false;
        }

        // Uses commit, not commitAllowingStateLoss. Any exception from building or committing the
        // transaction is logged and reported as false instead of propagating.
        try {
            // Add the fragment to the activity.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
                    .add(this, tag).commit();
            return true;
        } catch (Exception e) {
            // If an exception occurred, catch it.
            Logger.logException("BaseDialogFragment", "Exception occured while applying transaction. Fragment: " + tag, toException(e));
            return false;
        }
    }

    @Override
    public void addLifecycleCallbacks(LifecycleListener<BaseDialogFragment> callbacks) {
        // Removing before adding moves an already registered listener to the end of the list
        // instead of storing it twice, so it receives each event once.
        lifecycleCallbacks.remove(callbacks);
        lifecycleCallbacks.add(callbacks);
    }

    @Override
    public void dismiss() {
        // An unattached fragment has no manager to remove it from, so nothing happens and the
        // listeners are not told.
        if (!isAdded())
            return;

        // Get the fragment manager.
        final FragmentManager manager = findOwningManager();

        // If null, or activity is destroyed, cancel operation.
        if (manager == null || manager.isDestroyed() || manager.isStateSaved()) {
            // A missing, destroyed or state-saved owning manager also ends the call silently,
            // before any transaction runs or any listener is notified. findOwningManager returns
            // null when neither manager holds this instance under its tag.
            return;
        }

        // Query all other fragments with the tag
        List<Fragment> sharedTagFragments = new ArrayList<>();
        // Matches on the tag field rather than on the manager's tag lookup, so every instance of
        // the same subclass held by this manager is collected, this one included.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof BaseDialogFragment && ((BaseDialogFragment) fragment).tag.equals(tag))
                sharedTagFragments.add(fragment);
        }

        // Remove as many as we can.
        final FragmentTransaction transaction = manager.beginTransaction()
                .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit);
        for (Fragment fragment : sharedTagFragments) {
            transaction.remove(fragment);
        }
        // Allowing state loss keeps the removal from being rejected if state was saved after the
        // check above.
        transaction.commitAllowingStateLoss();
        // The entry count is read once here, and one pop request with this tag is issued per
        // counted entry.
        int backstackCount = manager.getBackStackEntryCount();
        // Pops only entries named with this dialog's tag; the host's own navigation stays.
        for (int i = 0;i < backstackCount;++i) {
            manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Get the fragment manager for the activity.
        FragmentManager supportManager = getActivity().getSupportFragmentManager();

        // Retrieve fragments
        sharedTagFragments.clear();
        // The same sweep repeats on the activity's manager, which differs from the owning manager
        // when the dialog was added as a child fragment. When the two are the same manager, the
        // sweep simply runs on it a second time.
        for (Fragment fragment : supportManager.getFragments()) {
            if (fragment instanceof BaseDialogFragment && ((BaseDialogFragment) fragment).tag.equals(tag))
                sharedTagFragments.add(fragment);
        }

        // Remove as many as we can.
        final FragmentTransaction supportTransaction = supportManager.beginTransaction()
                .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit);
        for (Fragment fragment : sharedTagFragments) {
            supportTransaction.remove(fragment);
        }
        supportTransaction.commitAllowingStateLoss();
        backstackCount = supportManager.getBackStackEntryCount();
        for (int i = 0;i < backstackCount;++i) {
            supportManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // The dismiss listener is invoked with a null dialog argument and then dropped.
        if (dismissListener != null)
            dismissListener.onDismiss(null);
        dismissListener = null;

        // notifyDismiss forwards to the listener's dismiss callback.
        forEachReverse(lifecycleCallbacks, this::notifyDismiss);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        forEachReverse(lifecycleCallbacks, this::dispatchActivityCreated);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result and permission events are forwarded with forEachSafe, while the other lifecycle
        // events use forEachReverse.
        forEachSafe(lifecycleCallbacks, l -> this.dispatchActivityResult(requestCode, resultCode, data, l));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // setStyle has to run before super.onCreate, before the dialog is built. Passing getTheme
        // keeps any theme a subclass returns and only removes the title.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme()); // Otherwise an ugly title bar will appear on your dialog.
        super.onCreate(savedInstanceState);
        created = true;
        forEachReverse(lifecycleCallbacks, l -> this.dispatchCreate(savedInstanceState, l));
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Check for layout ID and return inflated layout.
        if (getLayoutId(inflater.getContext()) > 0) {
            // Reached only for a positive id. getLayoutId is evaluated a second time here, so it
            // must return the same value for the same context.
            return inflater.inflate(getLayoutId(inflater.getContext()), container, false);
        } else {
            // If layout id is wrong, return null to disable UI.
            Logger.error("BaseDialogFragment", "Layout ID is not valid, returning null view. Fragment: " + tag);
            // With a null view the dialog has no content and onViewCreated is not called. As a
            // result no focus listener is registered and viewDestroyed stays null.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        created = false;
        forEachReverse(lifecycleCallbacks, this::dispatchDestroy);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set before the listeners run, so isAlive is already false inside their callbacks and a
        // LifecycleHandler owned by this host starts dropping messages.
        viewDestroyed = true;
        forEachReverse(lifecycleCallbacks, this::dispatchDestroyView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        forEachReverse(lifecycleCallbacks, this::dispatchDetach);
        // Listeners and interceptors are dropped after the detach event, so a listener has to
        // register again after the next attach.
        lifecycleCallbacks.clear();
        activityInterceptors.clear();
    }

    /**
     * Returns if the view of the fragment has been destroyed.
     *
     * @return True if destroyed, false otherwise.
     */
    public final boolean isViewDestroyed() {
        // Null, before any view was created, counts as not destroyed.
        return Boolean.TRUE.equals(viewDestroyed);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before the listeners run, so isHostResumed already reports false inside their
        // onPause.
        resumed = false;
        forEachReverse(lifecycleCallbacks, this::dispatchPause);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        forEachSafe(lifecycleCallbacks, l -> dispatchRequestPermissionsResult(requestCode, permissions, grantResults, l));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume and before the listeners run, so isHostResumed reports true
        // inside their onResume.
        resumed = true;
        forEachReverse(lifecycleCallbacks, this::dispatchResume);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Listeners write into outState before super saves the fragment's own state.
        forEachReverse(lifecycleCallbacks, l -> dispatchSaveInstanceState(outState, l));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // Applied after super.onStart, which shows the dialog, so the window settings are applied
        // again each time the dialog starts.
        runIfNonNull(getDialog(), BaseDialogFragment::applyDialogWindow);
        forEachReverse(lifecycleCallbacks, this::dispatchStart);
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        forEachReverse(lifecycleCallbacks, this::dispatchStop);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset each time a new view is created, so isAlive becomes true again after the view is
        // recreated.
        viewDestroyed = false;

        // Focus tracking is wired only when this build flag allows it. Without it,
        // dispatchWindowFocusCalled never runs and listeners get no focus events from this view.
        if (BuildFlags.supportsWindowFocusListener) {
            // Kept in a local so the same instance can be unregistered when the view detaches.
            final ViewTreeObserver.OnWindowFocusChangeListener focusListener = this::dispatchWindowFocusCalled;
            // Add window focus listener.
            view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // do nothing
                }

                // The observer's isAlive is checked first because calling methods on a
                // ViewTreeObserver that is no longer alive throws IllegalStateException.
                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Release the listener on detach.
                    if (view.getViewTreeObserver().isAlive()) {
                        view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                    }
                }
            });
        }

        forEachReverse(lifecycleCallbacks, l -> dispatchViewCreated(savedInstanceState, l));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Listeners are told only when there is saved state; a null bundle is not forwarded.
        if (savedInstanceState != null)
            forEachReverse(lifecycleCallbacks, l -> dispatchViewStateRestored(savedInstanceState, l));
    }

    /**
     * Set by onWindowFocusChanged and checked by dispatchWindowFocusCalled, which uses it to
     * verify that a subclass override called super.
     */
    private boolean windowFocusCalled = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Overrides reach this line through super, and dispatchWindowFocusCalled relies on it to
        // detect that call.
        windowFocusCalled = true;
        forEachReverse(lifecycleCallbacks, l -> dispatchWindowFocusChanged(hasFocus, l));
    }

    /**
     * Ignored; only logs a message and returns -1.
     *
     * @param transaction Transaction object, not supported here.
     * @param tag         Tag object
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        Logger.warn("BaseDialogFragment", "Ignoring show call, use show() instead.");
        return -1;
    }

    /**
     * Ignored; only logs a message.
     *
     * @param manager Manager object
     * @param tag     Tag object
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        Logger.warn("BaseDialogFragment", "Ignoring show call, use show() instead.");
    }

    @Override
    public void startActivity(Intent intent) {
        // The intent goes to the interceptor check first. On true, the activity is not started and
        // the caller gets no error.
        if (interceptStartActivity(intent))
            return;

        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code goes to the interceptors as well, so a blocker can decide per code.
        if (interceptStartActivityForResult(intent, requestCode)) {
            return;
        }

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Triggers dismissing the fragment knowing it was inserted at first using {@link #showSafely(FragmentManager)}.
     *
     * @return True if operation succeeded, false otherwise.
     */
    @CallSuper
    public boolean dismissSafely() {
        // If not attached, return false.
        if (!isAdded())
            return false;

        // Retrieve fragment manager.
        final FragmentManager manager = findOwningManager();

        // If it is invalid, don't proceed.
        if (manager == null || manager.isDestroyed() || manager.findFragmentByTag(tag) != this)
            return false;

        // Attempt to dismiss the fragment.
        try {
            // Any exception thrown by dismiss is logged and turned into false, including one
            // raised by a listener it notifies.
            dismiss();
        } catch (Exception e) {
            // If an exception occurred, catch it.
            Logger.logException("BaseDialogFragment", "Dumping exception for fragment: " + tag, toException(e));
            return false;
        }

        // True means dismiss ran without throwing, even if it returned early because the manager
        // had already saved state.
        return true;
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (interceptStartActivity(intent)) {
            return;
        }

        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (interceptStartActivityForResult(intent, requestCode)) {
            return;
        }

        super.startActivityForResult(intent, requestCode, options);
    }

    private boolean interceptStartActivity(Intent intent) {
        // True when anyReverse finds an interceptor whose blocksIntent returns true for this
        // intent.
        return anyReverse(activityInterceptors, c -> tryInterceptStartActivity(intent, c));
    }

    private boolean interceptStartActivityForResult(Intent intent, int requestCode) {
        return anyReverse(activityInterceptors, c -> tryInterceptStartActivityForResult(intent, requestCode, c));
    }

    private FragmentManager findOwningManager() {
        // Check if the fragment is attached.
        if (!isAdded())
            return null;

        // Check the parent fragment manager.
        FragmentManager manager = getParentFragmentManager();
        // The parent manager is tried first because a fragment added as a child lives there. The
        // identity check skips a different instance registered under the same tag.
        if (manager.findFragmentByTag(tag) == this) return manager;

        // No? Then check the activity's manager.
        manager = getActivity().getSupportFragmentManager();
        // Falls back to the activity's manager. A fragment found in neither gets null, which both
        // dismiss paths treat as nothing to remove.
        if (manager.findFragmentByTag(tag) == this) return manager;

        return null;
    }

    private void notifyDismiss(LifecycleListener<BaseDialogFragment> lifecycleListener) {
        // Dismissal is reported to listeners through onDismiss.
        lifecycleListener.onDismiss(this);
    }

    private static boolean tryInterceptStartActivityForResult(Intent intent, int requestCode, IntentBlocker callback) {
        return callback.blocksIntentWithCode(intent, requestCode);
    }

    private static boolean tryInterceptStartActivity(Intent intent, IntentBlocker callback) {
        return callback.blocksIntent(intent);
    }

    private void dispatchActivityCreated(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onActivityCreated(this);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onActivityResult(this, requestCode, resultCode, data);
    }

    private void dispatchCreate(Bundle savedInstanceState, LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onCreate(this, savedInstanceState);
    }

    private void dispatchDestroy(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onDestroy(this);
    }

    private void dispatchDestroyView(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onDestroyView(this);
    }

    private void dispatchDetach(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onDetach(this);
    }

    private void dispatchPause(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onPause(this);
    }

    private void dispatchRequestPermissionsResult(int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults,
                                                  LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void dispatchResume(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onResume(this);
    }

    private void dispatchSaveInstanceState(Bundle outState, LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onSaveInstanceState(this, outState);
    }

    private void dispatchStart(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onStart(this);
    }

    private static void applyDialogWindow(Dialog dialog) {
        runIfNonNull(dialog.getWindow(), BaseDialogFragment::applyWindowLayout);
    }

    private static void applyWindowLayout(Window window) {
        // MATCH_PARENT in both directions makes the dialog window fill the available area. The
        // ARGB colour below then becomes the background around the content view.
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
    }

    private void dispatchStop(LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onStop(this);
    }

    private void dispatchViewCreated(Bundle savedInstanceState, LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onViewCreated(this, savedInstanceState);
    }

    private void dispatchViewStateRestored(Bundle savedInstanceState, LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onViewStateRestored(this, savedInstanceState);
    }

    private void dispatchWindowFocusChanged(boolean hasFocus, LifecycleListener<BaseDialogFragment> callbacks) {
        callbacks.onWindowFocusChanged(this, hasFocus);
    }

    /**
     * Defines a dismissing listener.
     *
     * @param listener   The listener to be called when dismissal happens.
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        // Replaces any earlier listener; only dismiss reads it.
        dismissListener = listener;
    }

    @NonNull
    @Override
    public Context asContext() {
        // requireContext throws IllegalStateException when the fragment is not attached.
        return requireContext();
    }

    @Override
    public final boolean isHostResumed() {
        // Reflects the flag set in onResume and cleared in onPause.
        return resumed;
    }

    @Override
    public boolean isAlive() {
        // LifecycleHandler calls this before every send and delivery. It is false once the view is
        // destroyed or the fragment is no longer added.
        return isAdded() && !isViewDestroyed();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Every cancel, including the back press handled below, ends in dismissSafely, and its
        // result is ignored here.
        dismissSafely();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Manually creating a custom Dialog and overriding the onBackPressed method to perform dismissSafely().
        final Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                BaseDialogFragment fragment = BaseDialogFragment.this;
                // When the dialog is not cancelable or back press is blocked, the press is
                // swallowed, because Dialog's default back handling is never invoked.
                if (!fragment.isCancelable() || fragment.isBackPressBlocked()) {
                    return;
                }

                // Cancels through the fragment rather than Dialog.cancel, so dismissal always goes
                // through dismissSafely.
                fragment.onCancel(this);
            }
        };

        return dialog;
    }

    /**
     * A zero or negative value makes onCreateView return null, leaving the dialog with no content.
     */
    protected abstract int getLayoutId(Context context);

    /**
     * Tells whether pressing the back button should do its default
     * functionality or call the {@link #onCancel(DialogInterface)} method.
     *
     * @return True if back press is blocked, false otherwise.
     */
    @Override
    public boolean isBackPressBlocked() {
        // Subclasses return true to swallow back presses while the dialog is shown.
        return false;
    }

    @Override
    public void removeLifecycleCallbacks(LifecycleListener<BaseDialogFragment> callback) {
        // Removing a listener that was never registered has no effect.
        lifecycleCallbacks.remove(callback);
    }
}
