/*
 * Exception type that carries a message together with the exception that caused it.
 */
package net.wellevo.matchup.http.apache;

public class RetryException extends Exception {
  public RetryException(String msg, Exception ex) {
    super(msg, ex);
  }
}
