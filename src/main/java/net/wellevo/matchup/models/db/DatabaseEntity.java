/*
 * Generic holder that pairs an entity payload with a numeric id and a timestamp string.
 */
package net.wellevo.matchup.models.db;

public class DatabaseEntity<T> {

    public T Entity;

    public int Id;

    public String Timestamp;

}
