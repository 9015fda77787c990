/*
 * Fills a link preview view holder for the URL found in parsed post text. A cached Link is shown
 * at once. Otherwise a fetch task on the shared Fetcher runs and reports through
 * LinkPreviewCallback, which shows the result and saves loaded pages to the cache. The click
 * target is set last on both paths.
 */
package es.fenralio.schoolmates.main.post;

import android.content.Context;

import es.fenralio.dao.Link;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.LocaleUtils;
import es.fenralio.schoolmates.fetch.FetchListener;
import es.fenralio.schoolmates.fetch.Fetcher;
import es.fenralio.schoolmates.main.LinkPreviewHolder;

public final class LinkPreviewHelper {
  /**
   * Shared by every call; each preview creates its own inner FetchTask on it.
   */
  public static Fetcher previewLoader = new Fetcher();

  public static void loadLinkPreview(Context context, TextParseResult parseResult, LinkPreviewHolder linkPreviewHolder) {
    if (linkPreviewHolder == null) return;

    String url = parseResult.url;

    // With no URL, the click handler is cleared and the preview hidden, and both the cache and the
    // fetch are skipped.
    if (url == null || url.isEmpty()) {
      linkPreviewHolder.setOnLinkClick(context, null);
      linkPreviewHolder.setPreviewVisible(false);
      return;
    }
    Link link = FeedMessageCache.getLink(url);
    if (link != null) {
      linkPreviewHolder.showPreview(
          link.getTitle(), link.getUrl(), link.getImg_url());
    } else {
      Fetcher.FetchTask t = previewLoader.new FetchTask(url, LocaleUtils.isChinese(),
          new LinkPreviewCallback(url, linkPreviewHolder));
      t.execute(url);
      linkPreviewHolder.setPreviewTask(t);
    }

    // Clicks get the in-app post key when there is one, and the bare URL otherwise.
    boolean hasPostKey = parseResult.postSlug != null
        && !parseResult.postSlug.isEmpty();
    if (hasPostKey) {
      linkPreviewHolder.setOnLinkClick(context, parseResult.postSlug);
    } else {
      linkPreviewHolder.setOnLinkClick(context, url);
    }
  }


  static final class LinkPreviewCallback implements FetchListener {
    public LinkPreviewCallback(String url, LinkPreviewHolder viewHolder) {
      this.url = url;
      this.viewHolder = viewHolder;
    }

    private final String url;
    private final LinkPreviewHolder viewHolder;


    @Override
    public void onFetchStart() {
      if (viewHolder != null)
        viewHolder.setWaitingPreview(url);
    }

    @Override
    public void onFetchFinished(Fetcher.PageInfo info, boolean timeout) {
      if (viewHolder != null) {
        // A failed load that did not time out shows the bare URL with an empty image URL. A
        // timeout shows nothing and leaves the holder as it was.
        if (!info.loaded) {
          if (!timeout) {
            new StringBuilder("get preview info not success: ").append(info.url);
            viewHolder.showPreview(null, url, "");
          }
        } else {
          if (!timeout) {
            new StringBuilder("get preview info success: ").append(info.url);
            viewHolder.showPreview(info.title, info.url, info.imageUrl);
          }
          // Saved even after a timeout, so a later call for the same URL finds it in the cache and
          // skips the fetch.
          FeedMessageCache.saveLink(info.url, info.title, info.description, info.imageUrl);
        }
      }
    }
  }
}
