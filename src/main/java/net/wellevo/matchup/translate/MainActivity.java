/*
 * Shows a language picker and a vertical stack of term cards to translate, driven by the shared
 * MainViewModel singleton. onCreate initialises the model and subscribes to it, and propertyChange
 * then reacts by event name. "languages" fills the spinner, "selectedLanguage" subscribes to the
 * chosen language, "availableTerms" rebuilds the stack's pager adapter and "currentTerm" scrolls
 * the stack. Swiping flows back the other way through onPageSelected, which sets the language's
 * current term. Choosing a non-English language can first show a one-question quiz read from a raw
 * JSON resource: a wrong answer or cancel closes the activity, and a right one stores the language
 * code so the quiz is skipped later.
 */
package net.wellevo.matchup.translate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.bartoszlipinski.flippablestackview.StackPageTransformer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.translate.models.LanguageQuestionTermDTO;
import net.wellevo.matchup.translate.models.LanguageQuestionTermsDTO;
import net.wellevo.matchup.translate.viewmodels.LanguageViewModel;
import net.wellevo.matchup.translate.viewmodels.MainViewModel;
import net.wellevo.matchup.translate.viewmodels.TermViewModel;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class MainActivity extends ActivityBase implements PropertyChangeListener, ViewPager.OnPageChangeListener {
    /**
     * These three are passed to initStack below as the current-page scale, the top-stacked scale
     * and the overlap factor.
     */
    private static final float DEFAULT_CURRENT_PAGE_SCALE = 0.95f;
    private static final float DEFAULT_TOP_STACKED_SCALE = 0.90f;
    private static final float DEFAULT_OVERLAP_FACTOR = 0.80f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init runs before this activity subscribes, so any event init fires synchronously does
        // not reach propertyChange.
        MainViewModel.getInstance().init();
        MainViewModel.getInstance().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance()));

        FlippableStackView stack = (FlippableStackView) findViewById(R.id.stack);
        stack.initStack(1, StackPageTransformer.Orientation.VERTICAL, DEFAULT_CURRENT_PAGE_SCALE, DEFAULT_TOP_STACKED_SCALE, DEFAULT_OVERLAP_FACTOR, StackPageTransformer.Gravity.CENTER);
        // Page changes are fed back into the model through onPageSelected.
        stack.setOnPageChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // When the language list arrives, the progress view is hidden and the list is bound to the
        // spinner.
        if(event.getPropertyName().equals("languages")) {
            findViewById(R.id.progress_view).setVisibility(View.GONE);

            // The adapter holds the model's list as given and shows each LanguageViewModel through
            // its toString, which is ArrayAdapter's default.
            ArrayAdapter<LanguageViewModel> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, MainViewModel.getInstance().getLanguages());
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner spinner = (Spinner) findViewById(R.id.languagesSpinner);
            spinner.setAdapter(dataAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The language chosen for the device is already loading (its terms may be in
                    // before this runs), so for it there is only the quiz, no fade-out.
                    LanguageViewModel chosen = MainViewModel.getInstance().getSelectedLanguage();
                    // This matches only when the spinner lands on the very object the model
                    // already holds as selected, as happens after the setSelection call at the end
                    // of this branch. English is excluded and falls through to the fade-out.
                    if(chosen != null && chosen == MainViewModel.getInstance().getLanguages().get(position) && !chosen.getLanguageCode().equals("en")) {
                        performTest(chosen);
                        return;
                    }
                    FlippableStackView stack = (FlippableStackView) findViewById(R.id.stack);

                    // Fades the stack out and slides it down. The availableTerms branch below
                    // reverses this.
                    stack
                            .animate()
                            .alpha(0)
                            .translationY(getResources().getDimension(R.dimen.translate_stack_animation_y)).start();

                    LanguageViewModel selectedLanguage = MainViewModel.getInstance().getLanguages().get(position);
                    // For English the stack only fades out: there is no progress view, no quiz and
                    // no change of selection. For other languages, performTest runs before
                    // setSelectedLanguage, so the quiz dialog is shown before the model's
                    // selection changes.
                    if(selectedLanguage != null && !selectedLanguage.getLanguageCode().equals("en")) {
                        findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
                        performTest(selectedLanguage);
                        MainViewModel.getInstance().setSelectedLanguage(selectedLanguage);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            // Selecting the model's current language makes the spinner report it to
            // onItemSelected, where the identity check above handles it without a fade.
            spinner.setSelection(MainViewModel.getInstance().getLanguages().indexOf(MainViewModel.getInstance().getSelectedLanguage()));
        }

        // This is read on every event, not only on selection changes, because the branches below
        // use it.
        LanguageViewModel selectedLang = MainViewModel.getInstance().getSelectedLanguage();
        LanguageViewModel selectedLanguage = selectedLang;
        if(event.getPropertyName().equals("selectedLanguage")) {
            // Subscribes this activity to the newly selected language, so events that language
            // fires also arrive in this method.
            selectedLanguage.addPropertyChangeListener(new WeakPropertyChangeListener(this, selectedLanguage));
        }
        final FlippableStackView stack = (FlippableStackView) findViewById(R.id.stack);
        if(event.getPropertyName().equals("availableTerms")) {
            // A new adapter is built on each availableTerms event. It holds no copy and reads the
            // model when it is asked, so getCount is 0 while no language is selected.
            stack.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // Each page gets a fresh fragment bound to the term at that position.
                    // setTermViewModel subscribes the fragment and calls the term's init.
                    return new TranslateTermFragment().setTermViewModel(MainViewModel.getInstance().getSelectedLanguage().getAvailableTerms().get(position));
                }

                @Override
                public int getCount() {
                    LanguageViewModel selectedLanguage = MainViewModel.getInstance().getSelectedLanguage();
                    return selectedLanguage == null ? 0 : selectedLanguage.getAvailableTerms().size();
                }
            });

            stack.getAdapter().notifyDataSetChanged();

            findViewById(R.id.progress_view).setVisibility(View.GONE);

            // Undoes the fade-out from onItemSelected over 750 ms once the terms are in.
            stack
                    .animate()
                    .alpha(1)
                    .translationY(0)
                    .setDuration(750)
                    .start();
        }

        if(event.getPropertyName().equals("currentTerm")) {
            // Scrolls the stack to the model's current term. indexOf gives -1 if that term is not
            // in the list.
            stack.setCurrentItem(selectedLang.getAvailableTerms().indexOf(selectedLang.getCurrentTerm()));
        }
    }

    /**
     * Shows at most one multiple-choice question for the language. The first check returns early
     * if the language's code was stored as passed.
     */
    private void performTest(LanguageViewModel selectedLanguage) {
        if(ServiceProvider.getInstance().getSharedPreferencesService().getPassedTestLanguages().contains(selectedLanguage.getLanguageCode())) {
            return;
        }

        //The InputStream opens the resourceId and sends it to the buffer
        InputStream is = getResources().openRawResource(R.raw.language_question);

        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        LanguageQuestionTermsDTO dto = null;
        try {
            // The whole resource is read line by line into one string, then Gson parses it. The
            // dropped line breaks are only whitespace between JSON tokens.
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            dto = gson.fromJson(responseStrBuilder.toString(), LanguageQuestionTermsDTO.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(dto != null) {
            for (LanguageQuestionTermDTO term : dto.terms) {
                // The first entry whose language text contains the full name is used, and the
                // break at the end stops the loop after it whether or not a dialog was shown.
                if (term.language.contains(selectedLanguage.getFullName())) {
                    Random r = new Random();
                    // nextInt(3) gives 0, 1 or 2. This number picks both the word asked about and
                    // the index of the right row in items below. For example, 1 asks for Help, so
                    // only tapping the second row, term.help, passes.
                    final int selectedTermIdx = r.nextInt(3);
                    String selectedTermSource = null;
                    switch (selectedTermIdx) {
                        case 0:
                            String fire = term.fire;
                            selectedTermSource = "Fire";
                            break;
                        case 1:
                            String help = term.help;
                            selectedTermSource = "Help";
                            break;
                        case 2:
                            String stop = term.stop;
                            selectedTermSource = "Stop";
                            break;
                    }

                    if (selectedTermSource != null) {
                        final String[] items = {
                                term.fire,
                                term.help,
                                term.stop
                        };

                        // If any translation is null or empty, the method returns without a
                        // dialog. The language is then neither passed nor rejected, and the check
                        // runs again next time.
                        for (String s : items) {
                            if (s == null || s.equals("")) {
                                return; // return if any of the terms have not been set! error prevention
                            }
                        }

                        // The dialog lists the three translations always in the order fire, help,
                        // stop, matching the indices of the switch above.
                        new AlertDialog.Builder(MainActivity.this, R.style.AppCompatDialog)
                                .setTitle("How do you say " + selectedTermSource + " in " + selectedLanguage.getFullName() + "?")
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the index of the tapped row, compared with the
                                        // randomly chosen index.
                                        if (which != selectedTermIdx) {
                                            Toast.makeText(getApplicationContext(), "Sorry, your answer is incorrect", Toast.LENGTH_LONG).show();
                                            // A wrong answer closes the whole activity.
                                            finish();
                                        } else {
                                            // The stored set is copied into a new HashSet before
                                            // the code is added, and the copy is written back.
                                            final Set<String> languages = new java.util.HashSet<String>(ServiceProvider.getInstance().getSharedPreferencesService().getPassedTestLanguages());
                                            languages.add(selectedLanguage.getLanguageCode());
                                            ServiceProvider.getInstance().getSharedPreferencesService().setPassedTestLanguages(languages);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling is treated like a wrong answer and also
                                        // closes the activity.
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_menu_help)
                                .show();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A language must already be selected. position indexes the same list that the stack's
        // adapter pages through.
        List<TermViewModel> availableTerms = MainViewModel.getInstance().getSelectedLanguage().getAvailableTerms();
        MainViewModel.getInstance().getSelectedLanguage().setCurrentTerm(availableTerms.get(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // Back closes the activity by calling finish directly.
        finish();
    }
}
