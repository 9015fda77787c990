/*
 * Watches a text field: it caps the text length, treats a leading CommentImageSpan as one unit
 * that is deleted whole, and turns an '@' followed by up to 30 characters into a friend search
 * whose results fill a popup list. The three TextWatcher callbacks rely on their framework order:
 * beforeTextChanged saves the old text and the span end, onTextChanged uses that end and records
 * the match and edited range, and afterTextChanged acts on them. search pages results over the
 * page_search_friends RPC, and getMentions turns the recorded highlight spans into offsets.
 */
package es.fenralio.schoolmates.main.post;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.TagAdapter;
import es.fenralio.schoolmates.main.CharacterOffsets;
import es.fenralio.schoolmates.main.comment.CommentImageSpan;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.callback.EndlessScrollListener;
import es.fenralio.schoolmates.pm.callback.ScrollEndListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TagSuggestWatcher implements TextWatcher {
    public EditText editText;
    /**
     * Most characters after '@' that findMention scans back over, and that a highlight span may
     * cover beyond the '@'.
     */
    final int maxMentionLength = 30;
    /**
     * Set by onTextChanged to the '@' text before the cursor, or null; afterTextChanged searches
     * only when it holds '@' plus at least one character.
     */
    MentionMatch mentionMatch;
    Activity activity;
    // Longest text allowed. A change that makes the text longer is undone.
    int maxLength;
    // Text as it was before the current change, put back when the change goes past maxLength.
    public CharSequence previousText;
    private final String TAG = getClass().getSimpleName();
    private View anchorView;
    /**
     * Gives the window top and bottom of the area the popup must fit in; when null both are taken
     * as 0.
     */
    private Dimensioned anchorHost;
    private PopupWindow popup;
    // Highlight spans of the mentions added to the text.
    private ArrayList<UserHighlightSpan> mentionSpans = new ArrayList<>();
    private HttpRequestTask searchTask;
    /**
     * End of the first CommentImageSpan, read before each change. It is -1 while there is no such
     * span.
     */
    private int userEnd = -1;
    /**
     * Start and end of the range inserted by the latest onTextChanged, used to place the cursor
     * after a rollback and to find the highlight span being typed into.
     */
    private int lastStart = -1;
    private int lastEnd = -1;
    /**
     * Adapter of the current result list; page 1 replaces it and later pages append to its tags.
     */
    private TagAdapter tagAdapter;
    /**
     * Rows asked for per RPC call; a reply with fewer rows marks the list exhausted.
     */
    private int pageSize = 15;
    /**
     * Last page whose reply arrived; the scroll listener requests the one after it.
     */
    int page = 1;
    /**
     * True while a request is in flight, which blocks further page requests until its reply comes
     * back; a page-1 call clears it first.
     */
    private boolean loading = false;
    /**
     * Progress indicator inside the popup, shown when a search starts and hidden when a reply is
     * handled.
     */
    View loadingView;
    /**
     * Set once a reply returns fewer than pageSize rows, so scrolling stops asking for more.
     */
    boolean exhausted = false;
    /**
     * List position passed with the latest search, reset to 0 on page 1.
     */
    private int offset = 0;

    /**
     * Only stores its arguments; the caller has to add this watcher to editText for any callback
     * to run.
     */
    public TagSuggestWatcher(final Activity activity, EditText editText,
                              View anchorView, Dimensioned anchorHost,
                              int maxLength) {
        this.activity = activity;
        this.editText = editText;
        this.anchorView = anchorView;
        this.anchorHost = anchorHost;
        this.maxLength = maxLength;
    }

    /**
     * Copying into a SpannableStringBuilder keeps the spans, so a rollback in afterTextChanged
     * restores mentions with their highlights. Only the first CommentImageSpan found is tracked.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                  final int after) {
        String.format("beforeTextChanged - %s, %d, %d, %d", s, start, count, after);
        previousText = new SpannableStringBuilder(s);

        Editable text = editText.getText();
        CommentImageSpan[] commentImageSpans = text.getSpans(0, text.length(), CommentImageSpan.class);
        if (commentImageSpans != null && commentImageSpans.length > 0) {  // There is a mention in the text.
            CommentImageSpan commentImageSpan = commentImageSpans[0];
            // Retrieve the end of the span
            userEnd = text.getSpanEnd(commentImageSpan);
        } else {
            userEnd = -1;
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        String.format("onTextChanged - %s, %d, %d, %d", s, start, before, count);
        // Matches a pure deletion that starts before the end of the leading mention, for example
        // removing one character at 3 when the span ends at 6; then the whole mention goes. The
        // watcher is detached meanwhile so the deletion done by removeMention does not call back
        // into it.
        if (start < userEnd && before > 0 && count == 0) {
            //  Text before the end of the mention is being deleted.
            editText.removeTextChangedListener(this);

            // Remove the CommentImageSpan for the mention.
            Editable text = editText.getText();
            CommentImageSpan[] commentImageSpans = text.getSpans(0, text.length(), CommentImageSpan.class);
            if (commentImageSpans != null && commentImageSpans.length > 0) {  // There is a mention in the text.
                removeMention(commentImageSpans[0]);
            }

            editText.addTextChangedListener(this);
        } else {
            // Add mention.
            mentionMatch = findMention(s, start, count);
            // Save start and end.
            lastStart = start;
            // lastEnd is the end of the inserted text, equal to start when the change only
            // deleted.
            lastEnd = start + count;
        }

    }

    private MentionMatch findMention(final CharSequence s, final int start, final int count) {
        MentionMatch matched = null;
        if (s.length() > 0) {
            for (int mentionLength = 0; mentionLength < maxMentionLength; mentionLength++) {
                // count - 1 + start is the last inserted character; for a deletion (count 0) it is
                // the character just before the cut.
                int testStart = count - 1 + start - mentionLength;
                if (testStart >= 0 && testStart < s.length() && s.charAt(testStart) == '@') {

                    //  See if there is a mention span already
                    if (editText.getText().getSpans(testStart, start + count, UserHighlightSpan.class).length > 0) {
                        break;
                    }

                    CharSequence searchStr = s.subSequence(testStart, count - 1 + start + 1);
                    matched = new MentionMatch(searchStr, testStart);
                    break;
                }
            }
        }
        return matched;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        new StringBuilder().append("afterTextChanged - s = ").append(s.toString());

        // With maxLength 10, pasting 5 characters into 8 gives 13: the 8-character previous text
        // comes back with the cursor at the paste start, clamped to its length. When the previous
        // text is missing or itself over the limit, the surplus is cut from the end instead. The
        // match is cleared and the popup closed so no search starts for the undone input.
        if (s.length() > maxLength) {
            // Over the limit: put back the text from before this change (or cut it when there is
            // none) without this watcher seeing the edit.
            editText.removeTextChangedListener(this);
            if (previousText != null && previousText.length() <= maxLength) {
                editText.setText(previousText);
                editText.setSelection(Math.max(0, Math.min(lastStart, previousText.length())));
            } else {
                s.delete(maxLength, s.length());
            }
            editText.addTextChangedListener(this);
            mentionMatch = null;
            dismissPopup();
            AppUtils.showToast(activity, R.string.warn_exceed_word_limit);
            return;
        }

        // Length above 1 means '@' plus at least one character; the query sent is the text without
        // the '@'.
        if (mentionMatch != null && mentionMatch.text.length() > 1) {
            //  User entered at least one char after @. Show profile search results.
            new StringBuilder().append("matched = ").append(mentionMatch.toString());

            View anchorView = this.anchorView;
            MentionMatch mentionMatch = this.mentionMatch;

            // Clear reference to previous adapter.
            tagAdapter = null;

            Layout layout = editText.getLayout();
            if (editText == null || layout == null) return;

            // Sized for a single row while results load; the page-1 reply rebuilds the popup for
            // the rows it returns.
            PopupBounds popupBounds = computePopupBounds(1);

            // A showing popup is only resized and moved to the new cursor line, so its content is
            // kept until the reply arrives.
            if (popup != null && popup.isShowing()) {
                popup.setAnimationStyle(0);
                popup.update(popup.getWidth(), popupBounds.height);
                popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, popupBounds.offsetY);
                new StringBuilder().append("update a -y = ").append(popupBounds.offsetY);
            } else {
                // Not focusable, so the keyboard and typing stay with editText while the list is
                // shown.
                popup = new PopupWindow(anchorView, WindowManager.LayoutParams.WRAP_CONTENT, popupBounds.height, false);
                LayoutInflater inflater = this.activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.layout_tag_list, null);
                loadingView = view.findViewById(R.id.loadingIndicator);
                popup.setContentView(view);
                popup.setOutsideTouchable(true);
                popup.setFocusable(false);
                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popup.setAnimationStyle(0);

                popup.update();
                popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, popupBounds.offsetY);
                new StringBuilder().append("show -y = ").append(popupBounds.offsetY);
            }
            loadingView.setVisibility(View.VISIBLE);
            // Page 1 makes search reset loading, exhausted and offset, and the call cancels any
            // request still running.
            page = 1;
            this.search(this.activity, loadingView, mentionMatch.text.subSequence(1, mentionMatch.text.length()).toString(), 1, 0);

        } else {
            // Do not search
            dismissPopup();

            Editable text = editText.getText();
            // Without a search, any highlight span touching the edit position is checked for
            // having grown past '@' plus maxMentionLength.
            UserHighlightSpan[] highlightSpans = text.getSpans(lastStart, lastStart + 1, UserHighlightSpan.class);
            if (highlightSpans.length > 0) {
                // User is entering text just after the span. Ensure not highlight text after @
                int start = text.getSpanStart(highlightSpans[0]);
                int end = text.getSpanEnd(highlightSpans[0]);
                int length = end - start;
                // Trimmed back to 31 characters when the edit lay inside the mention or ended
                // fewer than 32 characters after its start; otherwise, as for a span at 10 that
                // grew past 31 through a 40-character paste right after the '@' (lastStart 11,
                // lastEnd 51), the span is dropped from the list as well.
                if (length > maxMentionLength + 1) {
                    // Remove span on @
                    text.removeSpan(highlightSpans[0]);
                    if (lastStart - start > 1 ||   // User entered text somewhere in the middle of the mention
                            lastEnd - start < maxMentionLength + 2) {
                        // Set span for mention text
                        text.setSpan(highlightSpans[0], start, start + maxMentionLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        mentionSpans.remove(highlightSpans[0]);
                    }
                }
            }


            String message = text.toString();
            // Spans whose first character is no longer '@', or that cover only the '@', lose their
            // highlight; they are collected first and removed after the loop so the list is not
            // changed while it is iterated.
            if (message.length() > 0) {
                //  Check to see if there is any character left of the mention still having characters.
                ArrayList<UserHighlightSpan> spansToRemove = new ArrayList<>();

                for (UserHighlightSpan userHighlightSpan : mentionSpans) {
                    int start = text.getSpanStart(userHighlightSpan);
                    int end = text.getSpanEnd(userHighlightSpan);
                    // A start of -1 means the span is no longer attached, so it is left alone.
                    if (message.length() >= start + 1 && start >= 0 && end > start) {
                        String mentionStart = message.substring(start, start + 1);
                        if (end - start <= 1 || !mentionStart.equalsIgnoreCase("@")) {
                            // Remove mention span since it does not have @ sign.
                            text.removeSpan(userHighlightSpan);
                            spansToRemove.add(userHighlightSpan);
                        }
                    }
                }
                mentionSpans.removeAll(spansToRemove);
            }
        }
    }

    /**
     * Deletes the span's text plus one following space, so a span over 0..6 followed by a blank
     * removes 0..7. The caller must detach the watcher first, as onTextChanged does, or the
     * deletion runs through this watcher's callbacks.
     */
    public void removeMention(CommentImageSpan mentionSpan) {
        if (editText == null || mentionSpan == null) return;
        Editable text = editText.getText();
        int start = text.getSpanStart(mentionSpan);
        int end = text.getSpanEnd(mentionSpan);
        text.removeSpan(mentionSpan);
        // Remove mention string
        if (end >= 0 && end < text.length() && text.charAt(end) == ' ') end++;  // also remove following space
        if (start >= 0 && end > start) {
            if (end <= text.length()) {
                text.delete(start, end);
            } else {
                text.delete(start, text.length());
            }
        }
    }

    /**
     * Returns where the text after the leading mention begins, counting one trailing space: 0 with
     * no mention, 7 for a span ending at 6 followed by a space. getMentions subtracts this prefix
     * from its offsets.
     */
    public int getMentionEnd() {
        if (editText == null) return 0;
        Editable text = editText.getText();
        CommentImageSpan[] commentImageSpans = text.getSpans(0, text.length(), CommentImageSpan.class);
        int end = 0;
        if (commentImageSpans != null && commentImageSpans.length > 0) {  // There is a mention in the text.
            end = text.getSpanEnd(commentImageSpans[0]);
            if (end >= 0 && end < text.length() && text.charAt(end) == ' ') end++;  // also include following space
        }
        return end;
    }

    /**
     * Places the popup relative to the top of anchorHost's area. The cursor line's bottom plus one
     * line is capped at the EditText bottom, then one more line is added: with listTop 100, height
     * 200, line bottom 40, no scroll and lineHeight 20, selectionBottom is min(160, 300) + 20 =
     * 180 and upPart is 150. With item height 50 and an 800 area, downPart 570 beats upSpace 100,
     * so one row gets height 50 at offsetY 180.
     */
    private PopupBounds computePopupBounds(int tagListSize) {
        int selectionStart = editText.getSelectionStart();
        Layout layout = editText.getLayout();

        int[] xy = new int[2];
        editText.getLocationInWindow(xy);

        int anchorTop = anchorHost != null ? anchorHost.getRootTopInWindow() : 0;
        int anchorBottom = anchorHost != null ? anchorHost.getRootBottomInWindow() : 0;

        int listHeight = anchorBottom - anchorTop;
        int listTop = xy[1] - anchorTop;
        int listBottom = listTop + editText.getHeight();

        // Find vertical position of current edit position
        int selectionLine = layout.getLineForOffset(selectionStart);
        int lineHeight = editText.getLineHeight();
        int selectionBottom = listBottom - Math.max(0, listBottom - (listTop + layout.getLineBottom(selectionLine) - editText.getScrollY()) - lineHeight) + lineHeight;

        // Part above the cursor
        int upPart = selectionBottom - lineHeight - lineHeight / 2;

        int tagItemHeight = (int) activity.getResources().getDimension(R.dimen.item_tag_height);
        int downPart = listHeight - selectionBottom - tagItemHeight;
        int upSpace = upPart - tagItemHeight;
        int height;
        int offsetY;
        // Ties go below; the height never exceeds the rows asked for, and above the cursor the
        // popup ends at upPart.
        if (downPart >= upSpace) {  // Display popup below if there is at least as much space there
            height = Math.min(downPart, tagItemHeight * tagListSize);
            offsetY = selectionBottom;
        } else {  // Otherwise display popup up
            height = Math.min(upSpace, tagItemHeight * tagListSize);
            offsetY = upPart - height;
        }

        return new PopupBounds(height, offsetY);
    }

    public void dismissPopup() {
        if (popup != null && popup.isShowing())
            popup.dismiss();
    }

    /**
     * Records a span chosen from the list so afterTextChanged can prune it and getMentions can
     * report it.
     */
    public void addMention(UserHighlightSpan mentionSpan) {
        mentionSpans.add(mentionSpan);
    }

    /**
     * Builds mention offsets counted from just after the leading CommentImageSpan mention and its
     * space. Only attached spans that start with '@' and cover at most '@' plus maxMentionLength
     * chars are reported; the end offset is inclusive.
     */
    public ArrayList<Mention> getMentions() {
        ArrayList<Mention> mentions = new ArrayList<>();

        String message = editText.getText().toString();
        SpannableStringBuilder ssb = (SpannableStringBuilder) editText.getText();
        int mentionEnd = getMentionEnd();
        int offsetSubstract = 0;
        if (mentionEnd > 0) {
            offsetSubstract = CharacterOffsets.countCharacters(message.substring(0, mentionEnd));
        }
        for (UserHighlightSpan mentionSpan : mentionSpans) {
            int flags = ssb.getSpanFlags(mentionSpan);
            if (flags != 0) {
                int start = ssb.getSpanStart(mentionSpan);
                if (message.charAt(start) == '@') {  // There is @ prefix for each mention in the message.
                    int end = ssb.getSpanEnd(mentionSpan);
                    if (end - start - 1 <= maxMentionLength) {  // Mention length must be within limit.
                        if (end <= message.length()) {
                            // Offsets are in CharacterOffsets.countCharacters units rather than
                            // Java chars, so both ends are counted over the message text.
                            int offsetStart = CharacterOffsets.countCharacters(message.substring(0, start))
                                    - offsetSubstract;
                            // The end is inclusive. When each char counts as one, "@bo" at 6 with
                            // offsetSubstract 5 gives 1..3.
                            int offsetEnd = CharacterOffsets.countCharacters(message.substring(start, end))
                                    + offsetStart - 1;
                            mentions.add(new Mention(mentionSpan.highlightKey, offsetStart, offsetEnd));
                        }
                    }
                }
            }
        }
        return mentions;
    }

    public boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Starts the RPC for one page of friends matching query. A page-1 call always goes through, as
     * it clears loading; a later page is ignored while another request is in flight. The query is
     * stored as the tag of view, the loading indicator, so the reply can be matched to it.
     */
    void search(final Context context, final View view, final String query, final int page, final int offset) {
        if (page == 1) {
            this.loading = false;
            this.exhausted = false;
            this.offset = 0;
        }
        if (this.loading) return;
        this.loading = true;
        this.offset = offset;
        view.setTag(query);

        // Only one request lives at a time: a new search cancels the previous task before creating
        // its own.
        if (searchTask != null && !searchTask.isCancelled()) searchTask.cancelRequest();
        searchTask = new HttpRequestTask(context, false, null);
        searchTask.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse resp, JSONObject respObj) {
                // page and loading are updated before the staleness check, so even a dropped reply
                // lets the next page be requested.
                TagSuggestWatcher.this.page = page;
                TagSuggestWatcher.this.loading = false;
                // Because network event may be delayed, we abandon current response if the user
                // has changed query string or focus has changed out of the search.
                if (view == null
                        || view.getTag() == null
                        || !(view.getTag() instanceof String)
                        || ((String) view.getTag()).equalsIgnoreCase(query)) {
                    // A reply is dropped when the popup has been closed meanwhile.
                    if (!isPopupShowing()) return;
                    boolean hasList = false;
                    if (resp != null && respObj != null) {
                        // Expected shape: result true and body an array whose first element is the
                        // array of user objects.
                        if (respObj.optBoolean("result") && respObj.optJSONArray("body") != null) {
                            // Full user profile.
                            JSONArray body = respObj.optJSONArray("body");
                            new StringBuilder().append("user profile json: ").append(body.toString());
                            body = body.optJSONArray(0);
                            if (body != null) {
                                ArrayList<UserInfo> users = new ArrayList<>();
                                UserInfo user;
                                for (int i = 0; i < body.length(); i++) {
                                    user = UserInfo.fromJson(body.optJSONObject(i));
                                    if (user != null)
                                        users.add(user);
                                }
                                hasList = true;
                                // Counted on the raw rows, so 9 rows from a page of 15 end paging
                                // even if some fail to parse.
                                if (body.length() < pageSize) {
                                    TagSuggestWatcher.this.exhausted = true;
                                }

                                if (users.size() <= 0) {
                                    dismissPopup();
                                } else {
                                    // On page 1 the loading popup is replaced by one sized for
                                    // users.size() rows, with a fresh adapter and an
                                    // endless-scroll listener; later pages append to the existing
                                    // adapter.
                                    if (page == 1) {
                                        Layout layout = editText.getLayout();
                                        if (editText != null && layout != null) {
                                            PopupBounds popupBounds = computePopupBounds(users.size());
                                            if (popup != null && popup.isShowing()) {
                                                popup.dismiss();
                                                // Recreate popup window
                                                popup = new PopupWindow(anchorView, WindowManager.LayoutParams.WRAP_CONTENT,
                                                        popupBounds.height, false);
                                                LayoutInflater inflater = activity.getLayoutInflater();
                                                View view = inflater.inflate(R.layout.layout_tag_list, null);
                                                loadingView = view.findViewById(R.id.loadingIndicator);
                                                loadingView.setVisibility(View.GONE);
                                                ListView listView = (ListView) view.findViewById(R.id.listView);
                                                tagAdapter = new TagAdapter(activity, users, TagSuggestWatcher.this,  editText);
                                                listView.setAdapter(tagAdapter);
                                                listView.setOnScrollListener(new EndlessScrollListener(3, new ScrollEndListener() {
                                                    @Override
                                                    public void onScrolledToTop() {
                                                        // Do nothing
                                                    }

                                                    @Override
                                                    public void onScrolledNearEnd() {
                                                        // Asks for the page after the last one received,
                                                        // with the first visible row as offset, while the
                                                        // match is still present.
                                                        if (exhausted) return;
                                                        if (loadingView == null) return;
                                                        // Load from network
                                                        MentionMatch mentionMatch = TagSuggestWatcher.this.mentionMatch;
                                                        if (mentionMatch == null) return;
                                                        TagSuggestWatcher.this.search(TagSuggestWatcher.this.activity, loadingView,
                                                                mentionMatch.text.subSequence(1, mentionMatch.text.length()).toString(),
                                                                TagSuggestWatcher.this.page + 1,
                                                                listView.getFirstVisiblePosition());
                                                    }
                                                }, null));

                                                popup.setContentView(view);
                                                popup.setOutsideTouchable(true);
                                                popup.setFocusable(false);
                                                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                popup.setAnimationStyle(0);

                                                popup.update();
                                                popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, popupBounds.offsetY);
                                                new StringBuilder().append("update b -y = ").append(popupBounds.offsetY);
                                            }
                                        }
                                    }  else {
                                        tagAdapter.tags.addAll(users);
                                        tagAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                    // Hides the loading indicator whether or not a list was shown; a reply without
                    // a usable body closes the popup.
                    if (view != null) view.setVisibility(View.GONE);
                    if (!hasList) {
                        dismissPopup();
                    }
                }
            }
        };
        RpcRequest rpc = new RpcRequest("page_search_friends");
        // Arguments go in the order query, page, page size.
        rpc.addToArgs(query).addToArgs(page).addToArgs(pageSize);
        searchTask.start(rpc);
    }

    /**
     * Height of the popup and the y passed to showAtLocation, as computed by computePopupBounds.
     */
    final class PopupBounds {
        int height;
        int offsetY;

        public PopupBounds(int height, int offsetY) {
            this.height = height;
            this.offsetY = offsetY;
        }
    }
}
