/*
 * Builds the base addresses of the servers the app talks to from Java system properties. Unset
 * properties fall back to paths under one local address whose port comes from matchup.port. Each
 * getter reads the properties on every call, so a property set later takes effect on the next
 * call.
 */
package net.wellevo.matchup.config;

/**
 * Server addresses, each ending in "/". They are read from Java system properties and default to
 * the stub server on this machine (port from "matchup.port", 8085 if unset).
 */
public class Config {

    private static String getLocalAddress() {
        return "http://127.0.0.1:" + System.getProperty("matchup.port", "8085") + "/";
    }

    /** The API server and SignalR hubs; property "matchup.host". */
    public static String getHostAddress() {
        return System.getProperty("matchup.host", getLocalAddress());
    }

    /** The identity server (captcha, login, password); property "matchup.idsrv". */
    public static String getIdsrvHostAddress() {
        return System.getProperty("matchup.idsrv", getLocalAddress() + "idsrv/");
    }

    /** Image storage under the API host, addressed as {userId}/images/{imageId}. */
    public static String getStorageAddress() {
        // Appends to the host address as given, so a matchup.host value must end in "/" for this
        // to form a path.
        return getHostAddress() + "storage/";
    }

    /** The translation server used by the translate tool; property "matchup.translate". */
    public static String getTranslateAddress() {
        return System.getProperty("matchup.translate", getLocalAddress() + "translate/");
    }
}
