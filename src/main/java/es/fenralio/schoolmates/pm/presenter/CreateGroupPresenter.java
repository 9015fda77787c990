/*
 * Drives the group creation form. It restores the room name, first message and type flag from
 * saved state, and toggles the type when any of the type controls is tapped. On Done it checks
 * that the name and message are non-empty, then opens the member picker for a result with request
 * code 2. The host passes the picker's result to onPickMemberResult and calls onSaveState so the
 * three fields survive recreation.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.pm.view.PMPickMemberActivity;
import es.fenralio.schoolmates.pm.view.contract.CreateConversationView;

public final class CreateGroupPresenter implements GroupCreateContract {
    private final Activity activity;
    /**
     * These three keys are written by onSaveState and read by the constructor. Renaming one on
     * only one side loses that field on recreation.
     */
    private final String messageKey = "KEY_MESSAGE";
    private final String roomNameKey = "KEY_ROOM_NAME";
    private final String typeKey = "KEY_TYPE";
    private final CreateConversationView view;

    public CreateGroupPresenter(Activity activity, CreateConversationView view, Bundle savedState) {
        this.activity = activity;
        this.view = view;
        this.view.showTitle(activity.getString(R.string.pm_create_group_title));
        // The type starts unselected, and saved state may override it below.
        this.view.setTypeSelected(false);
        if (savedState != null) {
            String roomName = savedState.getString(this.roomNameKey);
            // A missing key becomes an empty string, not null, so the isEmpty checks in onClick
            // stay valid.
            this.view.setRoomName(roomName == null ? "" : roomName);
            String message = savedState.getString(this.messageKey);
            this.view.setFirstMessage(message == null ? "" : message);
            this.view.setTypeSelected(savedState.getBoolean(this.typeKey, false));
        }
    }

    @Override
    public final void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.btnCommentSocial:
            case R.id.btnCommentSecret:
            case R.id.layoutType:
                this.view.toggleSecret();
                break;
            case R.id.btnReturn:
                this.view.close();
                break;
            case R.id.btnDone:
                // The name is checked before the message, so when both are empty only the name
                // warning shows.
                if (this.view.getRoomName().isEmpty()) {
                    AppUtils.showToast(this.activity, R.string.pm_warn_empty_group_title);
                } else if (this.view.getFirstMessage().isEmpty()) {
                    AppUtils.showToast(this.activity, R.string.pm_warn_empty_invite_msg);
                } else {
                    Intent intent = new Intent(this.activity, PMPickMemberActivity.class);
                    intent.putExtra("KEY_ROOM_NAME", this.view.getRoomName());
                    intent.putExtra("KEY_FIRST_MESSAGE", this.view.getFirstMessage());
                    intent.putExtra("KEY_IS_ANONYMOUS_GROUP", this.view.isTypeSelected());
                    // Request code 2 must match the check in onPickMemberResult, or a successful
                    // pick never finishes the form.
                    this.activity.startActivityForResult(intent, 2);
                }
                break;
            default:
        }
    }

    @Override
    public final void onPrepare() {
    }

    @Override
    public final void onPickMemberResult(int requestCode, int resultCode) {
        // The screen finishes only when the picker returns RESULT_OK. A cancelled picker
        // keeps the form open.
        if (this.view != null && requestCode == 2 && resultCode == Activity.RESULT_OK) {
            this.view.finishWithResult();
        }
    }

    @Override
    public final void onSaveState(Bundle outState) {
        // Saves the same three fields the constructor restores.
        if (this.view != null) {
            outState.putString(this.roomNameKey, this.view.getRoomName());
            outState.putString(this.messageKey, this.view.getFirstMessage());
            outState.putBoolean(this.typeKey, this.view.isTypeSelected());
        }
    }
}
