/*
 * Hosts the list of all catalog playlists, building a PlaylistAdapter from the follow flag and uid
 * set by newInstance. Android calls onAttach, onCreate and onCreateView in that order, so the
 * callback and the category array are set before the adapter is created.
 */
package es.fenralio.schoolmates.playlist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.fenralio.R;
import es.fenralio.schoolmates.base.BaseFragment;

public final class PlaylistListFragment extends BaseFragment {

    private boolean isFollow;

    private long uid;

    private PlaylistCallback listener;

    private Playlist[] categories;

    public static PlaylistListFragment newInstance(boolean follow, long uid) {
        PlaylistListFragment instance = new PlaylistListFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_IS_FOLLOW", follow);
        args.putLong("KEY_UID", uid);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity becomes the callback only if it implements PlaylistCallback;
        // otherwise follow results are not reported.
        if (activity != null && activity instanceof PlaylistCallback) {
            listener = (PlaylistCallback) activity;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFollow = getArguments().getBoolean("KEY_IS_FOLLOW");
        // -1999 marks a missing uid argument
        uid = getArguments().getLong("KEY_UID", -1999);
        if (uid == -1999) {
            getActivity().finish();
        } else {
            categories = PlaylistCatalog.allCategories;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        // The fragment itself is passed as the adapter's DialogHost, which shows and hides
        // progress around follow requests.
        listView.setAdapter(new PlaylistAdapter(getActivity(), categories, isFollow, listener, this));

        return view;
    }
}
