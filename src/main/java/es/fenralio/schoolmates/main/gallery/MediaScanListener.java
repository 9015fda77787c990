/*
 * Client for a MediaScannerConnection that scans one copied file once connected, then disconnects
 * when the scan of that same path finishes. It reads the connection from the owning
 * PhotoDownloader's scanner field, which copyToGallery sets before it connects.
 */
package es.fenralio.schoolmates.main.gallery;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
    final String path;
    final PhotoDownloader photoDownloader;

    MediaScanListener(PhotoDownloader photoDownloader, String path) {
        this.photoDownloader = photoDownloader;
        this.path = path;
    }

    @Override
    public final void onMediaScannerConnected() {
        if (this.photoDownloader.scanner != null && this.photoDownloader.scanner.isConnected()) {
            this.photoDownloader.scanner.scanFile(this.path, null);
        }
    }

    @Override
    public final void onScanCompleted(String scannedPath, Uri uri) {
        // A completed scan of any other path leaves the connection open.
        if (this.photoDownloader.scanner != null && this.photoDownloader.scanner.isConnected() && scannedPath.equals(this.path)) {
            this.photoDownloader.scanner.disconnect();
        }
    }
}
