package net.wellevo.matchup.common;

/**
 * Command with an optional guard; CanExecute allows everything unless it is overridden.
 */
public abstract class DelegateCommand<T> {
    public Boolean CanExecute(T object) {
        return true;
    }

    public abstract void Execute(T object);
}
