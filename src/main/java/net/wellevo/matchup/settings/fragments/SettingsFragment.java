/*
 * Shows the top-level settings list as a RecyclerView filled from the shared SettingsViewModel's
 * sections. Each tapped section is routed to its destination: a purchase dialog, a detail settings
 * fragment, the share command, a translation activity loaded by class name, or an image approval
 * activity. The fragment registers for the view model's property changes and refreshes the adapter
 * when the sections property changes. A one-shot slide-up animation can be requested through
 * setAnimate before the view is created and runs when the view is built.
 */
package net.wellevo.matchup.settings.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import net.wellevo.matchup.activities.ImageApprovalActivity;
import net.wellevo.matchup.commands.ShareCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.fragments.InAppPurchaseDialogFragment;
import net.wellevo.matchup.settings.SettingsActivityHelper;
import net.wellevo.matchup.settings.adapters.BaseSettingsRecyclerAdapter;
import net.wellevo.matchup.settings.adapters.SettingsRecyclerAdapter;
import net.wellevo.matchup.settings.viewmodels.SettingsSectionViewModel;
import net.wellevo.matchup.settings.viewmodels.SettingsViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class SettingsFragment extends Fragment implements PropertyChangeListener
{
    /**
     * Set by setAnimate and cleared by initDetailBody, so the slide-up runs only for the next view
     * built after setAnimate(true).
     */
    private boolean mAnimate;
    private View rootView;
    RecyclerView recyclerView;
    SettingsRecyclerAdapter recyclerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Slide transitions are only set on API 21 and later; on older devices no enter or return
        // transition is set here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setEnterTransition(new Slide());
            setReturnTransition(new Slide());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_settings_list, view, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler);
        initRecyclerView();
        // initDetailBody needs rootView assigned above, and it clears mAnimate so a later
        // recreation of the view does not animate again.
        if(mAnimate)
            initDetailBody();

        final SettingsViewModel settingsViewModel = MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel();
        // The listener is wrapped together with the view model it listens to, and propertyChange
        // below only reacts to the "sections" property.
        settingsViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, settingsViewModel));

        return rootView;
    }

    private void initRecyclerView()
    {
        recyclerAdapter = new SettingsRecyclerAdapter();
        SettingsViewModel settingsViewModel = MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel();
        List<SettingsSectionViewModel> sections = settingsViewModel.getSections();
        // The adapter starts from the view model's current section list; later changes arrive
        // through propertyChange.
        recyclerAdapter.updateList(sections);
        recyclerAdapter.setOnItemClickListener(new BaseSettingsRecyclerAdapter.OnItemClickListener<SettingsSectionViewModel>()
        {
            @Override
            public void onItemClick(View view, SettingsSectionViewModel item, boolean isLongClick)
            {
                final SettingsViewModel settingsViewModel = MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel();
                // The selection is recorded on the view model before dispatching, for every tapped
                // section, including those that only open a dialog or an activity.
                settingsViewModel.setSelectedSection(item);

                // The row's text1 view is passed to changeFragment as the shared element for the
                // detail fragments.
                View sharedElement = view.findViewById(R.id.text1);

                // Sections are matched by reference against the view model's own instances. The
                // purchase and admin getters return null while those rows are absent, and a list
                // item is then never equal to them.
                if(item == settingsViewModel.getMatchupExtraSectionViewModel())
                {
                    InAppPurchaseDialogFragment purchaseFragment = new InAppPurchaseDialogFragment();
                    purchaseFragment.show(ContextProvider.getActivityContext().getSupportFragmentManager(), InAppPurchaseDialogFragment.class.toString());
                }
                else if(item == settingsViewModel.getProfileSettingsSectionViewModel())
                {
                    SettingsActivityHelper.changeFragment(new ProfileSettingsFragment(), sharedElement);
                }
                else if(item == settingsViewModel.getAppSettingsSectionViewModel())
                {
                    SettingsActivityHelper.changeFragment(new AppSettingsFragment(), sharedElement);
                }
                else if(item == settingsViewModel.getHelpSupportSectionViewModel())
                {
                    SettingsActivityHelper.changeFragment(new HelpSettingsFragment(), sharedElement);
                }
                else if(item == settingsViewModel.getShareSectionViewModel())
                {
                    ShareCommandHandler.Share();
                }
                else if(item == settingsViewModel.getTranslationSectionViewModel())
                {
                    launchTranslateActivity();
                }
                else if(item == settingsViewModel.getAdminImageApprovalSectionViewModel())
                {
                    Intent intent = new Intent(ContextProvider.getActivityContext(), ImageApprovalActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ContextProvider.getActivityContext().startActivity(intent);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
    }

    private void launchTranslateActivity()
    {
        // If the class cannot be found, the exception is printed and the tap does nothing more.
        try
        {
            // The translation activity is resolved by name at runtime
            Class<?> myClass = Class.forName("net.wellevo.matchup.translate.MainActivity");
            Intent intent = new Intent(ContextProvider.getActivityContext(), myClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextProvider.getActivityContext().startActivity(intent);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only "sections" triggers a full notifyDataSetChanged; other properties, such as the
        // selectedSection event fired on every tap, are ignored.
        if(event.getPropertyName().equals("sections"))
            recyclerAdapter.notifyDataSetChanged();
    }

    private void initDetailBody()
    {
        WindowManager wm = ContextProvider.getActivityContext().getWindowManager();
        Display d = wm.getDefaultDisplay();
        Point outSize = new Point();
        d.getSize(outSize);

        // The full display height is used as the start offset, so the content begins one screen
        // below its place. With a 1920-pixel-tall display it moves from translationY 1920 to 0
        // while fading from alpha 0 to 1.
        int height = outSize.y;

        rootView.setAlpha(0);
        rootView.setTranslationY(height);
        rootView.animate().alpha(1).translationY(0).start();
        mAnimate = false;
    }

    /**
     * Returns this so it can be chained onto construction, as in new
     * SettingsFragment().setAnimate(true). It must be called before onCreateView to have an
     * effect.
     */
    public SettingsFragment setAnimate(boolean animate)
    {
        mAnimate = animate;
        return this;
    }
}
