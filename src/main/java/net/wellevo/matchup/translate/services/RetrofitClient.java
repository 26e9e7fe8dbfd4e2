/*
 * Lazily builds one Retrofit instance for the translation API, through the holder class idiom, on
 * the first getInstance() call. Every request passes through an OkHttp interceptor that adds a
 * User-Agent and a Basic Authorization header before it is sent. Response bodies are decoded into
 * the DTOs with Gson. The base URL comes from Config.getTranslateAddress() and is read once, when
 * the instance is built, so later config changes don't reach it.
 */
package net.wellevo.matchup.translate.services;

import android.util.Base64;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class RetrofitClient {

    private Retrofit client;


    private RetrofitClient() {
        OkHttpClient client = new OkHttpClient();
        // The interceptor runs for every call; header() replaces any existing value of a header
        // instead of adding a second one.
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                String userAndPassword = "anonymous:anonymous";
                // NO_WRAP keeps the Base64 text on one line; the default flag adds a line break,
                // which is not allowed in a header value.
                String basicAuth = "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
                Request request = original.newBuilder()
                        .header("User-Agent", "Matchup")
                        .header("Authorization",basicAuth)
                        .build();

                return chain.proceed(request);
            }
        });

        this.client = new Retrofit.Builder()
                .baseUrl(net.wellevo.matchup.config.Config.getTranslateAddress())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }

    public static Retrofit getInstance(){
        // InstanceHolder is loaded only when this runs, so the client is built on first use, and
        // JVM class initialisation makes that thread-safe.
        return  InstanceHolder.instance.client;
    }

    private static class InstanceHolder {
        public static final RetrofitClient instance = new RetrofitClient();
    }
}
