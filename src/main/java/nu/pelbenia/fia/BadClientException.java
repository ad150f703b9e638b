/*
 * Unchecked exception; both constructors pass straight to RuntimeException.
 */
package nu.pelbenia.fia;

public class BadClientException extends RuntimeException
{
  public BadClientException()
  {
    super();
  }
  public BadClientException(String m)
  {
    super(m);
  }
}
