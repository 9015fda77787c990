/*
 * Receives progress values forwarded by HttpRequestTask.onProgressUpdate.
 */
package es.fenralio.schoolmates.network;

public abstract interface ProgressListener
{
  public abstract void onProgress(Long progress);
}
