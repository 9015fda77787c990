/*
 * Downloads a web page on a background thread with jsoup and extracts a title, an image URL and a
 * description from it. Both nested classes are inner classes, so a FetchTask is created through a
 * Fetcher instance. A FetchTask tells its listener when it starts, fetches the URL given to
 * execute, fills its PageInfo only if not cancelled, and hands that PageInfo to the listener on
 * the UI thread. Each of the three extract methods tries Open Graph meta tags, then plain meta
 * tags, then a fallback taken from the head or body. Any failure leaves the PageInfo at its empty
 * defaults with loaded false.
 */
package es.fenralio.schoolmates.fetch;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Utility for fetching contents from URL
 */
public final class Fetcher {

    /**
     * Result of one fetch; fields start empty, so a failed or cancelled fetch still reports
     * non-null strings.
     */
    public final class PageInfo {

        /**
         * Holds the URL passed to the FetchTask constructor, not the one given to execute or the
         * http-prefixed form actually requested.
         */
        public String url         = "";
        public String title       = "";
        public String imageUrl    = "";
        public String description = "";
        /**
         * Set true only after all three extractions ran and the task was not cancelled; false
         * means every field but url is still empty.
         */
        public boolean loaded = false;
    }

    /**
     * Runs one fetch per instance; execute must be given at least one URL because fetchPage reads
     * params[0] before its try block.
     */
    public final class FetchTask extends AsyncTask<String, Void, Void> {

        private PageInfo page = new PageInfo();
        private boolean chineseLocale = false;
        /**
         * May be null, in which case the task still fetches but reports nothing.
         */
        private FetchListener listener;

