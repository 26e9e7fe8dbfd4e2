/*
 * `Func` that always yields true.
 */
package net.wellevo.matchup.common;

public class TrueFuncOperation implements Func<Boolean> {
    @Override
    public Boolean get() {
        return true;
    }
}
