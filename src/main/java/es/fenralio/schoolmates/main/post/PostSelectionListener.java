package es.fenralio.schoolmates.main.post;

/**
 * One callback, onSelected, which hands the implementer the chosen Post object.
 */
public interface PostSelectionListener {
    void onSelected(Post post);
}
