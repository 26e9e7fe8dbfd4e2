/*
 * Offers one static helper that takes the trailing id from a URI path.
 */
package net.wellevo.matchup.translate.common;

/**
 * Reads ids out of the translation server's resource URIs.
 */
public class URIHelper {

    /**
     * The last path segment, e.g. "12" for "/api/v1/units/12/"; a bare id comes back as it is.
     */
    public static String getLastBitFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        // The loop strips any number of trailing slashes, so "/units/12//" becomes "/units/12". A
        // string made only of slashes becomes empty, and the result is empty.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // With no slash, lastIndexOf gives -1 and the substring starts at 0, so the whole string
        // is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
