/*
 * Binds UserInfo rows into a ListView and keeps a multi-select state keyed by uid. getView
 * inflates or reuses a row through a MemberViewHolder and fills in name, avatar, school line and
 * description. It marks the row that matches adminUid and wires listeners that are handed this
 * adapter. Toggles arrive through the ProfileSelectionListener methods, which update
 * selectionStates and selectedItems together and repaint the touched holder. getView repaints from
 * the same map, so recycled rows show their own item's state; clearSelection is the only method
 * here that empties both maps and ends selection mode.
 */
package es.fenralio.schoolmates.pm.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import es.fenralio.R;
import es.fenralio.schoolmates.main.AvatarClickListener;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.LoadMoreScrollListener;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.pm.callback.LoadingStateListener;
import es.fenralio.schoolmates.pm.callback.ProfileClickListener;
import es.fenralio.schoolmates.pm.callback.ProfileSelectionListener;
import es.fenralio.schoolmates.pm.holder.ItemActionListener;
import es.fenralio.schoolmates.pm.holder.ItemClickListener;
import es.fenralio.schoolmates.pm.holder.ItemLongClickListener;
import es.fenralio.schoolmates.pm.holder.MemberViewHolder;

import java.util.List;

public final class MemberSearchAdapter extends ArrayAdapter<UserInfo>
        implements ProfileSelectionListener {
    /**
     * The layout inflated for each new row. The first constructor fixes it to item_member_search;
     * the second takes it from the caller.
     */
    private int itemLayoutId;
    /**
     * Receives action-button clicks. The first constructor never sets it, so rows built that way
     * get no action listener.
     */
    private ProfileClickListener itemListener;
    /**
     * Told when selection starts or ends. It may be null, and every use here checks for that.
     */
    private LoadingStateListener callback;
    /**
     * Gates the row click and long-click listeners in getView. It defaults to true, so the first
     * constructor keeps them.
     */
    private boolean selectable = true;

    /**
     * The uid whose row shows selectedIcon. While it is null, no row shows it.
     */
    public Long adminUid = null;
    public boolean selecting = false;

    /**
     * Maps selected uids to true. An unselected uid is absent rather than stored as false, because
     * a toggle off deletes the key. Its keys always match selectedItems.
     */
    public LongSparseArray<Boolean> selectionStates = new LongSparseArray<>();
    /**
     * The UserInfo behind each selected uid, with the same keys as selectionStates, for callers
     * that need the chosen users themselves.
     */
    public LongSparseArray<UserInfo> selectedItems = new LongSparseArray<>();

    /**
     * Uses the item_member_search layout and no ProfileClickListener. It installs a Universal
     * Image Loader PauseOnScrollListener on listView that pauses image loading on fling but not on
     * touch scroll, and forwards scroll events to a LoadMoreScrollListener built on loadMoreView.
     */
    public MemberSearchAdapter(Context context, List<UserInfo> memberList, TextView loadMoreView, ListView listView, LoadingStateListener listener) {
        super(context, R.layout.item_member_search, memberList);
        itemLayoutId = R.layout.item_member_search;
        this.callback = listener;
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, new LoadMoreScrollListener(loadMoreView)));
    }

    /**
     * The caller picks the layout here. With selectable false, rows get no click or long-click
     * listeners. The adminUid given here marks the one row that shows selectedIcon.
     */
    public MemberSearchAdapter(Context context, int resId, List<UserInfo> objects, ProfileClickListener listener, LoadingStateListener loadingStateListener, boolean selectable, Long adminUid) {
        super(context, resId, objects);
        itemLayoutId = resId;
        itemListener = listener;
        callback = loadingStateListener;
        this.selectable = selectable;
        this.adminUid = adminUid;
    }

    /**
     * Every visible part is set on each call, including hiding empty lines, because a recycled row
     * still carries the previous item's text and visibility.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        // The holder is kept in the view's tag, so a recycled row reuses it instead of building a
        // new one.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(itemLayoutId, parent, false);
            holder = new MemberViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        UserInfo item = getItem(position);
        String username = item.name;
        holder.name.setText(username);

        // The avatar URL combines the item's avatar_host and avatar_url.
        String imageUrl = ImageUtils.buildHttpUrl(item.avatar_host, item.avatar_url);
        ImageUtils.displayAvatar(imageUrl, holder.avatar, true, R.drawable.ic_avatar_social);

        // Joins each resume's short_name with ", ", skipping resumes without a school. For example,
        // two resumes "A" and "B" give "A, B". The line is hidden when there are none.
        if (item != null && item.school_resumes != null && !item.school_resumes.isEmpty()) {
            String schoolStr = "";
            for (int i = 0; i < item.school_resumes.size(); i++) {
                if (item.school_resumes.get(i).school == null) {
                    continue;
                }
                if (!schoolStr.isEmpty()) {
                    schoolStr = schoolStr + ", ";
                }
                schoolStr = schoolStr + item.school_resumes.get(i).school.short_name;
            }
            // If every resume lacks a school, the line stays visible with empty text.
            holder.school.setText(schoolStr);
            holder.school.setVisibility(View.VISIBLE);
        } else {
            holder.school.setVisibility(View.GONE);
        }

        // A description of only whitespace counts as empty. The text is cleared as well as hidden,
        // so a recycled row shows nothing of the last item.
        if (item != null && item.self_description != null && !item.self_description.trim().isEmpty()) {
            String description = item.self_description;
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setText("");
            holder.description.setVisibility(View.GONE);
        }

        // Only the row whose uid equals adminUid shows selectedIcon. If either uid is null, no
        // icon is shown.
        boolean selected = false;
        if (adminUid != null && item.uid != null && item.uid.equals(adminUid)) {
            selected = true;
        }
        // selectedIcon, actionButton, container, avatar and checkBox are each null-checked, since
        // the holder may lack them for a caller-chosen layout.
        if (holder.selectedIcon != null) {
            holder.selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        final ProfileClickListener listener = itemListener;
        // A new listener is set on each bind so it carries this row's item and position, not those
        // of the item the recycled view showed before.
        if (holder.actionButton != null && listener != null)
            holder.actionButton.setOnClickListener(new ItemActionListener(holder, listener, item, position));

        // Both listeners get this adapter, which implements ProfileSelectionListener, together
        // with the holder and item.
        if (selectable && holder.container != null) {
            holder.container.setOnLongClickListener(new ItemLongClickListener(holder, this, item));
            holder.container.setOnClickListener(new ItemClickListener(holder, this, item));
        }

        Context context = getContext();
        Long uid = item.uid;
        if (holder.avatar != null)
            holder.avatar.setOnClickListener(new AvatarClickListener(context, uid, this));
        // Repaints the selection from selectionStates, so a recycled row shows this item's state
        // rather than the last one's.
        updateSelectedState(item.uid, holder);
        return convertView;
    }

    /**
     * selecting is set by the first toggle and cleared only by clearSelection.
     */
    @Override
    public boolean isSelectionMode() {
        return this.selecting;
    }

    /**
     * Toggles exactly as onProfileToggled does, then calls onSelectionStarted.
     */
    @Override
    public void onProfileSelected(UserInfo user, MemberViewHolder holder) {
        onProfileToggled(user, holder);
        if (callback != null)
            callback.onSelectionStarted();
    }

    /**
     * Leaves selection mode. It empties selectionStates and selectedItems, resets selecting and
     * calls onSelectionEnded.
     */
    public void clearSelection() {
        selectionStates.clear();
        selectedItems.clear();
        selecting = false;
        if (callback != null)
            callback.onSelectionEnded();
    }

    /**
     * Toggles one user's selection. A null user or a null uid still switches on selecting but
     * changes no state.
     */
    @Override
    public void onProfileToggled(UserInfo user, MemberViewHolder holder) {
        selecting = true;
        if (user != null) {
            selecting = true;
            if (user != null && user.uid != null) {
                // Toggle the user's selection state
                boolean selected = selectionStates.get(user.uid, false);
                // A selected uid is removed from both maps, and an unselected one is put into
                // both; !selected is always true there. For example, toggling uid 7 twice leaves
                // both maps as they were.
                if (selected) {
                    selectionStates.delete(user.uid);
                    selectedItems.delete(user.uid);
                } else {
                    selectionStates.put(user.uid, !selected);
                    selectedItems.put(user.uid, user);
                }
            }
            // The holder is repainted even when uid is null, which clears its selected look.
            this.updateSelectedState(user.uid, holder);
        }
    }

    /**
     * A holder's container is selected and its checkBox enabled only while uid is in
     * selectionStates; otherwise both are turned off. A null holder is left alone.
     */
    private void updateSelectedState(Long uid, MemberViewHolder holder) {
        if (holder != null && selectionStates != null) {
            boolean selected = uid != null && selectionStates.get(uid, false);
            if (holder.container != null)
                holder.container.setSelected(selected);
            if (holder.checkBox != null)
                holder.checkBox.setEnabled(selected);
        }
    }
}
