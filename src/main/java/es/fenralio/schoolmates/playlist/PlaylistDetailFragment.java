/*
 * Shows the same school list as PlaylistDetailActivity, with the same layout, inside a Fragment,
 * but selects the playlist by its id rather than by array position. newInstance stores the id in
 * the arguments. onCreateView finds the matching catalog entry and fills the title and list from
 * it.
 */
package es.fenralio.schoolmates.playlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistDetailFragment extends Fragment {

    public static PlaylistDetailFragment newInstance(int playlistId) {
        PlaylistDetailFragment instance = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_PLAYLIST_ID", playlistId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_playlist_detail, container, false);
        // The int argument is widened to long for the comparison with each entry's id; for
        // example, 3 matches postSecondary.
        final int playlistId = getArguments().getInt("KEY_PLAYLIST_ID");

        Playlist selected = null;
        for (Playlist one : PlaylistCatalog.allCategories) {
            if (one.id == playlistId) {
                selected = one;
                break;
            }
        }

        // When no id matches, the inflated layout is returned unfilled, with no title text and no
        // adapter.
        if (selected != null) {
            List<SchoolDBData> data = FeedMessageCache.searchSchools(getActivity(), selected, null);
            final ArrayList<Long> schoolIds = new ArrayList<Long>();
            for (SchoolDBData schoolDBData : data) {
                schoolIds.add(schoolDBData.getId());
            }

            ((TextView) view.findViewById(R.id.txtTitle)).setText(LocaleUtils.isChinese()? selected.chineseName : selected.englishName);

            final ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setAdapter(new PlaylistDetailAdapter(getActivity(), schoolIds));
        }

        return view;
    }
}
