/*
 * Shows a full-screen, semi-transparent dialog for creating an account from an email, a password,
 * a captcha answer and a terms checkbox, and offers buttons that hand off to other login
 * providers. onCreateView binds the views and then calls init. init fills in the stored email,
 * wires the provider buttons, and connects the create button and captcha controls to the shared
 * create-account view model reached through the MainViewModel singleton. Between onResume and
 * onPause the fragment listens to that view model and to the login view model. propertyChange then
 * shows the busy state on the create button, swaps in each new captcha image and closes the dialog
 * once the user is logged in.
 */
package net.wellevo.matchup.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.dialogs.MatchupHtmlDialog;
import net.wellevo.matchup.helpers.ImageAnimationHelper;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.ViewEnablerHelper;
import net.wellevo.matchup.utils.AccountHelper;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.CreateMatchupAccountViewModel;
import net.wellevo.matchup.viewmodels.LoginViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class LoginFragment extends DialogFragmentBase implements PropertyChangeListener {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mCaptchaEditText;
    private CheckBox mLoginApprovalCheckbox;
    private ImageView mCaptchaImageRefresh;
    private ImageView mCaptchaImageView;
    private CircularProgressButton mCreateButton;
    private View mLoginWithFacebook;
    private View mLoginWithMatchup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // getDialog() is only non-null when the fragment is shown as a dialog, and in that case
        // the dialog has already been created before onCreateView runs.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.matchuptheme_color_semi_transparent)));
        AnalyticsAgent.getInstance().sendEvent("Create Account Started");
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mEmailEditText = (EditText) view.findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordText);
        mLoginApprovalCheckbox = (CheckBox) view.findViewById(R.id.loginApprovalCheckbox);
        mLoginWithFacebook = view.findViewById(R.id.matchup_loginWithFacebook);
        mLoginWithMatchup = view.findViewById(R.id.matchup_loginWithMatchup);
        mCreateButton = (CircularProgressButton) view.findViewById(R.id.createButton);
        // In indeterminate mode, any progress value from 1 to 99 shows a spinning animation rather
        // than a partial arc; propertyChange uses 50 while busy and 0 for idle.
        mCreateButton.setIndeterminateProgressMode(true);
        // Turns the terms label on the checkbox into a tappable link that opens the terms dialog.
        strip(mLoginApprovalCheckbox);

        mCaptchaImageRefresh = (ImageView) view.findViewById(R.id.captchaImageRefresh);
        mCaptchaImageView = (ImageView) view.findViewById(R.id.captchaImage);
        mCaptchaEditText = (EditText) view.findViewById(R.id.confirmCaptchaEditText);

        // init reads every field assigned above, so it must run after all the findViewById calls.
        init();

        return view;
    }

    /**
     * Wraps the whole approval string in a <u> tag so that Html.fromHtml produces an UnderlineSpan
     * covering it; those spans are then passed to the overload below, which makes each one
     * clickable.
     */
    private void strip(CheckBox acceptTermsOfServiceAndPrivacyPolicyTextView) {
        CharSequence sequence = Html.fromHtml("<u>" + getString(R.string.login_email_approval) + "</u>");
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

        UnderlineSpan[] underlines = strBuilder.getSpans(0, sequence.length(), UnderlineSpan.class);
        strip(strBuilder, acceptTermsOfServiceAndPrivacyPolicyTextView, underlines);
    }

    /**
     * Adds a ClickableSpan over the exact start, end and flags of each underline span, so the
     * underlined text keeps its look and also opens the terms dialog when tapped.
     */
    private void strip(SpannableStringBuilder strBuilder, TextView textView,
                       UnderlineSpan[] spans) {
        // iterate over all spans found
        int counter = 0;
        for (UnderlineSpan span : spans) {
            // get the start, end and flags informaion
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);

            // create a proper span and add it
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                public void onClick(View view) {
                    // The dialog is built with the current activity context and loads its HTML
                    // from a raw resource.
                    new MatchupHtmlDialog(ContextProvider.getActivityContext(), getString(R.string.terms_of_service), R.raw.terms).Show();
                }
            };
            strBuilder.setSpan(myActivityLauncher, start, end, flags);
            counter++;
        }

        // set the final string and it's movement method
        textView.setText(strBuilder);
        // Without LinkMovementMethod, taps on the text are not passed to the ClickableSpan and the
        // link would do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each provider button logs its own analytics event and then calls LoginWith with a fixed
     * provider name.
     */
    private void AttachButtonsBehavior()
    {
        mLoginWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().sendEvent("LoginFragment: Login with Facebook");
                LoginWith("Facebook");
            }
        });

        mLoginWithMatchup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().sendEvent("LoginFragment: Already have an account");
                LoginWith("Matchup");
            }
        });
    }

    /**
     * Returns without doing anything when no activity context is available; otherwise it closes
     * this dialog and starts login on the shared LoginViewModel, with the provider set first so
     * that Login uses it.
     */
    public void LoginWith(String loginProvider) {
        ActivityBase activityContext = ContextProvider.getActivityContext();

        if (activityContext == null) {
            return;
        }

        // dismissAllowingStateLoss avoids the exception a plain dismiss throws when the activity
        // has already saved its state.
        dismissAllowingStateLoss();

        LoginViewModel loginViewModel = MainViewModel.getInstance().getLoginViewModel();
        loginViewModel.SetLoginProvider(loginProvider);
        loginViewModel.Login();
    }

    /**
     * Prefilling the email comes first; the order among these calls does not matter as long as the
     * views are already bound.
     */
    private void init() {
        initUsernamePassword();
        AttachButtonsBehavior();
        initCreateUser();
    }

    private void initCreateUser() {
        final CreateMatchupAccountViewModel viewModel = MainViewModel.getInstance().getLoginViewModel().getCreateMatchupAccountViewModel();
        // The shared create-account view model is initialized again each time the view is created,
        // before any click can reach it.
        viewModel.Initialize();

        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().sendEvent("LoginFragment: Next");
                viewModel.setUserName(mEmailEditText.getText().toString().trim().toLowerCase());
                viewModel.setPassword(mPasswordEditText.getText().toString());
                // The form has a single password field, so its text is also passed as the
                // confirmation.
                viewModel.setConfirmPassword(mPasswordEditText.getText().toString());
                viewModel.setCaptchaText(mCaptchaEditText.getText().toString());
                viewModel.setCheckedTerms(mLoginApprovalCheckbox.isChecked());
                // Create reports progress back through property changes such as "isBusy", which
                // propertyChange handles.
                viewModel.Create();
            }
        });

        mCaptchaImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the captcha picture moves focus to the captcha input and asks for the
                // soft keyboard.
                mCaptchaEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mCaptchaEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        mCaptchaImageRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new image comes back as a "captchaImage" property change, not as a return
                // value.
                viewModel.RefreshCaptcha();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        final CreateMatchupAccountViewModel viewModel = MainViewModel.getInstance().getLoginViewModel().getCreateMatchupAccountViewModel();
        // Listening is tied to the resumed state, and onPause unregisters from both view models.
        viewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, viewModel));
        MainViewModel.getInstance().getLoginViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance().getLoginViewModel()));
    }

    @Override
    public void onPause() {
        super.onPause();
        final CreateMatchupAccountViewModel viewModel = MainViewModel.getInstance().getLoginViewModel().getCreateMatchupAccountViewModel();
        viewModel.removePropertyChangeListener(this);
        MainViewModel.getInstance().getLoginViewModel().removePropertyChangeListener(this);
    }

    private void initUsernamePassword() {
        // The stored email is read with the application context rather than the activity context.
        Context nativeContext = ContextProvider.getApplicationContext();

        mEmailEditText.setText(AccountHelper.getEmail(nativeContext));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window animation is set on the dialog's attributes here so that it applies when the
        // dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set in onStart, after the dialog window exists, so that the dialog covers
        // the whole screen; getDialog() is null when the fragment is not shown as a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        CreateMatchupAccountViewModel viewModel = MainViewModel.getInstance().getLoginViewModel().getCreateMatchupAccountViewModel();

        // Only "isBusy" events that come from the create-account view model update the button.
        if (event.getPropertyName().equals("isBusy") &&
                (event.getSource().equals(viewModel))) {
            // 50 shows the indeterminate spinner and 0 returns the button to idle.
            mCreateButton.setProgress(viewModel.getIsBusy() ? 50 : 0);
            UpdateEnabled();
            // UpdateEnabled toggles the whole content group, and the create button is then set
            // enabled whatever the busy state.
            mCreateButton.setEnabled(true);
        }

        // The current logged-in value is checked, so an "isLoggedIn" event that reports a logout
        // does not close the dialog.
        if (event.getPropertyName().equals("isLoggedIn") &&
            MainViewModel.getInstance().getLoginViewModel().getIsLoggedIn()) {
            dismissAllowingStateLoss();
        }

        if (event.getPropertyName() == "captchaImage") {
            // The old bitmap is cleared before the animated change to the new image decoded by
            // ImageHelper.
            mCaptchaImageView.setImageBitmap(null);
            ImageAnimationHelper.ImageViewAnimatedChange(ContextProvider.getActivityContext(),
                    mCaptchaImageView,
                    ImageHelper.GetImageAsBitmap(mCaptchaImageView, viewModel.getCaptchaImage(), true));
        }
    }

    private void UpdateEnabled() {
        CreateMatchupAccountViewModel viewModel = MainViewModel.getInstance().getLoginViewModel().getCreateMatchupAccountViewModel();

        // While the view model is busy, the whole create-account content group is disabled; it is
        // enabled again when busy becomes false.
        ViewEnablerHelper.setViewGroupEnabled(R.id.create_acount_content, !viewModel.getIsBusy());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Clear the captcha image
        mCaptchaImageView.setImageBitmap(null);
    }
}
