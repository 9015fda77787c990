/*
 * Marks an HttpRequestTask cancelled without interrupting it, then aborts its OkHttp call if one
 * has started.
 */
package es.fenralio.schoolmates.network;

import android.os.AsyncTask;

public final class CancelTask
  extends AsyncTask
{
  protected final Object doInBackground(Object[] params)
  {
    HttpRequestTask task = ((HttpRequestTask[]) params)[0];
    task.cancel(false);
    if (task.call != null) {
      task.call.cancel();
    }
    return null;
  }
}
