/*
 * Holds the views of one chat message row and fills them from message data. The bind methods set
 * the text and sender name, rebuild the thumbnails and set up audio. The static helpers build
 * retry, click and long-click listeners that pass the message id and this holder to a
 * TitleUpdateListener or MessageSelectionListener. Each bind sets visibility on both branches, so
 * a recycled row keeps nothing from its previous message.
 */
package es.fenralio.schoolmates.pm.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.Image;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.AudioControls;
import es.fenralio.schoolmates.main.post.MediaItem;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.pm.callback.MessageSelectionListener;
import es.fenralio.schoolmates.pm.callback.TitleUpdateListener;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.TextLinkifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Views of one message row (item_message_self or item_message_other). Views a layout lacks stay
 * null: the sender name exists only for others' messages, the retry view only for one's own.
 */
public final class ChatItem {
    public final TextView messageView;
    public final View bubbleView;
    public final TextView dateView;
    public final TextView nameView;
    public final ViewGroup imagesLayout;
    public final View retryView;
    public final AudioControls audioHolder;

    public ChatItem(View v) {
        messageView = (TextView) v.findViewById(R.id.txtMessage);
        bubbleView = v.findViewById(R.id.layoutBubble);
        dateView = (TextView) v.findViewById(R.id.txtDate);
        nameView = (TextView) v.findViewById(R.id.txtName);
        imagesLayout = (ViewGroup) v.findViewById(R.id.layoutImages);
        retryView = v.findViewById(R.id.btnRetry);
        audioHolder = new AudioControls(v.findViewById(R.id.layoutMedia), null, null);
    }

    /**
     * Binds another user's message. The name shows only on the first row of a run by the same
     * sender, and never in secret or one-to-one rooms.
     */
    public void bindSender(Context context, boolean isSecret, boolean isOneToOne, String name, String text,
                           boolean isNewSender) {
        // Null or empty text hides the text view, so a message with only images or audio shows no
        // empty line; otherwise the text goes through TextLinkifier.
        if (text != null && !text.isEmpty()) {
            messageView.setVisibility(View.VISIBLE);
            TextLinkifier.setLinkedText(context, messageView, text);
        } else {
            messageView.setVisibility(View.GONE);
        }
        // For example, the first row of a run in a group room with a non-null name shows the name.
        // The same sender's next row hides it, and so does any row in a secret or one-to-one room.
        boolean showName = isNewSender && !isSecret && !isOneToOne && name != null;
        // The text is also cleared when hidden, so a recycled row holds no earlier sender's name.
        nameView.setText(showName ? name : "");
        nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the retry view for a failed message; a tap resends it by its app message id.
     */
    public static void updateRetryView(final TitleUpdateListener listener, ChatItem item, boolean failed,
                                      final String appMessageId) {
        // Call this only with the row layout that has a retry view, since retryView is null in the
        // other layout.
        item.retryView.setVisibility(failed ? View.VISIBLE : View.GONE);
        // The click listener is removed when the message has not failed, so a recycled row cannot
        // resend an earlier message.
        item.retryView.setOnClickListener(!failed ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetryMessage(appMessageId);
            }
        });
    }

    public static View.OnLongClickListener createLongClickListener(final ChatItem item,
                                                                   final MessageSelectionListener listener, final Long id) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (id != null) {
                    listener.onMessageSelected(id, item);
                }
                // The long press is always consumed, even with a null id, so it never also fires
                // the row's click listener.
                return true;
            }
        };
    }

    /**
     * A tap toggles the row only while selection mode is on.
     */
    public static View.OnClickListener createClickListener(final ChatItem item,
                                                           final MessageSelectionListener listener, final Long id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection state is read at tap time, so one listener serves the row before and
                // after selection mode starts.
                if (id != null && listener.isSelectionEnabled()) {
                    listener.onMessageToggled(id, item);
                }
            }
        };
    }

    /**
     * One square thumbnail per image; a tap opens the zoomed gallery.
     */
    public void bindImages(GalleryActivity gallery, List<Image> images) {
        // Old thumbnails are removed first, because the row may be recycled from a message with
        // other images.
        imagesLayout.removeAllViews();
        if (images == null || images.isEmpty()) {
            imagesLayout.setVisibility(View.GONE);
            return;
        }
        imagesLayout.setVisibility(View.VISIBLE);
        // The two lists run in parallel with one index per image. The thumbnail URL uses the
        // thumbnail host and the full URL the image host, both with the same image path.
        ArrayList<String> thumbs = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (Image image : images) {
            thumbs.add(ImageUtils.buildHttpUrl(image.getThumbnail_host(), image.getImg_url()));
            urls.add(ImageUtils.buildHttpUrl(image.getImg_host(), image.getImg_url()));
        }
        // Each thumbnail is a square with this dimension in pixels as both width and height.
        int size = gallery.getResources().getDimensionPixelSize(R.dimen.pm_image_width_in_dp);
        for (int i = 0; i < images.size(); i++) {
            ImageView img = new ImageView(gallery);
            imagesLayout.addView(img, new LinearLayout.LayoutParams(size, size));
            ImageUtils.displayImage(gallery, thumbs, urls, i, img, ImageUtils.DisplayContext.IN_PM, null);
        }
    }

    public void bindMedia(GalleryActivity gallery, AudioPlayer player, ArrayList<MediaItem> medias,
                          String pendingAudioPath) {
        // The audio controls are shown only when setupAudio returns true.
        audioHolder.setVisible(PostTypeUtils.setupAudio(gallery, player, audioHolder, medias, pendingAudioPath));
    }
}
