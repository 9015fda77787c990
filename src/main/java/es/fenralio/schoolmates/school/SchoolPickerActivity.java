/*
 * Lets the user pick one school from the local school table and returns its id to the launching
 * activity. launch packs the studied and added school ids as comma-joined strings. onCreate parses
 * them, loads the school list and the recent picks, and passes them all to a SchoolPickerAdapter
 * whose listener is this activity. Typing, the search button and a returned filter result each
 * rerun SchoolQueries.searchSchools with the six filter strings, and that call refills the
 * adapter. Picking a school that is not already added stores it at the front of a recent-ids
 * preference and sends it back with the school type; picking an added school only shows a warning.
 */
package es.fenralio.schoolmates.school;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.dao.SchoolDBDataDao;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.profile.School;

import java.util.ArrayList;
import java.util.List;

public class SchoolPickerActivity extends Activity implements OnSchoolPickListener {

    private final int pickerMode = 1;
    /**
     * 學校類別
     */
    private int schoolType;
    /**
     * 學校名稱關鍵字
     */
    private EditText searchText;
    /**
     * 學校列表
     */
    private ListView schoolListView;
    private ArrayList<Long> studiedSchoolIds; //學生時期就讀的學校
    /**
     * These are ids of schools the caller already shows. onSchoolPicked refuses them, and the
     * adapter draws them in its added colour.
     */
    private ArrayList<Long> addedSchoolIds;
    /**
     * 列表使用的 adapter
     */
    private SchoolPickerAdapter adapter;
    /**
     * 搜尋學校時附加的過濾條件
     */
    private String levelFilter = "FFFFFFFF",
            modeFilter = "FFFFFFFF",
            districtFilter = "FFFFFFFF",
            languageFilter = "FFFFFFFF",
            genderFilter = "FFFFFFFF",
            religionFilter = "FFFFFFFF";
    /**
     * 所有學校的資料，用於填充 adapter
     */
    private List<SchoolDBData> schoolList;
    /**
     * 最近使用的學校
     */
    private List<SchoolDBData> recentSchools = new ArrayList<>();
    /**
     * 选项是否带“无”
     */
    private boolean hasFieldNone = false;
    /**
     * This is used to split the studied ids and to write the recent ids. launch, onCreate and
     * loadPickedSchoolIds use a literal comma for the same job.
     */
    private final String separator = ",";
    /**
     * Caps the stored recent ids: addPickedSchoolId keeps at most maxRecentCount - 1 old ids and
     * adds the new one.
     */
    private final int maxRecentCount = 5;

    /**
     * Passes no studied, added or recent schools, so the picker shows only the optional none row
     * and the search results.
     */
    public static void launch(Activity from, int schoolType, boolean fieldNone) {
        launch(from, null, null, false, schoolType, fieldNone);
    }

