/*
 * Queries the local greenDAO SchoolDBData table and refills a SchoolPickerAdapter with the
 * results. loadSchools gives the list for a school type with no other filtering. searchSchools
 * combines the type's level condition, optional included or excluded ids, the six filter strings
 * and an optional keyword, sorts by short name, and rewrites the adapter's items directly.
 * applyFilters adds one IN condition for each filter that is not fully selected, and
 * applySearchFilters adds the keyword match on top. Conditions added to one QueryBuilder with
 * where are ANDed together.
 */
package es.fenralio.schoolmates.school;

import android.content.Context;
import android.widget.EditText;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.dao.SchoolDBDataDao;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe 本类的作用是负责搜索学校，以及相关条件
 */
public final class SchoolQueries {
    /**
     * Sorted by short name like the search results. A null list from the query becomes an empty
     * list so callers can addAll it.
     */
    public static List<SchoolDBData> loadSchools(int schoolType) {
        List<SchoolDBData> schools =
                FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder().where(levelCondition(schoolType))
                        .orderAsc(SchoolDBDataDao.Properties.Short_name)
                        .build()
                        .list();
        return schools == null ? new ArrayList<>() : schools;
    }

    /**
     * @describe 获得一个查询条件
     * @describe level条件查询
     */
    public static WhereCondition levelCondition(int schoolType) {
        // Types 2 and 3 get their Level; -1 and any other type get any level (where(null) would fail).
        WhereCondition condition = null;
        switch (schoolType) {
        case -1:
        default:
            condition = SchoolDBDataDao.Properties.Level.isNotNull();
            break;
        case 2:
            condition = SchoolDBDataDao.Properties.Level.eq(2);
            break;
        case 3:
            condition = SchoolDBDataDao.Properties.Level.eq(3);
            break;
        }
        return condition;
    }

    /**
     * @describe 通过解析字符串来搜索
     */
    public static void searchFromField(Context context, SchoolPickerAdapter adapter, EditText searchingField,
                                       int type, String level, String gender, String district, String mode, String lang, String religion) {
    	// No id restrictions apply, so the search covers every school of the type's level.
    	searchSchools(context, adapter, searchingField.getText().toString(), type, null,
                null, level, gender, district, mode, lang, religion);
    }
    /**
     * @describe 搜索学校。与后台无关。
     * */
    public static void searchSchools(Context context, SchoolPickerAdapter adapter, String keyword,
            int type, ArrayList<Long> schoolIds, ArrayList<Long> excludedSchoolIds, String level,
            String gender, String district, String mode, String lang, String religion) {
        // keyword must not be null. After trimming, text of only whitespace counts as empty and
        // takes the filter-only branch.
        keyword = keyword.trim();

        QueryBuilder<SchoolDBData> queryBuilder;
        // Each non-null id list adds its own condition: schoolIds keeps only those ids and
        // excludedSchoolIds drops them. For example, schoolIds [4, 9] gives Id IN (4, 9) alongside
        // the level condition.
        if (schoolIds == null && excludedSchoolIds == null) {
            queryBuilder = FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder()
                    .where(levelCondition(type));
        } else if (excludedSchoolIds == null) {
            queryBuilder = FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder()
                    .where(levelCondition(type), SchoolDBDataDao.Properties.Id.in(schoolIds));
        } else if (schoolIds == null) {
            queryBuilder = FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder()
                    .where(levelCondition(type), SchoolDBDataDao.Properties.Id.notIn(excludedSchoolIds));
        } else {
            queryBuilder = FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder()
                    .where(levelCondition(type), SchoolDBDataDao.Properties.Id.in(schoolIds),
                            SchoolDBDataDao.Properties.Id.notIn(excludedSchoolIds));
        }

        // Stays false whenever a keyword is present, so the recent section appears only for an
        // empty keyword with every filter fully selected.
        boolean allFiltersSelected = false;

        if (keyword.isEmpty()) {
            queryBuilder = applyFilters(context,queryBuilder, level, gender, district, mode, lang, religion);

            // Each filter string is checked against the option count that
            // SchoolFilterActivity.getFilterOptions gives for its index: 1 for level, 5 for
            // gender, 3 for district, 2 for mode, 4 for language and 6 for religion.
            allFiltersSelected = MultipleChoiceDialog.isAllSelectedUpTo(level, SchoolFilterActivity.getFilterOptions(context,
                    1).length) && MultipleChoiceDialog.isAllSelectedUpTo(gender,
                    SchoolFilterActivity.getFilterOptions(context, 5).length) &&
                    MultipleChoiceDialog.isAllSelectedUpTo(district, SchoolFilterActivity.getFilterOptions(context,
                            3).length) && MultipleChoiceDialog.isAllSelectedUpTo(mode,
                    SchoolFilterActivity.getFilterOptions(context, 2).length) && MultipleChoiceDialog.isAllSelectedUpTo(lang,
                    SchoolFilterActivity.getFilterOptions(context, 4).length) && MultipleChoiceDialog.isAllSelectedUpTo(religion,
                    SchoolFilterActivity.getFilterOptions(context, 6).length);
        } else {
            // Wrapping the keyword in % lets LIKE match it anywhere in a name, so "art" becomes
            // "%art%". SQLite's LIKE ignores case only for ASCII letters by default.
            String keywordIC = "%" + keyword + "%";

            queryBuilder = applySearchFilters(context,queryBuilder, keywordIC, level, gender, district, mode, lang, religion);
        }

        List<SchoolDBData> filteredSchools =
                queryBuilder.orderAsc(SchoolDBDataDao.Properties.Short_name)
                        .build()
                        .list();
        // Rebuilds the sections in the constructor's order on the adapter's shared items list. An
        // empty result gets the no-result header instead of the result header.
        adapter.items.clear();
        if (adapter.showNoneOption) {
            adapter.items.add(adapter.getContext().getString(R.string.filter_not_select));
        }
        if (allFiltersSelected && adapter.recentSchools != null && !adapter.recentSchools.isEmpty()) {
            adapter.items.add(adapter.getContext().getString(R.string.filter_recent_used));
            adapter.items.addAll(adapter.recentSchools);
        }
        if (!filteredSchools.isEmpty()) {
            adapter.items.add(adapter.getContext().getString(R.string.filter_marker_search_result));
            adapter.items.addAll(filteredSchools);
        } else {
            adapter.items.add(adapter.getContext().getString(R.string.filter_marker_search_result_none));
        }
        // Needed because items was changed directly; without it the ListView keeps showing stale
        // rows.
        adapter.notifyDataSetChanged();
    }

