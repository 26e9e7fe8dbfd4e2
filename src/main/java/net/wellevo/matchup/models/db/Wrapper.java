/*
 * Generic single-field holder whose constructor stores the given value in Data.
 */
package net.wellevo.matchup.models.db;

public class Wrapper<T> {

    public Wrapper(T data){
        Data = data;
    }

    public T Data;

}
