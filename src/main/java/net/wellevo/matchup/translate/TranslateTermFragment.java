/*
 * Shows one term as a card: its source text, a numbered list of suggested translations with vote
 * counts, and an input for a new suggestion. MainActivity binds a term through setTermViewModel
 * when it creates the page, before the view exists. onCreateView wires the input and the confirm,
 * delete and skip buttons, and fills in the card if a term is already bound. The term sends
 * changes back as property events: availableSuggestions rebuilds the list, and source refreshes
 * the source text. Confirming a suggestion or voting first plays a 250 ms border transition and
 * only then calls the term model.
 */
package net.wellevo.matchup.translate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.translate.models.SuggestionMetaDataDTO;
import net.wellevo.matchup.translate.viewmodels.SuggestionViewModel;
import net.wellevo.matchup.translate.viewmodels.TermViewModel;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class TranslateTermFragment extends Fragment implements PropertyChangeListener {
    /**
     * Stays null until setTermViewModel is called. The click handlers and addSuggestions read it
     * directly.
     */
    private TermViewModel termViewModel = null;
    /**
     * Kept so that property events and addSuggestions can reach the views after onCreateView
     * returns. It is null before that.
     */
    private View rootview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_translate_term, container, false);

        final TextView sequenceText = (TextView)rootview.findViewById(R.id.newSequence);
        final EditText editText = (EditText)rootview.findViewById(R.id.newEditText);
        final View fabCorrect = rootview.findViewById(R.id.fabCorrect);
        final View fabDelete = rootview.findViewById(R.id.fabDelete);
        final View suggestionsView = rootview.findViewById(R.id.suggestions);

        final View skipButton = rootview.findViewById(R.id.fabNext);
        final View skipText = rootview.findViewById(R.id.fabNextText);
        // Skip first takes focus off the input, which runs its focus handler, and then calls skip
        // on the term.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                termViewModel.skip();
            }
        });

        // Focus drives the card's layout. While the input is being edited, the list, the number
        // label and the skip controls are hidden. When focus leaves an empty input, the "+" marker
        // and skip come back. When focus leaves an input with text, confirm and delete appear
        // along with the number the new suggestion would get.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The two action buttons hide on every focus change and come back only when focus
                // leaves non-empty text.
                fabCorrect.setVisibility(View.INVISIBLE);
                fabDelete.setVisibility(View.INVISIBLE);

                if(hasFocus) {
                    suggestionsView.setVisibility(View.GONE);
                    editText.setBackgroundResource(R.drawable.border_edit_text);
                    sequenceText.setVisibility(View.GONE);

                    skipButton.setVisibility(View.INVISIBLE);
                    skipText.setVisibility(View.INVISIBLE);
                }
                else {
                    sequenceText.setVisibility(View.VISIBLE);
                    suggestionsView.setVisibility(View.VISIBLE);

                    if(editText.length() == 0) {
                        sequenceText.setText("+");
                        editText.setBackgroundResource(R.drawable.border_edit_text_new);

                        skipButton.setVisibility(View.VISIBLE);
                        skipText.setVisibility(View.VISIBLE);
                    }
                    else {
                        // For example, with two suggestions listed, the new one is labelled 3.
                        sequenceText.setText(String.valueOf(termViewModel.getAvailableSuggestions().size() + 1));
                        fabCorrect.setVisibility(View.VISIBLE);
                        fabDelete.setVisibility(View.VISIBLE);

                        skipButton.setVisibility(View.INVISIBLE);
                        skipText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the keyboard hides it and clears focus, which runs the focus handler.
                // Returning false for other actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    editText.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        fabCorrect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabCorrect.setVisibility(View.INVISIBLE);
                fabDelete.setVisibility(View.INVISIBLE);

                // Fades from the current border to the selected border over 250 ms.
                final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                        editText.getBackground(),
                        getResources().getDrawable(R.drawable.border_edit_text_selected)
                });
                // setBackground exists only from API 16 on. Older versions use
                // setBackgroundDrawable.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    editText.setBackground(transitionDrawable);
                }
                else {
                    editText.setBackgroundDrawable(transitionDrawable);
                }
                transitionDrawable.startTransition(250);

                // Delayed by the same 250 ms so the transition is seen before the suggestion is
                // added.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The new suggestion starts with an empty voter list and carries the
                        // current user id.
                        SuggestionMetaDataDTO suggestionDTO = new SuggestionMetaDataDTO();
                        suggestionDTO.text = editText.getText().toString();
                        suggestionDTO.voters = new ArrayList<>();
                        suggestionDTO.user = ServiceProvider.getInstance().getUserId();
                        termViewModel.addSuggestion(suggestionDTO);

                        // Clearing focus runs the focus handler again, which lays out the card
                        // from the input's current text.
                        editText.clearFocus();
                    }
                }, 250);
            }
        });

        fabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabCorrect.setVisibility(View.INVISIBLE);
                fabDelete.setVisibility(View.INVISIBLE);

                // Focus is requested and then cleared around emptying the text so that the focus
                // handler runs. Finding the input empty, it brings back the "+" marker and skip.
                editText.requestFocus();
                editText.setText("");
                editText.clearFocus();
            }
        });

        // If a term was bound before this view existed, its source and suggestions are filled in
        // now.
        if(termViewModel != null) {
            ((EditText)rootview.findViewById(R.id.fromEditText)).setText(termViewModel.getSource());
            addSuggestions();
        }

        return rootview;
    }

    /**
     * Detaches from any earlier term, subscribes to the new one and then calls its init, so events
     * init fires can reach this fragment. It returns this so the call can be chained, as
     * MainActivity's pager adapter does.
     */
    public Fragment setTermViewModel(TermViewModel termViewModel) {
        if(this.termViewModel != null) {
            this.termViewModel.removePropertyChangeListener(this);
        }

        this.termViewModel = termViewModel;
        this.termViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, termViewModel));
        this.termViewModel.init();
        return this;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // A change to the suggestion list redraws all the rows.
        if(event.getPropertyName().equals("availableSuggestions")) {
            addSuggestions();
        }

        if(event.getPropertyName().equals("source")) {
            ((EditText)rootview.findViewById(R.id.fromEditText)).setText(termViewModel.getSource());
        }
    }

    /**
     * Rebuilds the list from scratch on each call: all rows are removed, then one row is inflated
     * per suggestion, in list order.
     */
    private void addSuggestions() {
        ViewGroup viewGroup = (ViewGroup)rootview.findViewById(R.id.suggestions);
        viewGroup.removeAllViews();

        for(final SuggestionViewModel suggestionViewModel : termViewModel.getAvailableSuggestions()) {
            final View view = LayoutInflater.from(ContextProvider.getApplicationContext())
                    .inflate(R.layout.translation_suggestion, viewGroup, false);

            final TextView thumbsUpCounter = (TextView)view.findViewById(R.id.thumbsUpCounter);
            final ImageView thumbsUpImage = (ImageView)view.findViewById(R.id.thumbsupImage);
            final EditText suggestionEditText = (EditText)view.findViewById(R.id.suggestionEditText);
            TextView sequence = (TextView)view.findViewById(R.id.sequence);

            // A vote hides the row's count and fades its border to the selected style. After 250
            // ms it takes focus off the new-suggestion input and passes the vote to the term
            // model.
            thumbsUpImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thumbsUpImage.setVisibility(View.GONE);
                    thumbsUpCounter.setVisibility(View.GONE);

                    final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                            suggestionEditText.getBackground(),
                            getResources().getDrawable(R.drawable.border_edit_text_selected)
                    });
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        suggestionEditText.setBackground(transitionDrawable);
                    }
                    else {
                        suggestionEditText.setBackgroundDrawable(transitionDrawable);
                    }
                    transitionDrawable.startTransition(250);

                    suggestionEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootview.findViewById(R.id.newEditText).clearFocus();
                            termViewModel.voteForSuggestion(suggestionViewModel);
                        }
                    }, 250);
                }
            });

            // The row number is the suggestion's 1-based position, so the first suggestion shows
            // 1.
            sequence.setText(String.valueOf(termViewModel.getAvailableSuggestions().indexOf(suggestionViewModel) + 1));
            suggestionEditText.setText(suggestionViewModel.getText());

            // With no votes, the counter is INVISIBLE rather than GONE, so it keeps its space. Its
            // text is set only when there are votes.
            thumbsUpCounter.setVisibility(suggestionViewModel.getAmountOfVotes() > 0 ? View.VISIBLE : View.INVISIBLE);
            if(suggestionViewModel.getAmountOfVotes() > 0) {
                thumbsUpCounter.setText(String.valueOf(suggestionViewModel.getAmountOfVotes()));
            }

            viewGroup.addView(view);
        }
    }
}
