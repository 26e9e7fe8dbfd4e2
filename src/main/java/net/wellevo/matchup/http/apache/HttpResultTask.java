package net.wellevo.matchup.http.apache;

/**
 * Result task whose intermediate and final types are the same.
 */
public class HttpResultTask<C, R> extends RetrieveHttpResultTask<C, R, R> {
}
