/*
 * A background color span that also stores a numeric key, readable within this package, and a
 * private label.
 */
package es.fenralio.schoolmates.main.post;

import android.text.style.BackgroundColorSpan;

public class UserHighlightSpan extends BackgroundColorSpan {
    final long highlightKey;
    private final String highlightLabel;

    public UserHighlightSpan(int color, long key, String label) {
        super(color);
        this.highlightKey = key;
        this.highlightLabel = label;
    }
}
