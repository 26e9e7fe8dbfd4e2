/*
 * Subclasses MatchupApplication and only calls the inherited onCreate.
 */
package net.wellevo.matchup.common.video;

import net.wellevo.matchup.activities.MatchupApplication;

public class MatchupVideoApplication extends MatchupApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
