/*
 * Turns plain or pre-styled text in a TextView into clickable links and reports what it found.
 * Each setLinkedText overload puts the text on the view and runs addLinks, where Linkify scans for
 * URL matches and a match filter decides, per match, whether it becomes a link. While filtering,
 * it records the first YouTube video in a YouTubeInfo and the first post or web URL in a
 * TextParseResult, and post URLs also get a ProfileLinkSpan. Link movement is enabled last so the
 * spans respond to taps.
 */
package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import es.fenralio.schoolmates.main.post.ProfileLinkSpan;
import es.fenralio.schoolmates.main.post.TextParseResult;
import es.fenralio.schoolmates.main.post.YouTubeInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for creating and processing linkified text
 */
public final class TextLinkifier {

    /**
     * Group 1 captures the 11-character video id from youtu.be or youtube.com forms, with optional
     * scheme and subdomain; group 0 is the whole link.
     */
    public static final Pattern youtubePattern = Pattern.compile("(?:(?:https|http)?\\:\\/\\/)?(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);

    /**
     * Matches http, https, rtsp or ftp URLs up to the next whitespace; the filter in addLinks
     * narrows which of these become links.
     */
    public static final Pattern urlPattern = Pattern.compile(
            "\\b((https?|rtsp|ftp)://[^\\s/$.?#].[^\\s]*)",
            Pattern.CASE_INSENSITIVE);

    public static final Pattern postLinkPattern = Pattern.compile("\\bhttps://app.example/post/([a-zA-Z0-9]*)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Keeps any spans already on text; URL matches that start before startOffset stay unlinked.
     */
    public static TextParseResult setLinkedText(Context context, TextView targetTextView, SpannableString text, int startOffset) {
        targetTextView.setText(text);
        return addLinks(context, targetTextView, startOffset);

    }

    /**
     * Wraps a plain string and scans all of it, since the offset is 0.
     */
    public static TextParseResult setLinkedText(Context context, TextView targetTextView, String text) {
        String realText = text;
        SpannableString spannableText = new SpannableString(realText);
        targetTextView.setText(spannableText);
        return addLinks(context, targetTextView, 0);

    }

    private static TextParseResult addLinks(final Context context, final TextView targetTextView, final int startOffset) {
        final TextParseResult parseResult = new TextParseResult();
        final YouTubeInfo youTubeInfo = new YouTubeInfo();
        // http(s) link
        Linkify.addLinks(targetTextView, urlPattern, "", new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                // Example: with startOffset 12, a URL starting at index 5 is rejected and gets no
                // link.
                if (start >= startOffset) {
                    String url = s.subSequence(start, end).toString();

                    if (url.length() >= 10) {
                        // extract video info
                        if (!youTubeInfo.hasInfo) {
                            Matcher youtubeMatcher = youtubePattern.matcher(url);
                            if (youtubeMatcher.matches() && youtubeMatcher.groupCount() == 1 && youtubeMatcher.group(1) != null) {
                                youTubeInfo.setInfo(youtubeMatcher.group(0), youtubeMatcher.group(1));
                                return true;
                            }
                        }
                        // check for a post link
                        Matcher postLinkMatcher = postLinkPattern.matcher(url);
                        if (postLinkMatcher.matches() && postLinkMatcher.groupCount() == 1) {
                            String postSlug = postLinkMatcher.group(1);
                            if (postSlug != null) {
                                postSlug = postSlug.replace("/", "");
                                if (!postSlug.isEmpty()) {
                                    // s is the text Linkify links and then sets on the view.
                                    final SpannableString text = SpannableString.valueOf(s);
                                    text.setSpan(new ProfileLinkSpan(context, postSlug), start, end, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
                                    targetTextView.setText(text);
                                    // Only the first post or web URL is recorded; for a post URL
                                    // its slug is stored with it.
                                    if (!parseResult.hasUrl()) {
                                        parseResult.url = url;
                                        parseResult.postSlug = postSlug;
                                    }
                                    return true;
                                }
                            }
                        }
                        if (url.startsWith("http://") | url.startsWith("Http://") | url.startsWith("https://") | url.startsWith("Https://")) {
                            if (!parseResult.hasUrl()) {
                                parseResult.url = url;
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }, null);

        // Without this movement method the link spans would not react to taps.
        targetTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Attached whether or not a video was found.
        parseResult.youTubeInfo = youTubeInfo;
        return parseResult;
    }
}
