package net.wellevo.matchup.http.apache;

/**
 * Result task named by one type argument. It extends the raw RetrieveHttpResultTask, so a builder
 * chain started here fits whatever RetrieveHttpResultTask<C, T, R> its caller declares.
 */
public class HttpResultTask<R> extends RetrieveHttpResultTask {
}
