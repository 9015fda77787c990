/*
 * Handles the choice picked in a post's share dialog, by position: 0 forwards the post inside the
 * app, 1 opens the Facebook share dialog, 2 opens a messaging app through a text URL, 3 opens the
 * system share chooser and 4 copies the post link. When isForward holds, the shared key, text,
 * image and author come from the original post rather than the forward. The private helpers build
 * the common pieces: the post URL, text cut to 250 characters, a from/to or author line, and one
 * combined plain-text message.
 */
package es.fenralio.schoolmates.main.post;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.profile.School;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class PostShareListener implements DialogInterface.OnClickListener {
    private final String tag = this.getClass().getSimpleName();
    private final GalleryActivity activity;
    private final Post post;
    /**
     * Texts longer than this are cut to exactly this many characters and followed by six dots.
     */
    private final int maxTextLength = 250;

    PostShareListener(GalleryActivity activity, Post post) {
        this.activity = activity;
        this.post = post;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: // go forward
                Intent intent = new Intent(activity, NewPostActivity.class);
                intent.putExtra("KEY_IS_FORWARD", true);
                // Forwarding a post that is itself a forward targets its original post rather than
                // the forward; otherwise the post's own id is used.
                long originalPostId = isForward() ? post.original_post_id : post.id;
                intent.putExtra("KEY_ORIGINAL_POST_ID", originalPostId);
                activity.startActivity(intent);
                break;
            case 1: // open in fb
                // Nothing is shown unless the network check passes and the share dialog can show
                // link content.
                if (AppUtils.checkNetwork(activity)
                        && ShareDialog.canShow(ShareLinkContent.class)) {
                    String imageUrl = null;

                    if (isForward()) {
                        boolean gotImage = false;
                        ImageItem imageData = null;
                        // Only the first image of the list is shared.
                        if (post.original_post.img_list != null && !post.original_post.img_list.isEmpty()) {
                            imageData = post.original_post.img_list.get(0);
                            gotImage = true;
                        }
                        if (gotImage) {
                            imageUrl = ImageUtils.buildHttpUrl(imageData.img_host, imageData.img_url);
                        }
                    } else {
                        boolean gotImage = false;
                        ImageItem imageData = null;
                        if (post.img_list != null && !post.img_list.isEmpty()) {
                            imageData = post.img_list.get(0);
                            if (imageData != null) {
                                gotImage = true;
                            }
                        }
                        if (gotImage) {
                            imageUrl = ImageUtils.buildHttpUrl(imageData.img_host, imageData.img_url);
                        }
                    }

                    // Without an image a fixed logo URL is used, so the shared link always carries
                    // a picture.
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = "https://app.example/static/img/logo_large.png";
                    }

                    if (imageUrl != null) {
                        if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                            imageUrl = "http://" + imageUrl;
                        }
                    }

                    final Uri imageUri = Uri.parse(imageUrl);


                    final String postUrl = getPostUrl();

                    ShareDialog shareDialog = activity.shareDialog;
                    // The description is the truncated text on one line, with newlines turned into
                    // spaces, then a blank line and the from/to or author line.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(postUrl))
                            .setContentDescription(getTruncatedText().replace("\n", " ")
                                    + "\n\n" + getShareDescription())
                            .setContentTitle(activity.getString(R.string.schoolmates))
                            .setImageUrl(imageUri)
                            .build();
                    shareDialog.show(content);
                }

                break;
            case 2: // open in line
                if (AppUtils.checkNetwork(activity)) {
                    // The whole share text goes into the URL path, so spaces and newlines are sent
                    // percent-encoded.
                    String encodedText = urlEncode(getShareText());

                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://line.me/R/msg/text/"
                            + encodedText));
                    activity.startActivity(it);
                }
                break;
            case 3: // more
                Context context = activity;
                String subject = activity.getString(R.string.schoolmates);
                String text = getShareText();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser lists the apps that accept plain text, with the app name used both
                // as subject and as chooser title.
                context.startActivity(Intent.createChooser(sendIntent,
                        subject));
                break;
            case 4: // copy link
                AppUtils.copyToClipboard(activity, getPostUrl());
                AppUtils.showToast(activity, R.string.share_copied_link_to_clipboard);
                break;
            default:
                break;
        }
    }

    private String getTruncatedText() {
        String text;
        if (isForward()) {
            text = post.original_post.text;
        } else {
            text = post.text;
        }

        // Example: a 300-character text becomes its first 250 characters plus "......"; a text of
        // 250 characters or fewer is returned unchanged.
        if (text.length() > maxTextLength) {
            text = text.substring(0, maxTextLength) + "......";
        }

        return text;
    }

    private String getPostUrl() {
        return "https://app.example/post/" + (isForward() ? post.original_post.key : post.key);
    }

    private boolean isForward() {
        // Both the id and the loaded post object must be present; an id alone is treated as a
        // normal post.
        return post.original_post_id != null && post.original_post != null;
    }

    private String getShareDescription() {
        Post p;
        if (isForward()) {
            p = post.original_post;
        } else {
            p = post;
        }
        String postUserName = p.name;
        String description;
        // Anonymous posts describe the sending and receiving schools instead of the author; when
        // only to-names exist the line still has a "from" part, which is empty.
        if (PostTypeUtils.isAnonymous(p.post_type)) {

            String toNames = formatUserNames(p.tag_list.to);
            String fromNames = formatUserNames(p.tag_list.from);
            if (toNames.isEmpty() && fromNames.isEmpty()) {
                description = activity.getString(R.string.from)
                        + ": " + activity.getString(R.string.some_school);
            } else if (toNames.isEmpty()) {
                description = activity.getString(R.string.from)
                        + ": " + fromNames;
            } else {
                description = activity.getString(R.string.from)
                        + ": " + fromNames
                        + " \n" + activity.getString(R.string.to)
                        + ": " + toNames;
            }

        } else {
            // A missing author name falls back to the generic school string.
            if (postUserName == null) {
                description = activity.getString(R.string.share_author)
                        + " " + activity.getString(R.string.some_school);
            } else {
                description = activity.getString(R.string.share_author) + " " + postUserName;
            }
        }
        return description;
    }

    /**
     * Joins the short names of cached schools with ", ", e.g. tags with ids "12", "x" and "7"
     * where 12 and 7 are cached give the name of 12, a comma, then the name of 7; null tags, null
     * ids, non-numeric ids and ids absent from the cache are skipped, and a null list gives an
     * empty string.
     */
    private static String formatUserNames(List<PostTag> userTags) {
        StringBuilder sb = new StringBuilder();
        if (userTags != null) {
            int len = userTags.size();
            for (int i = 0; i < len; ++i) {
                PostTag userTag = userTags.get(i);
                if (userTag != null) {
                    String uid = userTag.id;
                    if (uid != null) {
                        Long userUid = null;
                        try {
                            userUid = Long.valueOf(userTag.id);
                        } catch (NumberFormatException e) {
                        }
                        if (userUid != null) {
                            School user = FeedMessageCache.getSchoolInfo(userUid);
                            if (user != null) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(user.short_name);
                            }
                        }
                    }
                }
            }//end for
        }
        return sb.toString();
    }

    private String getShareText() {
        String text;
        // Lines are: the share title, the post URL, the description, a blank line, then the
        // truncated text.
        text = activity.getString(R.string.share_content_title) + "\n"
                + getPostUrl() + "\n"
                + getShareDescription() + "\n"
                + "\n"
                + getTruncatedText();
        return text;
    }

    /**
     * A null input gives an empty string. URLEncoder uses form encoding, so its '+' for a space is
     * turned into %20, which a URL path needs.
     */
    private static String urlEncode(String str) {
        String encodedStr;
        try {
            if (str != null) {
                encodedStr = URLEncoder.encode(str, "UTF-8").replace("+", "%20");
            } else {
                encodedStr = "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedStr = str.replace("\n", " ");
        }

        return encodedStr;
    }
}
