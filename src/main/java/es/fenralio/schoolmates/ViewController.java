package es.fenralio.schoolmates;

import android.view.View;

/**
 * Shared contract for screens: clicks, the title, closing.
 */
public interface ViewController {
    void onClick(View v);
    void showTitle(String title);
    void close();
}
