/*
 * Shows the schools of one catalog playlist, chosen by its index in PlaylistCatalog.allCategories
 * and passed as an intent extra. start builds the intent, and onCreate validates the index and
 * turns the playlist's schools into an id list for PlaylistDetailAdapter. onClick closes the
 * screen from the return button.
 */
package es.fenralio.schoolmates.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailActivity extends Activity {

    public static void start(Context context, int position) {
        Intent intent = new Intent(context, PlaylistDetailActivity.class);
        intent.putExtra("KEY_FILTER_POSITION", position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.logActivityName(this);

        setContentView(R.layout.activity_playlist_detail);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // -1 stands for a missing extra and fails the range check, as does any index past the
        // array, so the screen closes instead of reading out of bounds. For example, position 2
        // selects postSecondary.
        final int position = intent.getIntExtra("KEY_FILTER_POSITION", -1);
        if (position < 0 || position >= PlaylistCatalog.allCategories.length) {
            finish();
            return;
        }

        Playlist category = PlaylistCatalog.allCategories[position];

        List<SchoolDBData> data = FeedMessageCache.searchSchools(this, category, null);
        final ArrayList<Long> schoolIds = new ArrayList<>();
        for (SchoolDBData schoolDBData : data) {
            schoolIds.add(schoolDBData.getId());
        }

        ((TextView) findViewById(R.id.txtTitle)).setText(LocaleUtils.isChinese()? category.chineseName : category.englishName);

        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new PlaylistDetailAdapter(PlaylistDetailActivity.this, schoolIds));

    }

    /**
     * Only btnReturn is handled; a click from any other view id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnReturn:
                finish();
                break;
        }
    }
}
