/*
 * Fetches one URL with a plain GET on a background thread and passes the body text, together with
 * the caller's tag, to a ResultListener on the main thread. Each task owns its own OkHttp client,
 * set up with the same timeouts as the shared API client.
 */
package es.fenralio.schoolmates.network;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class UrlFetchTask
  extends AsyncTask
{
  private ResultListener listener;

  private OkHttpClient client = new OkHttpClient();

  private String tag = null;

  private String url;

  protected final Object doInBackground(Object[] params)
  {
    return fetchBody();
  }

  /**
   * result may be null; the tag lets one listener tell several fetches apart.
   */
  protected final void onPostExecute(Object result)
  {
    String body = (String)result;
    if (this.listener != null) {
      this.listener.onResult(body, this.tag);
    }
  }

  public UrlFetchTask(String url, String tag, ResultListener listener)
  {
    this.url = url;
    this.tag = tag;
    this.listener = listener;
    this.client.setReadTimeout(20000L, TimeUnit.MILLISECONDS);
    this.client.setWriteTimeout(15000L, TimeUnit.MILLISECONDS);
    this.client.setConnectTimeout(20000L, TimeUnit.MILLISECONDS);
  }

  /**
   * Returns the body of any reply whatever its status code, and null on IOException or when there
   * is no body.
   */
  private String fetchBody()
  {
    Request.Builder builder = new Request.Builder().url(this.url).get();
    try
    {
      if (this.client != null)
      {
        Response response = this.client.newCall(builder.build()).execute();
        if ((response != null) && (response.body() != null)) {
          return response.body().string();
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }
}
