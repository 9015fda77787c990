/*
 * Holds shared SimpleDateFormat instances with US-locale patterns and binds most of them to
 * MyApplication.shiftedTimeZone. The static block sets the zones when the class loads.
 * MyApplication.onCreate calls applyTimeZones again after it recomputes the shifted zone, so every
 * format ends up on the current zone.
 */
package es.fenralio.schoolmates;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormats {

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
    public static final SimpleDateFormat gmtYearFormat = new SimpleDateFormat("yyyy", Locale.US);
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);
    public static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static final SimpleDateFormat hourFileFormat = new SimpleDateFormat("yyyy_MM_dd_HH", Locale.US);
    public static final SimpleDateFormat secondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        // Runs when the class loads, so it uses whatever shiftedTimeZone holds at that moment,
        // which starts as GMT.
        applyTimeZones();
    }

    /**
     * Each format keeps the TimeZone object it was given, so giving shiftedTimeZone a new value
     * later has no effect until this is called again. hourFileFormat and secondsFormat are not set
     * here and keep the JVM default zone.
     */
    public static void applyTimeZones() {
        dateTimeFormat.setTimeZone(MyApplication.shiftedTimeZone);
        dateFormat.setTimeZone(MyApplication.shiftedTimeZone);
        timeFormat.setTimeZone(MyApplication.shiftedTimeZone);
        yearFormat.setTimeZone(MyApplication.shiftedTimeZone);
        monthFormat.setTimeZone(MyApplication.shiftedTimeZone);
        dayFormat.setTimeZone(MyApplication.shiftedTimeZone);
        fileTimestampFormat.setTimeZone(MyApplication.shiftedTimeZone);

        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        gmtYearFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        minuteFormat.setTimeZone(MyApplication.shiftedTimeZone);
    }
}
