/*
 * Retrofit interface for the translation server's REST API, created from RetrofitClient's shared
 * instance. Each method returns a Call that the view models run synchronously with execute() on a
 * pool thread, never on the UI thread. Paths are relative to the configured base URL, and callers
 * pass the last segment of each resource URI, taken with URIHelper.getLastBitFromUrl, rather than
 * the full URI.
 */
package net.wellevo.matchup.translate.services;

import net.wellevo.matchup.translate.models.LanguagesDTO;
import net.wellevo.matchup.translate.models.TermDTO;
import net.wellevo.matchup.translate.models.TermsUnitsDTO;
import net.wellevo.matchup.translate.models.TranslationProjectDTO;
import net.wellevo.matchup.translate.models.UpdateTermDTO;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.Path;
import retrofit.http.Query;

public interface PootleService {

    @GET("api/v1/languages/")
    Call<LanguagesDTO> getLanguages();

    @GET("api/v1/translation-projects/{project}/")
    Call<TranslationProjectDTO> getTranslationProject(@Path("project") String project);

    /**
     * state is sent as a query filter; LanguageViewModel passes 0, the value TermViewModel names
     * STATE_NOT_TRANSLATED.
     */
    @GET("api/v1/units/")
    Call<TermsUnitsDTO> getTerms(@Query("store") String store, @Query("state")int state);

    @GET("api/v1/units/")
    Call<TermsUnitsDTO> getTermUnits(@Query("store") String store);

    @GET("api/v1/units/{unit}/")
    Call<TermDTO> getTermUnit(@Path("unit") String unit);

    /**
     * Gson leaves null fields out of the body, but the int state is always sent, as 0 when it was
     * never set.
     */
    @PATCH("api/v1/units/{unit}/")
    Call<Void> updateUnit(@Path("unit") String unit, @Body UpdateTermDTO updateTermDTO);
}
