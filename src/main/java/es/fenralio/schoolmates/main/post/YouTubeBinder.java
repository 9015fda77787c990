/*
 * Shows a YouTube link preview inside a post or comment row. The two public methods pull the
 * matching views out of their holder and pass them to renderYoutube, which either hides the
 * preview or shows the link, loads the thumbnail and wires a click that plays the video in an
 * in-app player fragment or else opens the link. The link text is then replaced by the title,
 * taken from FeedMessageCache when cached or else from a background fetch of the video API, whose
 * result is applied only if the text view's tag still names the same link.
 */
package es.fenralio.schoolmates.main.post;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.Link;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.URLUtils;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.YoutubePlayerFragment;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.network.ResultListener;
import es.fenralio.schoolmates.network.UrlFetchTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YouTubeBinder {
    public static void bindPostYoutube(final GalleryActivity activity, final YouTubeInfo
            youtubeInfo, final PostViewHolder holder) {
        boolean earlyStop = false;
        // A null holder sets earlyStop, so renderYoutube gets null views and changes nothing on
        // screen.
        if (holder == null) {
            earlyStop = true;
        }

        renderYoutube(activity, youtubeInfo, earlyStop ? null : holder.youtubeLayout,
                earlyStop ? null : holder.youtubeText, earlyStop ? null : holder.youtubeImage, earlyStop);

    }

    public static void bindCommentYoutube(final GalleryActivity activity, final YouTubeInfo
            youtubeInfo, final CommentViewHolder holder) {
        boolean earlyStop = false;
        if (holder == null) {
            earlyStop = true;
        }
        renderYoutube(activity, youtubeInfo, earlyStop ? null : holder.youtubeLayout,
                earlyStop ? null : holder.youtubeTextView, earlyStop ? null : holder.youtubeImageView, earlyStop);
    }

    private static void renderYoutube(final GalleryActivity activity, final YouTubeInfo
            youtubeInfo,
                                      final View youtubeLayout, final TextView youtubeText, final
                                      ImageView youtubeImage,
                                      boolean earlyStop) {
        // A null info, a false hasInfo or earlyStop all lead to the hide branch at the end.
        if (youtubeInfo != null && youtubeInfo.hasInfo && !earlyStop) {
            // With no preview layout in the row nothing is bound, even when the info is present.
            if (youtubeLayout != null) {
                youtubeLayout.setVisibility(View.VISIBLE);

                String linkText = youtubeInfo.link;
                youtubeText.setText(linkText);

                // The old drawable is removed before loading, so a recycled row does not show the
                // previous video's thumbnail while the new one loads.
                youtubeImage.setImageDrawable(null);

                new StringBuilder().append("youtube thumbnail id = ").append(youtubeInfo.videoId);
                String thumbnailUrl = URLUtils.buildThumbnailUrl(youtubeInfo.videoId);
                ImageUtils.displaySimpleImage(thumbnailUrl, youtubeImage);

                youtubeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Only when the YouTube service reports SUCCESS is the player fragment
                        // added to youtube_container and put on the back stack, so Back removes
                        // it; otherwise the link goes through withHttpScheme and is opened, and a
                        // null link only shows an error toast.
                        if (com.google.android.youtube.player.YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(activity) == com.google.android.youtube.player.YouTubeInitializationResult.SUCCESS) {
                            android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.youtube_container,
                                    YoutubePlayerFragment.newInstance(youtubeInfo.videoId), "youtube");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            String url = youtubeInfo.link;
                            if (url != null) {
                                url = URLUtils.withHttpScheme(url);
                                URLUtils.openLink(activity, url);
                            } else {
                                AppUtils.showToast(activity, R.string.error_invalid_youtube_link);
                            }
                        }
                    }
                });

                // The link is stored as the text view's tag, the key the fetch callback compares
                // to see whether the row still shows this video.
                final String tag = youtubeInfo.link;
                youtubeText.setTag(tag);

                // A cached Link skips the network fetch and shows its stored title at once.
                Link link = FeedMessageCache.getLink(tag);
                if (link != null) {
                    youtubeText.setText(link.getTitle());
                } else {
                    UrlFetchTask urlFetchTask = new UrlFetchTask(URLUtils.buildVideoApiUrl(youtubeInfo.videoId),
                            tag,
                            new ResultListener() {
                                @Override
                                public final void onResult(String result, String tag) {
                                    if (result != null) {
                                        try {
                                            JSONObject jsonObj = new JSONObject(result);
                                            // The title is read from items[0].snippet.title, e.g.
                                            // {"items":[{"snippet":{"title":"T"}}]} gives "T";
                                            // missing or null keys or an empty items array leave
                                            // the link text in place.
                                            if (jsonObj.has("items") && !jsonObj.isNull("items")) {
                                                JSONArray items = jsonObj.optJSONArray("items");
                                                if (items.length() > 0) {
                                                    JSONObject item0 = items.optJSONObject(0);
                                                    if (item0.has("snippet") && !item0.isNull
                                                            ("snippet")) {
                                                        JSONObject snippet = item0.optJSONObject
                                                                ("snippet");
                                                        if (snippet.has("title") && !snippet
                                                                .isNull("title")) {
                                                            String title = snippet.optString
                                                                    ("title");

                                                            if (youtubeText != null) {
                                                                Object tagObj = youtubeText
                                                                        .getTag();
                                                                if (tagObj != null && tagObj
                                                                        instanceof String) {
                                                                    String tagStr = (String)
                                                                            tagObj;
                                                                    // If the row was rebound from link A to link B
                                                                    // before A's reply came back, the tag no longer
                                                                    // matches (ignoring case), so A's title is neither
                                                                    // shown nor cached.
                                                                    if (tagStr.equalsIgnoreCase
                                                                            (tag)) {
                                                                        youtubeText.setText(title);

                                                                        // The title goes into both text slots together with
                                                                        // the thumbnail URL, so the next bind of this link
                                                                        // takes the cached path.
                                                                        FeedMessageCache.saveLink
                                                                                (youtubeInfo.link,
                                                                                        title,
                                                                                        title,
                                                                                        URLUtils
                                                                                                .buildThumbnailUrl(youtubeInfo.videoId));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                        } catch (JSONException e) {
                                            // A malformed response is only logged; the row keeps
                                            // showing the link text.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                    // From Honeycomb on, plain execute runs tasks one at a time, so the
                    // thread-pool executor lets several rows fetch titles in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        urlFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        urlFetchTask.execute();
                    }
                }
            }
        } else {
            // Hiding here keeps a recycled row from showing the preview of an earlier item.
            if (youtubeLayout != null) {
                youtubeLayout.setVisibility(View.GONE);
            }
        }
    }
}
