package es.fenralio.schoolmates.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.fetch.Fetcher;
import es.fenralio.schoolmates.main.listener.LinkOpener;

/**
 * Base of the row holders that show a link-preview card: the card, its image, title and address,
 * and a progress view while the page is fetched. It also keeps the pending fetch so a recycled row
 * can cancel it.
 */
public class LinkPreviewHolder {
    /**
     * True from the start of a fetch until its preview is shown; LinkOpener ignores clicks then.
     */
    public boolean loading = false;

    View previewLayout;
    ImageView previewImage;
    TextView previewTitle;
    TextView previewUrl;
    View previewProgress;

    private Fetcher.FetchTask previewTask;

    public LinkPreviewHolder() {
    }

    /**
     * Finds the preview card's views under root. A null root, or a layout without a card, leaves
     * them null, and the preview calls then do nothing.
     */
    public static void bindViews(LinkPreviewHolder holder, View root) {
        if (holder == null || root == null) {
            return;
        }
        holder.previewLayout = root.findViewById(R.id.layoutLinkPreview);
        holder.previewImage = (ImageView) root.findViewById(R.id.imgLinkPreview);
        holder.previewTitle = (TextView) root.findViewById(R.id.txtLinkPreviewTitle);
        holder.previewUrl = (TextView) root.findViewById(R.id.txtLinkPreviewUrl);
        holder.previewProgress = root.findViewById(R.id.progLinkPreview);
    }

    /**
     * A click on the card opens url; a null url removes the click handler.
     */
    public void setOnLinkClick(Context context, String url) {
        if (previewLayout != null) {
            previewLayout.setOnClickListener(url != null ? new LinkOpener(context, url, this) : null);
        }
    }

    public void setPreviewVisible(boolean visible) {
        if (previewLayout != null) {
            previewLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the card with the address and a progress view while the page is fetched.
     */
    public void setWaitingPreview(String url) {
        loading = true;
        setPreviewVisible(true);
        if (previewProgress != null) {
            previewProgress.setVisibility(View.VISIBLE);
        }
        if (previewTitle != null) {
            previewTitle.setText("");
            previewTitle.setVisibility(View.GONE);
        }
        if (previewUrl != null) {
            previewUrl.setText(url);
        }
        if (previewImage != null) {
            previewImage.setImageDrawable(null);
            previewImage.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the card with the page's title, address and image. A missing title or image hides that
     * part of the card.
     */
    public void showPreview(String title, String url, String imageUrl) {
        loading = false;
        setPreviewVisible(true);
        if (previewProgress != null) {
            previewProgress.setVisibility(View.GONE);
        }
        if (previewTitle != null) {
            previewTitle.setText(title != null ? title : "");
            previewTitle.setVisibility(title != null && !title.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (previewUrl != null) {
            previewUrl.setText(url);
        }
        if (previewImage != null) {
            if (imageUrl != null && !imageUrl.isEmpty()) {
                previewImage.setVisibility(View.VISIBLE);
                ImageUtils.displaySimpleImage(imageUrl, previewImage);
            } else {
                previewImage.setImageDrawable(null);
                previewImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the pending fetch, cancelling the previous one; null just cancels it.
     */
    public void setPreviewTask(Fetcher.FetchTask task) {
        if (previewTask != null && previewTask != task) {
            previewTask.cancel(true);
        }
        previewTask = task;
        if (task == null) {
            loading = false;
        }
    }

    /**
     * Clears the card for a recycled row: the pending fetch is cancelled and the texts and image
     * are emptied. Visibility is left to the caller.
     */
    public void resetPreview() {
        setPreviewTask(null);
        if (previewTitle != null) {
            previewTitle.setText("");
        }
        if (previewUrl != null) {
            previewUrl.setText("");
        }
        if (previewImage != null) {
            previewImage.setImageDrawable(null);
        }
        if (previewProgress != null) {
            previewProgress.setVisibility(View.GONE);
        }
    }
}
