/*
 * Defines what the reply screen exposes to the code driving it: the layouts it fills, the
 * composer's text, cursor, mention span and tag watcher, the secret or social choice, the list and
 * banners, and finishing with a result. SubCommentActivity implements it on top of ViewController.
 */
package es.fenralio.schoolmates.main.comment.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import es.fenralio.schoolmates.ViewController;
import es.fenralio.schoolmates.main.comment.CommentImageSpan;
import es.fenralio.schoolmates.main.post.TagSuggestWatcher;

public interface SubCommentView extends ViewController {
    ViewGroup getContentLayout();

    ViewGroup getDetailLayout();

    ViewGroup getImagesLayout();

    String getCommentType();

    void showMediaButtons();

    void clearComment();

    void showKeyboard();

    void clearImages();

    CommentImageSpan getMentionSpan();

    void setCursorPosition(int cursor);

    EditText getCommentEditText();

    ViewGroup getMediaButtons();

    void finishWithResult();

    View getAdsTopView();

    View getAdsBottomView();

    boolean isSecret();

    void setSecret(boolean flag);

    /**
     * Sets which type controls show and the default type from the post's kind and the viewer's
     * relation to it.
     */
    void initTopComment(boolean isSecretPost,boolean isPostOwner,boolean areFriends);

    String getCommentText();

    ListView getListView();

    TagSuggestWatcher getCommentWatcher();

}