    /**
     * @param showRecent 是否顯示最近選過的學校
     * @param fieldNone  是否在顯示的學校列表前面附加一個“無”
     */
    public static void launch(Activity from, List<School> studiedSchools, ViewGroup addedSchoolViewGroup,
            boolean showRecent, int schoolType, boolean fieldNone) {
        Intent i = new Intent(from, SchoolPickerActivity.class);

        // Each id is followed by a comma, so ids 12 and 34 give "12,34,". String.split in onCreate
        // drops the trailing empty piece.
        StringBuilder studiedSchoolIdBuilder = new StringBuilder();
        if (studiedSchools != null) {
            for (School school : studiedSchools) {
                studiedSchoolIdBuilder.append(school.id).append(",");
            }
        }
        i.putExtra("KEY_STUDIED_SCHOOL_ID", studiedSchoolIdBuilder.toString());

        StringBuilder addedSchoolIdBuilder = new StringBuilder();
        if (addedSchoolViewGroup != null) {
            // Children are read from last to first. Only views whose tag is a School add an id, so
            // untagged or otherwise tagged children are skipped.
            for (int index = addedSchoolViewGroup.getChildCount()-1; index >=0; index--) {
                Object tag = addedSchoolViewGroup.getChildAt(index).getTag();
                if (tag != null && tag instanceof School) {
                    addedSchoolIdBuilder.append(((School) tag).id).append(",");
                }
            }
        }
        i.putExtra("KEY_ADDED_SCHOOL_ID", addedSchoolIdBuilder.toString());
        i.putExtra("KEY_SHOW_RECENT", showRecent);
        i.putExtra("KEY_SCHOOL_TYPE", schoolType);
        i.putExtra("KEY_HAS_FIELD_NONE", fieldNone);
        // Request code 10 marks this pick in the caller's onActivityResult. The result carries
        // KEY_PICKED_SCHOOL_ID and KEY_SCHOOL_TYPE, both set in onSchoolPicked.
        from.startActivityForResult(i, 10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_school_picker);

        hasFieldNone = getIntent().getBooleanExtra("KEY_HAS_FIELD_NONE", false);
        // Defaults to -1 when absent, and levelCondition treats -1 as any non-null level.
        schoolType = getIntent().getIntExtra("KEY_SCHOOL_TYPE", -1);
        // The full list for this type, sorted by short name, fills the adapter's first
        // search-result section.
        schoolList = SchoolQueries.loadSchools(schoolType);
        // An empty extra splits into one empty string. That string fails parseLong and is skipped,
        // which leaves an empty list.
        String[] addedSchoolId = getIntent().getStringExtra("KEY_ADDED_SCHOOL_ID").split(",");
        addedSchoolIds = new ArrayList<>();
        for (String idInString : addedSchoolId) {
            try {
                long id = Long.parseLong(idInString);
                addedSchoolIds.add(id);
            } catch (NumberFormatException ignored) {}
        }

        // Both lists must be ready before the adapter is built. loadRecentSchools replaces the
        // recentSchools object, and the adapter keeps whichever reference it receives.
        loadStudiedSchoolIds();
        loadRecentSchools();

        searchText = (EditText) findViewById(R.id.txtSearch);
        schoolListView = (ListView) findViewById(R.id.listView);
        adapter = new SchoolPickerAdapter(this, recentSchools, addedSchoolIds, studiedSchoolIds, schoolList, hasFieldNone,
                this);
        schoolListView.setAdapter(adapter);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // Every text change reruns the query with no id restrictions. searchSchools trims
                // the text, and it shows the recent section again only when the text is empty and
                // every filter is fully selected.
                SchoolQueries.searchSchools(SchoolPickerActivity.this, adapter, query.toString(), schoolType, null, null,
                        levelFilter, genderFilter, districtFilter, modeFilter, languageFilter, religionFilter);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    private void loadStudiedSchoolIds() {
        // Parses the same way as the added ids in onCreate; pieces that are not numbers are
        // dropped silently.
        String[] studiedSchoolId = getIntent().getStringExtra("KEY_STUDIED_SCHOOL_ID").split(separator);
        studiedSchoolIds = new ArrayList<>();
        for (String idInString : studiedSchoolId) {
            try {
                long id = Long.parseLong(idInString);
                studiedSchoolIds.add(id);
            } catch (NumberFormatException ignored) {}
        }
    }

    private void loadRecentSchools() {
        boolean showRecent = getIntent().getBooleanExtra("KEY_SHOW_RECENT", false);
        List<SchoolDBData> schools = new ArrayList<>();
        // Recent schools are looked up only when the caller asked for them. Otherwise the list
        // stays empty and the adapter shows no recent section.
        if (showRecent) {
            List<Long> recentIds = loadPickedSchoolIds();
            for (long id : recentIds) {
                // Each stored id is fetched together with the current type's level condition. An
                // id outside that level, or no longer in the table, yields null and is skipped,
                // and the stored order is kept.
                SchoolDBData school = FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder()
                        .where(SchoolQueries.levelCondition(schoolType), SchoolDBDataDao.Properties.Id.eq(id))
                        .build().unique();
                if (school != null) {
                    schools.add(school);
                }
            }
        }
        recentSchools = schools;
    }

    /**
     * Stores the picked id at the front of the stored recent ids, keeping at most maxRecentCount
     * ids. Only the first four stored entries are copied. E.g. recent 7,3,9,4,2 and pick 5 writes
     * "5,7,3,9,4,". If the id already appears among those four, nothing is written and the order
     * stays as it is.
     */
    private void addPickedSchoolId(Long id) {
        StringBuilder idBuilder = new StringBuilder();
        List<Long> pickedIds = loadPickedSchoolIds();
        for (int i = 0, ii = pickedIds.size(); i < maxRecentCount - 1/*we're going to add another one*/ && i < ii; i++) {
            long idInRecord = pickedIds.get(i);
            if (idInRecord == id) {
                return;
            }
            idBuilder.append(idInRecord).append(separator);
        }
        String joinedIds = id + separator + idBuilder.toString();
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferencesEditor.putString("KEY_PICKED_SCHOOL_ID", joinedIds);
        // commit() writes synchronously, and its boolean result is not checked.
        preferencesEditor.commit();
    }

    private ArrayList<Long> loadPickedSchoolIds() {
        String[] pickedDcn = PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_PICKED_SCHOOL_ID",
                "").split(",");
        ArrayList<Long> pickedIds = new ArrayList<>();
        for (String id : pickedDcn) {
            // The trailing comma and the empty default both produce empty pieces, which are
            // skipped before parsing.
            if (!id.isEmpty()) {
                try {
                    pickedIds.add(Long.parseLong(id));
                } catch (NumberFormatException ignored) {}
            }
        }
        return pickedIds;
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnSearch:
            // Searches with the field's current text and the current filters, with no id
            // restrictions.
            SchoolQueries.searchFromField(this, adapter, searchText, schoolType, levelFilter, genderFilter,
                    districtFilter, modeFilter, languageFilter, religionFilter);
            break;
        case R.id.btnReturn:
            AppUtils.hideKeyboard(this);
            finish();
            break;
        case R.id.btnFilter:
            // Sends the six current filter strings under their keys. Request code 1 brings the
            // edited set back to onActivityResult.
            Intent i = new Intent(this, SchoolFilterActivity.class);
            i.putExtra("KEY_LEVEL", levelFilter);
            i.putExtra("KEY_MODE", modeFilter);
            i.putExtra("KEY_DISTRICT", districtFilter);
            i.putExtra("KEY_LANGUAGE", languageFilter);
            i.putExtra("KEY_GENDER", genderFilter);
            i.putExtra("KEY_RELIGION", religionFilter);
            startActivityForResult(i, 1);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed filter result with request code 1 replaces all six filters and reruns
        // the search with the field's text. A cancelled filter screen leaves the filters
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                genderFilter = data.getStringExtra("KEY_GENDER");
                languageFilter = data.getStringExtra("KEY_LANGUAGE");
                levelFilter = data.getStringExtra("KEY_LEVEL");
                districtFilter = data.getStringExtra("KEY_DISTRICT");
                religionFilter = data.getStringExtra("KEY_RELIGION");
                modeFilter = data.getStringExtra("KEY_MODE");
                SchoolQueries.searchFromField(this, adapter, searchText, schoolType, levelFilter, genderFilter,
                        districtFilter, modeFilter, languageFilter, religionFilter);
                break;
            }
        }
    }

    @Override
    public void onSchoolPicked(long dcnOfSchool) {
        // The long is boxed to a Long for contains, which compares by value.
        if (addedSchoolIds.contains(dcnOfSchool)) {
            // 如果签中的重复数据，则不返回
            AppUtils.showToast(this, R.string.warn_filter_already_picked);
            return;
        } else {
            if (dcnOfSchool != -1L) {
                //用户选中了学校，而不是“无”
                addPickedSchoolId(dcnOfSchool);
            }

            // Both the none choice (-1) and a real id go back with RESULT_OK, and the keyboard is
            // hidden before finishing.
            Intent i = new Intent();
            i.putExtra("KEY_PICKED_SCHOOL_ID", dcnOfSchool);
            i.putExtra("KEY_SCHOOL_TYPE", schoolType);
            setResult(RESULT_OK, i);
            AppUtils.hideKeyboard(this);
            finish();
        }
    }

}