        public FetchTask (final String url, final boolean chineseLocale, final FetchListener listener) {
            this.chineseLocale = chineseLocale;
            this.page.url = url;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground (final String... params) {

            return fetchPage(params);
        }

        /**
         * AsyncTask calls this on the UI thread only for runs that were not cancelled.
         */
        @Override
        protected void onPostExecute (final Void aVoid) {

            if (listener != null) {
                listener.onFetchFinished(page, isCancelled());
            }

            super.onPostExecute(aVoid);
        }

        /**
         * Called on the UI thread instead of onPostExecute after a cancel, so the listener gets
         * its finish call with cancelled true.
         */
        @Override
        protected void onCancelled (final Void aVoid) {

            if (listener != null) {
                listener.onFetchFinished(page, true);
            }

            super.onCancelled(aVoid);
        }

        /**
         * Runs on the UI thread before the background work, so onFetchStart comes before
         * onFetchFinished.
         */
        @Override
        protected void onPreExecute () {

            if (listener != null) {
                listener.onFetchStart();
            }

            super.onPreExecute();
        }

        @Nullable
        private Void fetchPage (final String... urlParam) {

            String url = urlParam[0];
            if (url == null || url.isEmpty()) {
                return null;
            }

            try {
                // A string that is not a valid URI throws URISyntaxException, caught below, so
                // nothing is fetched.
                final URI uri = new URI(url);
                if (uri.getScheme() == null) {
                    url = "http://" + url;
                }
                Document doc = null;
                if (!isCancelled()) {
                    // An OutOfMemoryError while downloading or parsing is swallowed here, leaving
                    // page unloaded instead of ending the background work with an error.
                    try {
                        // Sends a desktop browser user agent, ranks Chinese above English (0.8 to
                        // 0.6) when chineseLocale is true and the reverse otherwise, cuts the body
                        // off at 128 KB (131072 bytes) and gives up after 5000 ms; a failed
                        // connection throws and is caught by the outer handlers.
                        doc = Jsoup.connect(url)
                                .header("Accept-Encoding", "gzip, deflate")
                                .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36")
                                .header("Accept-Language",
                                        chineseLocale
                                                ? "zh-hk,zh-tw,zh;q=0.8,en-us,en;q=0.6"
                                                : "en-us,en;q=0.8,zh-hk,zh-tw,zh;q=0.6")
                                .maxBodySize(128*1024) /* 128KB */
                                .timeout(5000) /* 5s */
                                .get();

                        // Rechecked after the blocking download so a task cancelled meanwhile
                        // leaves page untouched.
                        if (!isCancelled()) {
                            this.page.title = extractTitle(doc);
                            this.page.imageUrl = extractImage(doc);
                            this.page.description = extractDescription(doc);
                            this.page.loaded = true;
                        }
                    } catch (final OutOfMemoryError ignored) { }
                }
            } catch (final URISyntaxException e) {
                // Each failure is only printed; page keeps its defaults and the listener still
                // receives a finish call.
                e.printStackTrace();
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Returns og:title content, else meta name=title content, else the title element text; the
     * first matching tag with a content attribute wins even when its value is empty.
     */
    @NonNull
    private static String extractTitle (@Nullable final Document doc) {

        if (doc == null) {
            return "";
        }

        // try og:title first
        final Elements properties = doc.select("meta[property=og:title]");
        for (final Element property : properties) {
            if (property != null && property.hasAttr("content")) {
                return property.attr("content");
            }
        }

        // then meta title tag
        final Elements titles = doc.select("meta[name=title]");
        for (final Element title : titles) {
            if (title != null && title.hasAttr("content")) {
                return title.attr("content");
            }
        }

        // finally <title>
        return doc.title();
    }

    /**
     * Returns an absolute image URL from og:image, then meta name=image, then a favicon link, then
     * the first img ending in a known extension, or an empty string.
     */
    @NonNull
    private static String extractImage (@Nullable final Document doc) {

        if (doc == null) {
            return "";
        }

        // try og:image first
        final Elements properties = doc.select("meta[property=og:image]");
        for (final Element property : properties) {
            if (property != null && property.hasAttr("content")) {
                // absUrl resolves against the page base URI and gives an empty string when it
                // cannot; that empty value is returned without trying later sources.
                return property.absUrl("content");
            }
        }

        // then meta image tag
        final Elements images = doc.select("meta[name=image]");
        for (final Element image : images) {
            if (image != null && image.hasAttr("content")) {
                return image.absUrl("content");
            }
        }

        // then favicon link
        String imgSrc = "";
        if (doc != null && doc.head() != null) {

            // A head link whose href ends in .ico wins over a rel=shortcut icon link; only the
            // first match of each selector is considered.
            Element icon = doc.head().select("link[href~=.*\\.ico]").first();
            if (icon != null && icon.hasAttr("href")) {
                imgSrc = icon.absUrl("href");
            } else {
                icon = doc.head().select("link[rel=shortcut icon]").first();
                if (icon != null && icon.hasAttr("href")) {
                    imgSrc = icon.absUrl("href");
                }
            }
        }

        // img tags are scanned only when no favicon was found.
        if (imgSrc.isEmpty()) {
            final Elements imgTags = doc.getElementsByTag("img");
            for (final Element image : imgTags) {
                if (image != null) {
                    final String src = image.absUrl("src");
                    // The match is case-sensitive and anchored at the end: a src ending in /a.png
                    // passes, one ending in a.PNG or a.png?x=1 does not.
                    if (src.matches("(.+?)\\.(jpg|png|gif|bmp)$")) {
                        return src;
                    }
                }
            }

            return "";
        } else {
            return imgSrc;
        }
    }

    /**
     * Returns og:description, else meta name=description, else the longest text among p elements,
     * then div, then span, cut to 200 characters with whitespace collapsed.
     */
    private static String extractDescription (@Nullable final Document doc) {

        if (doc == null) {
            return "";
        }

        // try og:description first
        final Elements properties = doc.select("meta[property=og:description]");
        for (final Element property : properties) {
            if (property != null && property.hasAttr("content")) {
                return property.attr("content");
            }
        }

        // then meta description tag
        final Elements descriptions = doc.select("meta[name=description]");
        for (final Element description : descriptions) {
            if (description != null && description.hasAttr("content")) {
                return description.attr("content");
            }
        }

        // finally fallback on content
        String summary = "";
        // Length of the longest uncut text seen so far; ties keep the earlier element because the
        // comparison is strict.
        int max = 0;
        final String[] tags = {"p", "div", "span"};

        // A later tag name is tried only if no element of an earlier one had text, so a page with
        // any non-empty p never looks at div or span.
        for (String tagName : tags) {
            final Elements elements = doc.getElementsByTag(tagName);
            for (final Element tag : elements) {
                if (tag.hasText()) {
                    final String text = tag.text();
                    if (text.length() > max) {
                        max = text.length();
                        // Example: texts of 50 and 350 characters give max 350 and the first 200
                        // characters; cleanup runs after the cut, so the result can be shorter
                        // than 200.
                        summary = max > 200
                                ? text.substring(0, 200)
                                : text;
                        // clean up text
                        summary = summary.replaceAll("&nbsp;", " ")
                                .replaceAll("\\s+", " ")
                                .replace("\n", " ")
                                .replace("\r", " ")
                                .trim();
                    }
                }
            }
            if (max > 0) {
                return summary;
            }
        }
        // Reached only when no p, div or span had text, so this returns an empty string.
        return summary;
    }
}
