package es.fenralio.schoolmates;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * When a LinkSpan is clicked, <code>wasClicked</code> is set to true, and
 * <code>clickedUrl</code> is set to the stored link.
 */
public final class LinkSpan extends ClickableSpan {

    /**
     * Static, so all spans share one slot and the most recent click overwrites earlier ones.
     */
    public static String clickedUrl;

    /**
     * Never reset here. Whoever reads it must clear it to notice the next click.
     */
    public static boolean wasClicked = false;

    private final String url;

    public LinkSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        LinkSpan.clickedUrl = url;
        LinkSpan.wasClicked = true;
    }
}
