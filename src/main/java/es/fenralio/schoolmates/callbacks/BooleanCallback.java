/*
 * Single-method callback that receives a boolean result.
 */
package es.fenralio.schoolmates.callbacks;

public interface BooleanCallback
{
	public void onResult(boolean value);
}
