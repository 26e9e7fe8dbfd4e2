/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.wellevo.matchup;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "net.wellevo.matchup.permission.C2D_MESSAGE"; //$NON-NLS-1$;
    }
}
