/*
 * Screen for picking a member. A fresh start shows the layout and hands the launching intent to a
 * PickMemberPresenter, which supplies the list adapter and later ends the screen through
 * finishWithResult or close. An instance restored from saved state finishes at once, before any
 * view or presenter is set, because this screen keeps no state of its own. Clicks and activity
 * results go to the presenter.
 */
package es.fenralio.schoolmates.pm.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.pm.presenter.ActivityResultHandler;
import es.fenralio.schoolmates.pm.presenter.PickMemberPresenter;
import es.fenralio.schoolmates.pm.view.contract.PickMemberView;

/**
 * Activity used to pick a member
 */
public class PMPickMemberActivity extends Activity implements PickMemberView {
	// Views
    private TextView title;
    private ListView listView;

    // Presenter
	private ActivityResultHandler presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before the early finish, as Android requires.
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);

        // Finish when restored from a saved state
        if (savedInstanceState != null) { finish(); return; }

        // Init cache
        FeedMessageCache.initDatabase(this);

        // Init view
		setContentView(R.layout.activity_pmpick_member);

        // Reference views
        this.title = (TextView) findViewById(R.id.txtTitle);
        this.listView = (ListView) findViewById(R.id.listView);
        
        // Init presenter
        this.presenter = new PickMemberPresenter(this, this.getIntent(), this);
    }

   

    //////////////////
    // IMPLEMENT VIEW CONTROLLER
	@Override
	public final void showTitle(String text) {
        this.title.setText(text);
	}

	@Override
	public final void close() {
        finish();
	}
	
	@Override
	public void onClick(View view) {
		this.presenter.onClick(view);
	}
	/////////////////
	
	//////////////
	// IMPLEMENT PICK MEMBER VIEW
	@Override
	public final void setAdapter(ListAdapter adapter) {
		this.listView.setAdapter(adapter);
	}
	
	/**
	 * RESULT_OK carries no data intent here; anything the caller needs has to come from elsewhere.
	 */
	@Override
	public final void finishWithResult() {
		this.setResult(RESULT_OK);
		finish();
	}
    //////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The whole result, data included, goes to the presenter; super is not called.
        this.presenter.onActivityResult(requestCode, resultCode, data);
    }
}
