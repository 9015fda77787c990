package es.fenralio.schoolmates.main.post;

/**
 * A mention being typed: the text from '@' up to the cursor and where it starts in the input.
 */
final class MentionMatch {
    final CharSequence text;
    final int start;

    MentionMatch(CharSequence text, int start) {
        this.text = text;
        this.start = start;
    }

    @Override
    public String toString() {
        return "MentionMatch{text=" + text + ", start=" + start + "}";
    }
}
