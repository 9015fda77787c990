/*
 * Declares the calls a comment screen forwards to its presenter: lifecycle pause and refresh, back
 * handling, activity results, image and recording actions, and notices of edited or deleted
 * comments and timed bus events.
 */
package es.fenralio.schoolmates.main.comment.presenter;

import android.content.Intent;

import es.fenralio.schoolmates.model2.TimedFlag;
import es.fenralio.schoolmates.pm.presenter.PresenterBase;

public interface CommentPresenter extends PresenterBase {
    void showImage(String imageUrl);

    void pause();

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void onCommentEdited(final long commentId);

    void onDeleteImage(String file);

    void refresh();

    void onCommentDeleted(final long commentId);

    void handleBack();

    long getPostId();

    void onRecordingCancelled();

    void handleEvent(final TimedFlag event);
}
