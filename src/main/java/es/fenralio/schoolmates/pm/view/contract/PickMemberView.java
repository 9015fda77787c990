/*
 * Contract for the member picker: take a list adapter and finish with a success result.
 */
package es.fenralio.schoolmates.pm.view.contract;

import android.widget.ListAdapter;

import es.fenralio.schoolmates.ViewController;

public interface PickMemberView extends ViewController {

	void setAdapter(ListAdapter adapter);
	void finishWithResult();
}
