/*
 * Text field that moves the caret and selection out of the area before the end of the first
 * CommentImageSpan in its text.
 */
package es.fenralio.schoolmates.main.comment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

public class CommentEditText extends EditText {
    public CommentEditText(Context context) {
        super(context);
    }

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CommentEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Editable spannableString = getText();
        CommentImageSpan chatImageSpanArr[] = spannableString.getSpans(0, length(), CommentImageSpan.class);

        if (chatImageSpanArr != null && chatImageSpanArr.length > 0) {
            int iChatSpanEnd = spannableString.getSpanEnd(chatImageSpanArr[0]);
            // Example: with the span ending at 5 in a 10-character text, a caret at 3 or a
            // selection from 2 to 8 becomes a caret at 6, one past the span's end; if the span
            // ends the text, the caret goes to the span's end itself.
            if (selStart < iChatSpanEnd || selEnd < iChatSpanEnd) {
                setSelection((iChatSpanEnd + 1 <= length() ? iChatSpanEnd + 1 : iChatSpanEnd));
                // Returning skips super; setSelection reports the moved selection through this
                // method again, and that second call passes the check.
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }
}
