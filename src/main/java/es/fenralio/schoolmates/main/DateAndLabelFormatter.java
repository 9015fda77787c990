package es.fenralio.schoolmates.main;

import android.content.Context;

import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats birthdays and the labels of profile option bitfields, and tells genders apart.
 * Birthdays are dates, not instants, so they are read and written in GMT.
 */
public final class DateAndLabelFormatter {

    private DateAndLabelFormatter() {
    }

    /**
     * Only "male" (in any letter case) is male; null, "female" and anything else are not.
     */
    public static boolean isMale(String gender) {
        return gender != null && gender.equalsIgnoreCase("male");
    }

    /**
     * Seconds since the epoch to "yyyy-MM-dd" (GMT); null gives null.
     */
    public static String formatDate(Long seconds) {
        if (seconds == null) {
            return null;
        }
        synchronized (DateFormats.gmtDateFormat) {
            return DateFormats.gmtDateFormat.format(new Date(seconds * 1000L));
        }
    }

    /**
     * "yyyy-MM-dd" to the date picker's {year, month index 0-11, day of month}. Null, empty or
     * unparsable text gives null, and the picker then starts at its own default.
     */
    public static Integer[] parseDateParts(String date) {
        Date parsed = parse(date);
        if (parsed == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(parsed);
        return new Integer[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * "yyyy-MM-dd" shown as the locale's long date, which carries the year, month and day labels
     * (e.g. "July 15, 2001" or "2001年7月15日"). Text that does not parse is returned as it is.
     */
    public static String formatWithLabel(Context context, String date) {
        Date parsed = parse(date);
        if (parsed == null) {
            return date;
        }
        Locale locale = context.getResources().getConfiguration().locale;
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, locale != null ? locale : Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(parsed);
    }

    /**
     * True when date matches regex and also parses strictly with format.
     */
    public static boolean isValidDate(String date, String format, String regex) {
        if (date == null || !date.matches(regex)) {
            return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The sex orientation options whose bits are set in the hex bitfield, joined by ", ". Nothing
     * selected gives "".
     */
    public static String formatSelectedLabels(Context context, String bitfield) {
        return joinSelected(AppUtils.getSexOptions(context), bitfield);
    }

    /**
     * The subject names whose bits are set in the hex bitfield, joined by ", ". Nothing selected
     * gives "".
     */
    public static String formatAllSelectedLabels(Context context, String bitfield) {
        return joinSelected(AppUtils.getSubjectNames(context), bitfield);
    }

    private static String joinSelected(String[] names, String bitfield) {
        boolean[] selected;
        try {
            selected = MultipleChoiceDialog.decodeSelection(bitfield);
        } catch (NumberFormatException e) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length && i < names.length; i++) {
            if (selected[i]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }

    private static Date parse(String date) {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
