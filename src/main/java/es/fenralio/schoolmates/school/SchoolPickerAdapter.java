/*
 * Shows the picker as one flat list of mixed items, where String items are section headers and
 * SchoolDBData items are schools. The constructor fills items in a fixed order: an optional none
 * row, then a recent header with the recent schools when there are any, then the search-result
 * header with the given schools. SchoolQueries.searchSchools later clears and refills the same
 * items in that order and calls notifyDataSetChanged. getView chooses the layout by item type and
 * wires taps to the OnSchoolPickListener, passing the school's id, or -1 for the none row.
 */
package es.fenralio.schoolmates.school;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public final class SchoolPickerAdapter extends ArrayAdapter<Object> {

    /**
     * The id lists only set row colours. The adapter keeps the caller's references, so later
     * changes to those lists show on the next redraw.
     */
    private final ArrayList<Long> studiedIds;
    private final ArrayList<Long> addedIds;
    /**
     * Package-visible so that SchoolQueries can rebuild the same sections when it refills items.
     */
    final boolean showNoneOption;
    /**
     * 最近使用的学校列表
     */
    final List<SchoolDBData> recentSchools;
    private final OnSchoolPickListener listener;
    /**
     * This list backs the rows instead of ArrayAdapter's own storage. getItem and getCount both
     * read it, so ArrayAdapter's add or clear would not change what is shown.
     */
    ArrayList<Object> items;

    /**
     * @param showNoneOption 是否显示“未选中”项
     */
    public SchoolPickerAdapter(Context context, List<SchoolDBData> recentSchools,
                               ArrayList<Long> addedIds, ArrayList<Long> studiedIds,
                               List<SchoolDBData> schools, boolean showNoneOption,
                               OnSchoolPickListener listener) {
        // addedIds, studiedIds and recentSchools may be null. A null id list means no row gets
        // that colour.
        super(context, R.layout.item_school_picker);
        this.addedIds = addedIds;
        this.studiedIds = studiedIds;
        this.showNoneOption = showNoneOption;
        this.listener = listener;
        this.recentSchools = recentSchools;

        items = new ArrayList<>();
        if (showNoneOption) {
            // 添加一个“未选中”项
            items.add(getContext().getString(R.string.filter_not_select));
        }
        if (recentSchools != null && !recentSchools.isEmpty()) {
            // 最近使用
            items.add(getContext().getString(R.string.filter_recent_used));
            items.addAll(recentSchools);
        }
        // 搜索结果
        items.add(getContext().getString(R.string.filter_marker_search_result));
        // schools must not be null; SchoolQueries.loadSchools returns an empty list rather than
        // null.
        items.addAll(schools);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // getViewTypeCount is not overridden, so a recycled convertView may have the other layout.
        // Each branch checks the holder type in the tag and inflates a new view when it does not
        // match.
        Object item = getItem(position);
        if (item instanceof SchoolDBData) {
            // 学校名
            SchoolHolder holder;
            if (convertView != null && convertView.getTag() instanceof SchoolHolder) {
                holder = (SchoolHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_school_picker,
                        parent, false);
                holder = new SchoolHolder(convertView);
                convertView.setTag(holder);
            }

            final SchoolDBData school = (SchoolDBData) getItem(position);
            // 中英文或简称
            String schoolName = "[" + school.getShort_name() + "]" + " "
                    + (LocaleUtils.isChinese() ? school.getChinese_name() : school.getEnglish_name());
            // For example, short name ABC and English name Alpha School give "[ABC] Alpha School"
            // outside a Chinese locale.
            holder.nameView.setText(schoolName);

            long schoolId = school.getId();
            // An added id wins over a studied one when a school is in both lists.
            if (addedIds != null && addedIds.contains(schoolId)) {
                holder.nameView.setTextColor(getContext().getResources().getColor(R.color.gray_400));
            } else if (studiedIds != null && studiedIds.contains(schoolId)) {
                holder.nameView.setTextColor(getContext().getResources().getColor(R.color.blue_300));
            } else {
                holder.nameView.setTextColor(getContext().getResources().getColor(R.color.gray_900));
            }

            // A fresh listener is set on every bind because the view may be recycled from another
            // school's row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSchoolPicked(school.getId());
                    }
                }
            });
        } else if (item instanceof String) {
            SubtitleHolder holder;
            if (convertView != null && convertView.getTag() instanceof SubtitleHolder) {
                holder = (SubtitleHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_school_picker_subtitle, parent, false);
                holder = new SubtitleHolder(convertView);
                convertView.setTag(holder);
            }

            // 分類標題
            final String title = (String) getItem(position);
            holder.subtitleView.setText(title);

            // The none row is told apart from other headers only by its text. The check compares
            // it, ignoring case, with the same string the constructor added.
            if (title.equalsIgnoreCase(getContext().getString(R.string.filter_not_select))) {
                holder.subtitleView.setTextColor(getContext().getResources().getColor(R.color.black));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSchoolPicked(-1L);
                        }
                    }
                });
            } else {
                holder.subtitleView.setTextColor(getContext().getResources().getColor(R.color.blue_500));
                // Clears any listener a recycled none row may still carry, so other headers do
                // nothing when tapped.
                convertView.setOnClickListener(null);
            }
        }

        return convertView;
    }

    /**
     * Caches the name TextView so that rebinding a recycled row skips findViewById.
     */
    final class SchoolHolder {
        TextView nameView;

        SchoolHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.txtSchoolName);
        }
    }

    final class SubtitleHolder {
        TextView subtitleView;

        SubtitleHolder(View convertView) {
            subtitleView = (TextView) convertView.findViewById(R.id.txtSubTitle);
        }
    }

}
