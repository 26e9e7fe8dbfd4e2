/*
 * Builds and maintains the ordered list of sections shown by the settings screen. The constructor
 * creates five fixed sections from string resources (profile, app, help, share and translation),
 * then adds an admin image-approval section when the stored user permission is Admin. Optional
 * sections are added or removed on demand: the purchase section is inserted at the front and the
 * admin section is appended at the end. Each change replaces the list through setSections so
 * listeners get a "sections" event. The fixed sections sit in final fields, so callers can
 * identify a tapped row by reference.
 */
package net.wellevo.matchup.settings.viewmodels;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.models.UserPermission;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class SettingsViewModel extends ViewModelBase
{
    /**
     * Mutated in place by the add and remove methods before being copied into a new list by
     * setSections.
     */
    private List<SettingsSectionViewModel> sections = new ArrayList<>();
    private final SettingsSectionViewModel profileSettingsSectionViewModel;
    private final SettingsSectionViewModel appSettingsSectionViewModel;
    private final SettingsSectionViewModel helpSupportSectionViewModel;
    private final SettingsSectionViewModel shareSectionViewModel;
    private final TranslationSettingsSectionViewModel translationSectionViewModel;
    private SettingsSectionViewModel matchupExtraSectionViewModel;
    private SettingsSectionViewModel adminImageApprovalSectionViewModel;
    /**
     * Set by the settings screen on every tap and announced as "selectedSection".
     */
    private SettingsSectionViewModel selectedSection;

    public SettingsViewModel()
    {
        Context context = ContextProvider.getApplicationContext();

        profileSettingsSectionViewModel = new SettingsSectionViewModel(context.getString(R.string.profile_settings), context.getString(R.string.profile_settings_desc), R.drawable.settings_profile_settings_button);
        sections.add(profileSettingsSectionViewModel);

        appSettingsSectionViewModel = new SettingsSectionViewModel(context.getString(R.string.app_settings), context.getString(R.string.app_settings_desc), R.drawable.settings_app_settings_button);
        sections.add(appSettingsSectionViewModel);

        helpSupportSectionViewModel = new SettingsSectionViewModel(context.getString(R.string.help_and_support), context.getString(R.string.help_settings_desc), R.drawable.settings_help_support_button);
        sections.add(helpSupportSectionViewModel);

        shareSectionViewModel = new SettingsSectionViewModel(context.getString(R.string.share_with_friends), context.getString(R.string.sharing_settings_desc), R.drawable.settings_share_button);
        sections.add(shareSectionViewModel);

        Locale current = context.getResources().getConfiguration().locale;
        // The subtitle is the current locale's display name, for example "English (United States)"
        // for a US English locale when the default locale is also English.
        String currentLang = current.getDisplayName();
        translationSectionViewModel = new TranslationSettingsSectionViewModel(context.getString(R.string.translation), currentLang, R.drawable.settings_translation_button);
        sections.add(translationSectionViewModel);

        checkUserAdmin();
    }

    private void checkUserAdmin()
    {
        // equals is called on the constant, so a null Permission counts as non-admin instead of
        // throwing.
        if (UserPermission.Admin.toString().equals(ServiceProvider.getInstance().getSharedPreferencesService().getUserSettings().Permission))
        {
            addMatchupAdminSection();
        }
        else
            removeMatchupAdminSection();
    }

    public void addGetMatchupExtraSection()
    {
        // The null check makes the call idempotent; a second call neither duplicates the row nor
        // fires an event.
        if(matchupExtraSectionViewModel == null)
        {
            matchupExtraSectionViewModel = new SettingsSectionViewModel(ContextProvider.getApplicationContext().getString(R.string.get_guyz_plus), ContextProvider.getApplicationContext().getString(R.string.unlimited), R.drawable.settings_get_extra_button);
            // Index 0 puts the purchase section at the head: [profile, app, help, share,
            // translation] becomes [extra, profile, app, help, share, translation].
            sections.add(0, matchupExtraSectionViewModel);
            setSections(new ArrayList<>(sections));
        }
    }

    public void removeGetMatchupExtraSection()
    {
        if(matchupExtraSectionViewModel != null)
        {
            sections.remove(matchupExtraSectionViewModel);
            // Clearing the field lets addGetMatchupExtraSection create the row again later and
            // makes the getter return null.
            matchupExtraSectionViewModel = null;
            setSections(new ArrayList<>(sections));
        }
    }

    public void addMatchupAdminSection()
    {
        if(adminImageApprovalSectionViewModel == null)
        {
            // Unlike the other sections, this one uses fixed labels instead of string resources.
            adminImageApprovalSectionViewModel = new SettingsSectionViewModel("Image Approval", "Internal Use", R.drawable.matchup_feed_button_recentfeed);
            sections.add(adminImageApprovalSectionViewModel);
            setSections(new ArrayList<>(sections));
        }
    }

    public void removeMatchupAdminSection()
    {
        if(adminImageApprovalSectionViewModel != null)
        {
            sections.remove(adminImageApprovalSectionViewModel);
            adminImageApprovalSectionViewModel = null;
            setSections(new ArrayList<>(sections));
        }
    }

    public List<SettingsSectionViewModel> getSections()
    {
        // Returns the current list itself, not a copy; the add and remove methods mutate this same
        // instance before replacing it.
        return sections;
    }

    public void setSections(List<SettingsSectionViewModel> sections)
    {
        List<SettingsSectionViewModel> oldValue = this.sections;
        this.sections = sections;

        firePropertyChange("sections", oldValue, sections);
    }

    public SettingsSectionViewModel getSelectedSection()
    {
        return selectedSection;
    }

    public void setSelectedSection(SettingsSectionViewModel selectedSection)
    {
        SettingsSectionViewModel oldValue = this.selectedSection;
        this.selectedSection = selectedSection;

        firePropertyChange("selectedSection", oldValue, selectedSection);
    }

    public SettingsSectionViewModel getProfileSettingsSectionViewModel()
    {
        return profileSettingsSectionViewModel;
    }

    public SettingsSectionViewModel getAppSettingsSectionViewModel()
    { return appSettingsSectionViewModel;
    }

    public SettingsSectionViewModel getHelpSupportSectionViewModel()
    {
        return helpSupportSectionViewModel;
    }

    public SettingsSectionViewModel getShareSectionViewModel()
    {
        return shareSectionViewModel;
    }

    public TranslationSettingsSectionViewModel getTranslationSectionViewModel()
    {
        return translationSectionViewModel;
    }

    public SettingsSectionViewModel getMatchupExtraSectionViewModel()
    {
        return matchupExtraSectionViewModel;
    }

    public SettingsSectionViewModel getAdminImageApprovalSectionViewModel()
    {
        return adminImageApprovalSectionViewModel;
    }

    /**
     * Re-runs the admin check, adding or removing the image-approval section to match the stored
     * permission; the purchase section is left as it is.
     */
    public void onPermissionChanged()
    {
        checkUserAdmin();
    }
}
