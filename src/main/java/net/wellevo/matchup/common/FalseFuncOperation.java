package net.wellevo.matchup.common;

/**
 * Func that always yields false.
 */
public class FalseFuncOperation implements Func<Boolean> {
    @Override
    public Boolean get() {
        return false;
    }
}
