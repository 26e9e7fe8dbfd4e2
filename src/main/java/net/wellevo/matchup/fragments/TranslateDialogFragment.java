/*
 * Lets the user review and edit the translation of one text, taken from a TranslationDTO supplied
 * through setTranslationDTO, and send the edit as a suggestion. Creating the view logs a request
 * event with the locale, key and source. Dismissal logs an accepted event that adds the edited
 * translation, or a dismissed event otherwise. The dialog cannot be cancelled for its first three
 * seconds, and the suggest button changes the DTO in place.
 */
package net.wellevo.matchup.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.commands.TranslateCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.models.TranslationDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class TranslateDialogFragment extends DialogFragmentBase {

   /**
    * Must be set before the view is created and stay set until dismissal, because onViewCreated
    * and onDismiss read its fields without a null check.
    */
   private TranslationDTO translationDTO;

   /**
    * Set only by the suggest button. It chooses which analytics event onDismiss sends.
    */
   private boolean wasTranslated;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      final Dialog dialog = super.onCreateDialog(savedInstanceState);

      // Back press and outside touch are ignored until the delayed runnable turns them on after
      // 3000 ms.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);

      ContextProvider.getActivityContext().runOnUiDelayed(
              new Runnable() {
                 @Override
                 public void run() {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                 }
              }, 3000);

      dialog.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;

      return dialog;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("Locale", translationDTO.Locale);
      params.put("Key", translationDTO.Key);
      params.put("Source", translationDTO.Source);

      AnalyticsAgent.getInstance().sendEvent("Request for translation", params);

      // Treats the DTO's locale string as a language code. getDisplayLanguage names that language
      // in the device's default locale; for example, "fr" shows as French on an English device.
      Locale translatedLocale = new Locale(translationDTO.Locale);

      EditText fromEditText = (EditText) view.findViewById(R.id.fromEditText);
      fromEditText.setText(translationDTO.Source);

      final EditText toEditText = (EditText) view.findViewById(R.id.toEditText);

      // Prefills the current translation and focuses it, so the user edits it rather than typing
      // from scratch.
      toEditText.setText(translationDTO.Translation);
      toEditText.requestFocus();

      TextView toLanguageTextView = (TextView) view.findViewById(R.id.toLanguageTextView);
      toLanguageTextView.setText(translatedLocale.getDisplayLanguage());

      view.findViewById(R.id.suggestButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            //Do it, its translated...
            // Update translation object with new translation
            translationDTO.Translation = toEditText.getText().toString();

            wasTranslated = true;

            // Send suggestion to translation service:
            TranslateCommandHandler.Suggest(translationDTO);

            dismissAllowingStateLoss();
         }
      });

      view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Leaves wasTranslated false, so onDismiss sends the dismissed event.
            dismissAllowingStateLoss();
         }
      });
   }

   @Override
   public void onDismiss(final DialogInterface dialog) {

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("Locale", translationDTO.Locale);
      params.put("Key", translationDTO.Key);
      params.put("Source", translationDTO.Source);

      // The translation is added only for the accepted event; the other three fields are sent
      // either way.
      if (wasTranslated) {
         params.put("Translation", translationDTO.Translation);

         AnalyticsAgent.getInstance().sendEvent("Translation accepted", params);
      } else {
         AnalyticsAgent.getInstance().sendEvent("Translation dismissed", params);
      }

      super.onDismiss(dialog);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View view = inflater.inflate(R.layout.dialog_app_translate, container, false);

      return view;
   }

   public void setTranslationDTO(TranslationDTO translationDTO) {
      this.translationDTO = translationDTO;
   }
}