    public static QueryBuilder<SchoolDBData> applyFilters(Context context, QueryBuilder<SchoolDBData> queryBuilder,
            String levelFilter,
            String genderFilter, String districtFilter,
            String modesFilter, String languageFilter,
            String religionFilter) {
        // A fully selected filter adds no condition. Otherwise the column must be one of the
        // values from getSelectedIndices. The builder passed in is changed and then returned.
        if (!SchoolOptions.isAllOptionsSelected(context,levelFilter, SchoolOptions.OptionType.LEVEL)) {
            queryBuilder.where(SchoolDBDataDao.Properties.Level.in(SchoolOptions.getSelectedIndices(levelFilter)));
        }
        if (!SchoolOptions.isAllOptionsSelected(context,genderFilter, SchoolOptions.OptionType.GENDER)) {
            queryBuilder.where(SchoolDBDataDao.Properties.Gender.in(SchoolOptions.getSelectedIndices(genderFilter)));
        }
        if (!SchoolOptions.isAllOptionsSelected(context,districtFilter, SchoolOptions.OptionType.DISTRICT)) {
            queryBuilder.where(SchoolDBDataDao.Properties.District.in(SchoolOptions.getSelectedIndices(districtFilter)));
        }
        if (!SchoolOptions.isAllOptionsSelected(context,modesFilter, SchoolOptions.OptionType.MODE)) {
            queryBuilder.where(SchoolDBDataDao.Properties.Mode.in(SchoolOptions.getSelectedIndices(modesFilter)));
        }
        if (!SchoolOptions.isAllOptionsSelected(context,languageFilter, SchoolOptions.OptionType.LANGUAGE)) {
            queryBuilder.where(SchoolDBDataDao.Properties.Language.in(SchoolOptions.getSelectedIndices(languageFilter)));
        }
        if (!SchoolOptions.isAllOptionsSelected(context,religionFilter, SchoolOptions.OptionType.RELIGION)) {
            queryBuilder.where(SchoolDBDataDao.Properties.Religion.in(SchoolOptions.getSelectedIndices(religionFilter)));
        }
        return queryBuilder;
    }

    public static QueryBuilder<SchoolDBData> applySearchFilters(Context context,QueryBuilder<SchoolDBData> queryBuilder, String keyword,
            String levelFilter,
            String genderFilter, String districtFilter,
            String modesFilter, String languageFilter,
            String religionFilter) {
        // The return value is not needed because applyFilters changes this same builder.
        applyFilters(context,queryBuilder, levelFilter, genderFilter, districtFilter, modesFilter,
                languageFilter, religionFilter);
        // The three LIKE tests are ORed into one condition, which is then ANDed with the others. A
        // school matches if any one of its names contains the keyword.
        return queryBuilder.where(queryBuilder.or(SchoolDBDataDao.Properties.Chinese_name.like(keyword),
                        SchoolDBDataDao.Properties.English_name.like(keyword),
                        SchoolDBDataDao.Properties.Short_name.like(keyword)));
    }
}
