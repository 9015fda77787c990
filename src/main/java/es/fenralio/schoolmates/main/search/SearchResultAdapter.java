/*
 * Turns the result list a SearchFragment fills into list rows: school entries through
 * SchoolViewHolder, other types through a SearchViewHolder handed to ProfileActions. The list is
 * held by reference, so rows the fragment appends appear after notifyDataSetChanged. The
 * constructor also installs the list's scroll listener, which pauses image loading during flings
 * and passes scroll events on to a LoadMoreScrollListener tied to the footer.
 */
package es.fenralio.schoolmates.main.search;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import es.fenralio.R;
import es.fenralio.schoolmates.main.LoadMoreScrollListener;
import es.fenralio.schoolmates.main.ProfileActions;
import es.fenralio.schoolmates.main.profile.SchoolViewHolder;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.main.profile.UserInfo;

import java.util.ArrayList;

public final class SearchResultAdapter extends BaseAdapter {
    private final String className = this.getClass().getSimpleName();
    private final Activity activity;
    /**
     * The fragment's list, stored by reference; it holds School or UserInfo objects depending on
     * searchType.
     */
    private final ArrayList items;
    /**
     * Fixed for the adapter's lifetime, so recycled rows come from the one layout this type
     * inflates and carry the matching holder.
     */
    private final SearchFragment.SearchType searchType;

    public SearchResultAdapter(final Activity activity, ListView listView, final TextView footerView,
                               final ArrayList items, final SearchFragment.SearchType searchType) {
        this.activity = activity;
        this.items = items;
        this.searchType = searchType;

        // The flags keep images loading during a normal scroll but pause them during a fling; the
        // load-more listener receives the scroll events as well.
        final PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true,
                new LoadMoreScrollListener(footerView));
        listView.setOnScrollListener(listener);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(final int position) {
        return items.get(position);
    }

    public long getItemId(final int position) {
        // Ids are positions; rows have no stable identity.
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        new StringBuilder("number of users in current list: ").append(items.size());

        switch (searchType) {
            case SCHOOL: {

                // A row and its holder are built only when there is nothing to recycle; recycled
                // rows reuse the holder stored as their tag.
                if (itemView == null) {
                    itemView = activity.getLayoutInflater().inflate(R.layout.item_search_school, parent, false);
                    itemView.setTag(new SchoolViewHolder(itemView));
                }

                SchoolViewHolder holder = (SchoolViewHolder) itemView.getTag();
                School school = (School) items.get(position);
                SchoolViewHolder.bind(activity, holder, school);
                break;
            }

            default: {
                if (itemView == null) {
                    itemView = activity.getLayoutInflater().inflate(R.layout.item_search, parent, false);
                    // Every child view is looked up once, so rebinding a recycled row needs no
                    // findViewById calls.
                    SearchViewHolder holder = new SearchViewHolder();
                    holder.itemView = itemView;
                    holder.avatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
                    holder.name = (TextView) itemView.findViewById(R.id.txtName);
                    holder.followButton = itemView.findViewById(R.id.btnFollow);
                    holder.addFriendButton = itemView.findViewById(R.id.btnAddFriend);
                    holder.schools = (TextView) itemView.findViewById(R.id.txtSchools);
                    holder.introduction = (TextView) itemView.findViewById(R.id.txtIntroduction);
                    holder.followIcon = (ImageView) itemView.findViewById(R.id.imgFollow);
                    holder.followText = (TextView) itemView.findViewById(R.id.txtFollow);
                    holder.addFriendIcon = (ImageView) itemView.findViewById(R.id.imgAddFriend);
                    holder.addFriendText = (TextView) itemView.findViewById(R.id.txtAddFriend);
                    itemView.setTag(holder);
                }

                SearchViewHolder holder = (SearchViewHolder) itemView.getTag();
                // Non-school entries are cast to UserInfo, and ProfileActions.bind receives that
                // user with this row's holder.
                UserInfo userInfo = (UserInfo) items.get(position);

                ProfileActions.bind(activity, userInfo, holder);
            }

            break;
        }

        return itemView;
    }
}
