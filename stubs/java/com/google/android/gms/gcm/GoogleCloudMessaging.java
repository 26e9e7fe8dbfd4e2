// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, not served on
// Maven Central). Push delivery is a device service: register() makes a registration id on this
// machine (kept until unregister()), nothing is ever pushed. Plain stand-in.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    /**
     * Any non-empty sender list gets the same id. The real call asks the GCM service for a token
     * for those senders.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IllegalArgumentException("No senderIds");
        if (registrationId == null)
            registrationId = "local-" + UUID.randomUUID().toString().replace("-", "");
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}
