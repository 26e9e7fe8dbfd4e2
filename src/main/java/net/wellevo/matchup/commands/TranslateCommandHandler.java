/*
 * Two HTTP commands for translation: one requests translation data for the user's last known
 * location and shows it in a dialog, the other posts a suggestion back without reading any reply.
 */
package net.wellevo.matchup.commands;

import java.util.Locale;

import net.wellevo.matchup.fragments.TranslateDialogFragment;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.models.TranslationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.UserLocationService;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class TranslateCommandHandler {

    public static void RequestTranslation() {
        // Only an English default locale triggers the request; any other locale returns without
        // contacting the server.
        if(Locale.getDefault().getLanguage().equals("en")) {
            UserLocationService userLocationService = ServiceProvider.getInstance().getUserLocationService();
            // Sends the last known location as the request content and parses the reply into a
            // TranslationDTO for the callback.
            new HttpResultTask<TranslationDTO>()
                    .setAffectsProgress(false)
                    .setContent(userLocationService.getLastKnownLocation())
                    .setUrl("api/Translation/Get")
                    .setResultJsonType(TranslationDTO.class)
                    .addCallback(new AsyncCallback<TranslationDTO>() {
                        @Override
                        public void onSuccess(Object context, TranslationDTO request) {
                            // A null result shows nothing; otherwise the dialog is shown under a
                            // tag built from the class's toString.
                            if(request != null) {
                                TranslateDialogFragment translateUsDialogFragment = new TranslateDialogFragment();
                                translateUsDialogFragment.setTranslationDTO(request);
                                translateUsDialogFragment.show(ContextProvider.getActivityContext().getSupportFragmentManager(), TranslateDialogFragment.class.toString());
                            }
                        }
                    })
                    .execute();
        }
    }

    /**
     * Posts the suggestion with authorization; no callback is attached, so the outcome is not
     * observed here.
     */
    public static void Suggest(TranslationDTO translationDTO) {
        new HttpResultTask<Void>()
                .setContent(translationDTO)
                .setHasAuthorization(true)
                .setAffectsProgress(false)
                .setUrl("api/Translation/Suggest")
                .execute();
    }
}
