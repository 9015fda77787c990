package es.fenralio.schoolmates;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.main.DateAndLabelFormatter;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.main.profile.SchoolResume;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;

import java.util.ArrayList;
import java.util.List;

public final class ViewUtils {

    /**
     * Never returns null: a null input gives an empty list. Each entry must have a non-null
     * school.
     */
    public static ArrayList<SchoolResume> filterByLevel(final List<SchoolResume> schoolResumes,
                                                        final int level) {
        final ArrayList<SchoolResume> filteredSchoolList;

        if (schoolResumes == null) {
            filteredSchoolList = new ArrayList<>();
        } else {
            filteredSchoolList = new ArrayList<>();

            for (SchoolResume schoolResume : schoolResumes) {
                if (schoolResume.school.level == level) {
                    filteredSchoolList.add(schoolResume);
                }
            }
        }
        return filteredSchoolList;
    }

    public static String formatSchoolName(final School school) {
        // Gives e.g. "[ABC] " followed by the name for the current locale.
        return "[" + school.short_name + "] " + LocaleUtils.getLocalizedName(school);
    }

    /**
     * Sets the given text in the given TextView and also tags the TextView with it.
     *
     * @param textView The TextView to set the text on.
     * @param text The text to set on the TextView and as its tag.
     */
    public static void setTextWithDateTag(final TextView textView, final String text) {
        // The tag under key_date keeps the raw text, so it can be read back without parsing the
        // displayed text.
        textView.setTag(R.id.key_date, text);
        textView.setText(text);
    }

    public static void setSelectedCount(final Context context, final TextView view, final String selection) {
        final int countSelected = MultipleChoiceDialog.countSelected(selection);
        // A count of zero or less clears the text instead of showing "0".
        if (countSelected > 0) {
            view.setText(context.getString(R.string.selected) + " " + countSelected + " "
                    + context.getString(R.string.unit_subject));
        } else {
            view.setText("");
        }
    }

    /**
     * Puts fragment into fragment_container, tagged with its class name so it can be found by that
     * name.
     */
    public static void replaceFragment(final FragmentActivity containerActivity, final Fragment fragment) {
        final FragmentTransaction fragmentTransaction = containerActivity.
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container,
                fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static void showSubjectOptional(final FragmentActivity containerActivity,
                                           final String selection) {
        final String[] names = AppUtils.getSubjectNames(containerActivity);

        // The leading number is 1 here and 2 in showSexOrientation, and is the only argument that
        // tells the two dialogs apart apart from title and options.
        replaceFragment(containerActivity, MultipleChoiceDialog.newInstance(
                1,
                containerActivity.getString(R.string.profile_subject_optional),
                names, selection));
    }

    public static void showSexOrientation(final FragmentActivity containerActivity,
                                          final String selection) {
        final String[] names = AppUtils.getSexOptions(containerActivity);

        replaceFragment(containerActivity, MultipleChoiceDialog.newInstance(
                2,
                containerActivity.getString(R.string.profile_sex_orientation),
                names, selection));
    }

    /**
     * Sets the given text to the given TextView and also tags the TextView with it.
     * If the given text is empty or null, an empty string is set otherwise
     * {@link es.fenralio.schoolmates.main.DateAndLabelFormatter#formatWithLabel} is used to set
     * the text.
     *
     * @param textView The TextView to set the text on.
     * @param text The text to set on the TextView and as its tag.
     */
    public static void setFormattedDate(final Context context, final TextView textView,
                                        final String text) {
        // The raw text is stored as the tag before the null check, so the tag can be null while
        // the view shows "".
        textView.setTag(R.id.key_date, text);

        if (text != null && !text.isEmpty()) {
            textView.setText(DateAndLabelFormatter.formatWithLabel(context, text));
        } else {
            textView.setText("");
        }
    }
}
