/*
 * Callbacks a host activity implements to react to gallery fragment actions.
 */
package es.fenralio.schoolmates.main.gallery;

public interface GalleryCallbacks {

    void onRecordingCancelled();

    void onDeleteImage(String imagePath);

    void showImage(String imagePath);

    void hideControls();

    void showControls();
}
