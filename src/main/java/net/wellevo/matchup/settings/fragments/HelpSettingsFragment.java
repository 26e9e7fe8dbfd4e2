/*
 * Wires the help page's four rows to their actions: the feedback screen from ReportUtils, HTML
 * dialogs built from the raw terms and privacy resources, and the rate-us dialog fragment. Every
 * action takes its activity from ContextProvider, not from the fragment. All the wiring is done in
 * initView before the base class's initView runs.
 */
package net.wellevo.matchup.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.dialogs.MatchupHtmlDialog;
import net.wellevo.matchup.fragments.RateUsDialogFragment;
import net.wellevo.matchup.utils.ReportUtils;
import net.wellevo.matchup.viewmodels.ContextProvider;

/**
 * Help and support page: send feedback, read the terms of service and the privacy policy, and
 * rate the app.
 */
public class HelpSettingsFragment extends SettingsFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_help_fragment, container, false);
        return initView(rootView);
    }

    @Override
    public View initView(View view) {
        view.findViewById(R.id.sendFeedbackSettingsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportUtils.showFeedback();
            }
        });

        view.findViewById(R.id.termsOfServiceSettingsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is a localized string, and the dialog body is read from the raw
                // resource terms.
                new MatchupHtmlDialog(ContextProvider.getActivityContext(), getString(R.string.terms_of_service), R.raw.terms).Show();
            }
        });

        view.findViewById(R.id.privacyPolicySettingsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MatchupHtmlDialog(ContextProvider.getActivityContext(), getString(R.string.settings_privacy_policy), R.raw.privacy).Show();
            }
        });

        view.findViewById(R.id.rateUsSettingsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment is created on each tap. Its tag is the class's toString, "class
                // net.wellevo.matchup.fragments.RateUsDialogFragment".
                new RateUsDialogFragment().show(ContextProvider.getActivityContext().getSupportFragmentManager(), RateUsDialogFragment.class.toString());
            }
        });

        return super.initView(view);
    }
}
