/*
 * Handles a tap on one suggested user. It replaces the partial mention the TagSuggestWatcher found
 * with " @name " and marks "@name" with a UserHighlightSpan carrying the user's id, also
 * registered with the watcher. A toast refuses the edit when the new text would reach the
 * watcher's maxLength or when the match no longer fits inside the current text. The watcher is
 * detached while the text changes and reattached at the end, so its callbacks do not run for this
 * edit.
 */
package es.fenralio.schoolmates.main.post;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;

public final class MentionClickListener implements View.OnClickListener {
    private final TagSuggestWatcher tagSuggestWatcher;
    private final EditText editText;
    private final long userId;
    private final String userName;

    public MentionClickListener(TagSuggestWatcher tagSuggestWatcher, EditText editText, long userId, String userName) {
        this.tagSuggestWatcher = tagSuggestWatcher;
        this.editText = editText;
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    public final void onClick(View view) {
        tagSuggestWatcher.dismissPopup();
        MentionMatch mentionMatch = tagSuggestWatcher.mentionMatch;
        String mention = "@".concat(String.valueOf(this.userName));
        String paddedMention = " ".concat(String.valueOf(mention)).concat(" ");
        // The new length is the current one plus the growth of the replacement: with 20
        // characters, match "@jo" (3) and name "joe", " @joe " is 6, so 20 + 3 = 23. Reaching
        // maxLength exactly is also rejected.
        int textLength = this.editText.length() + (paddedMention.length() - mentionMatch.text.length());
        int maxLength = tagSuggestWatcher.maxLength;
        if (textLength >= maxLength) {
            AppUtils.showToast(tagSuggestWatcher.activity, R.string.warn_exceed_word_limit);
            return;
        }
        SpannableStringBuilder editable = (SpannableStringBuilder) this.editText.getText();
        // The stored match may refer to text that has since shrunk, so its end is checked against
        // the current length before replacing.
        if (mentionMatch.start + mentionMatch.text.length() > editable.length()) {
            AppUtils.showToast(tagSuggestWatcher.activity, R.string.error_tag_index);
            return;
        }
        this.editText.removeTextChangedListener(tagSuggestWatcher);
        editable.replace(mentionMatch.start, mentionMatch.start + mentionMatch.text.length(), paddedMention);
        UserHighlightSpan userHighlightSpan = new UserHighlightSpan(Color.argb(255, 226, 241, 252), this.userId, mention);
        tagSuggestWatcher.addMention(userHighlightSpan);
        // start + 1 skips the leading space, so the span covers exactly "@name".
        editable.setSpan(userHighlightSpan, mentionMatch.start + 1, (mentionMatch.start + 1) + mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The match has been used, so it is cleared on the watcher.
        tagSuggestWatcher.mentionMatch = null;
        // setText moves the cursor, so the selection start is saved first and restored afterwards.
        int selectionStart = this.editText.getSelectionStart();
        this.editText.setText(editable);
        this.editText.setSelection(selectionStart);
        this.editText.addTextChangedListener(tagSuggestWatcher);
    }
}
