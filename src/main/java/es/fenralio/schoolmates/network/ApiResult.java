/*
 * Carries a success flag, false by default, and an optional error, null until set.
 */
package es.fenralio.schoolmates.network;

public final class ApiResult
{
  public ApiError error;
  public Boolean success = Boolean.valueOf(false);
  
  {
    this.error = null;
  }
}
