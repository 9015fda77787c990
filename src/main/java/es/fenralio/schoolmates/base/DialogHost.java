/*
 * Operations for one progress dialog and one alert dialog on a screen, plus the views and pending
 * dialog that the implementer keeps for them.
 */
package es.fenralio.schoolmates.base;

import android.view.ViewGroup;

/**
 * Interface for holding dialog functionality
 */
public interface DialogHost {

	public void showProgress(String text, boolean cancellable);

	public void hideProgress();

	public void showDialog(android.support.v7.app.AlertDialog dialog);

	public void dismissDialog();

	public void setTopView(ViewGroup view);

	public void setBottomView(ViewGroup view);

	public void setPendingDialog(android.support.v7.app.AlertDialog dialog);

}
