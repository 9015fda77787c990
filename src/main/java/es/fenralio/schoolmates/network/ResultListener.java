/*
 * Receives the fetched body text, possibly null, and the tag given to UrlFetchTask.
 */
package es.fenralio.schoolmates.network;

public abstract interface ResultListener
{
  public abstract void onResult(String result, String tag);
}
