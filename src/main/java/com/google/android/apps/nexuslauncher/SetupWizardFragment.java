/*
 * Inflates the welcome layout and wires its start button to the hosting activity.
 */
package com.google.android.apps.nexuslauncher;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import mobi.bgn.launcher.R;

/**
 * The setup wizard's welcome page. Its button answers the wizard's welcome step (request 50) as accepted, which moves
 * the wizard on to the optimization screen or the launcher.
 */
public class SetupWizardFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_wizard_fragment, container, false);
        // Calls the host's onActivityResult directly with request 50, RESULT_OK and no data, as if
        // the welcome step had returned. The fragment must be hosted by SetupWizardWelcomeActivity
        // or the cast fails, and requireActivity throws once the fragment is detached.
        view.findViewById(R.id.setupwizard_start_button).setOnClickListener(v ->
                ((SetupWizardWelcomeActivity) requireActivity()).onActivityResult(50, Activity.RESULT_OK, null));
        return view;
    }
}
