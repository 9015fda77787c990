/*
 * Callbacks for selecting, adding or removing an entry by uid.
 */
package es.fenralio.schoolmates.main.listener;

public interface IdListener {
    void onSelect(long uid);

    void onAdd(long uid);

    void onRemove(long uid);
}
