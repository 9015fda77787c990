/*
 * Screen for creating a conversation. Its fields hold the title, room name and first message
 * inputs and a type choice shown by a secret button, a social button and a container. A
 * CreateGroupPresenter is built in onCreate from the saved state. Clicks, activity results and
 * state saving are forwarded to that presenter, which reads and changes the screen through the
 * CreateConversationView methods here.
 */
package es.fenralio.schoolmates.pm.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.pm.presenter.CreateGroupPresenter;
import es.fenralio.schoolmates.pm.presenter.GroupCreateContract;
import es.fenralio.schoolmates.pm.view.contract.CreateConversationView;

/**
 * Activity used to create a conversation group
 */
public class PMCreateConversationActivity extends Activity implements CreateConversationView {
	// Views
    private TextView title;
    private EditText roomName;
    private EditText firstMessage;
    /**
     * Container whose selected flag isTypeSelected reads; setTypeSelected keeps it equal to both
     * buttons.
     */
    private View typeLayout;
    private ImageButton secretButton;
    private ImageButton socialButton;

    // Presenter
	private GroupCreateContract presenter;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);

        // Init cache
        FeedMessageCache.initDatabase(this);


        // Init view
		setContentView(R.layout.activity_pmcreate_conversation);

        // Reference views
        this.title = (TextView) findViewById(R.id.txtTitle);
        // Every view is looked up before the presenter is built, so a presenter that uses the view
        // while it is being constructed finds these fields set.
        this.roomName = (EditText) findViewById(R.id.txtRoomName);
        this.firstMessage = (EditText) findViewById(R.id.txtFirstMessage);
        this.typeLayout = findViewById(R.id.layoutType);
        this.secretButton = (ImageButton) findViewById(R.id.btnCommentSecret);
        this.socialButton = (ImageButton) findViewById(R.id.btnCommentSocial);

        // Init presenter
        this.presenter = new CreateGroupPresenter(this, this, savedInstanceState);
    }

    /////////
    // IMPLEMENT VIEW CONTROLLER
	@Override
	public final void showTitle(String text) {
        // The text replaces the screen title.
        this.title.setText(text);
	}

	/**
	 * Ends without setResult, so a caller waiting for a result gets Android's default
	 * RESULT_CANCELED and can tell this apart from finishWithResult.
	 */
	@Override
	public final void close() {
        finish();
	}
    
	/**
	 * The activity makes no click decisions itself; the presenter tells views apart.
	 */
	@Override
	public void onClick(View view) {
		this.presenter.onClick(view);
	}
	
	////////////
	// IMPLEMENT ROOM NAME VIEW
	@Override
	public final String getRoomName() { return this.roomName.getText().toString(); }

    @Override
    public final String getFirstMessage() { return this.firstMessage.getText().toString(); }
    
    @Override
    public final void setRoomName(String text) { this.roomName.setText(text); }

    @Override
    public final void setFirstMessage(String text) { this.firstMessage.setText(text); }

	/**
	 * Returns RESULT_OK with no data intent, so the caller learns only that creation succeeded.
	 */
	@Override
	public final void finishWithResult() {
        this.setResult(RESULT_OK);
        finish();
	}

    /**
     * Only the request and result codes reach the presenter. The data intent is dropped and super
     * is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IGNORE data intent
        this.presenter.onPickMemberResult(requestCode, resultCode);
    }
    
    ///////////////
    // IMPLEMENT ROOM TYPE VIEW
	@Override
	public final void toggleSecret() {
        // Toggle type state
        this.setTypeSelected(!this.secretButton.isSelected());
	}

    /**
     * All three views get the same flag. This keeps toggleSecret, which reads the secret button,
     * in step with isTypeSelected, which reads the container.
     */
    @Override
    public final void setTypeSelected(boolean state) {
        this.secretButton.setSelected(state);
        this.socialButton.setSelected(state);
        this.typeLayout.setSelected(state);
    }

	@Override
	public final boolean isTypeSelected() {
        return this.typeLayout.isSelected();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super fills the bundle first and the presenter adds its state to the same bundle; that
        // bundle is handed back to the presenter constructor in onCreate.
        super.onSaveInstanceState(outState);
        this.presenter.onSaveState(outState);
    }
}
