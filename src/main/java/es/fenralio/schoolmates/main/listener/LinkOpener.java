/*
 * Opens a tapped link after URLUtils gives it an http scheme. The tap is ignored when the url, the
 * context or the preview holder is null, and also while the preview holder is still loading.
 */
package es.fenralio.schoolmates.main.listener;

import android.content.Context;
import android.view.View;

import es.fenralio.schoolmates.URLUtils;
import es.fenralio.schoolmates.main.LinkPreviewHolder;

public final class LinkOpener implements View.OnClickListener {

    private final String url;
    private final Context context;
    private LinkPreviewHolder screen;

    public LinkOpener(Context context, String url, LinkPreviewHolder screen) {
        this.context = context;
        this.url = url;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        if (url != null && context != null && screen != null && !screen.loading) {
            String validUrl = URLUtils.withHttpScheme(url);
            URLUtils.openLink(context, validUrl);
        }
    }
}
