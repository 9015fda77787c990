package es.fenralio.schoolmates;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TimeUtils {

    /**
     * Returns the current time shifted from the default time zone to GMT+16.
     *
     * @return the shifted time in milliseconds.
     */
    public static long getAdjustedTimeMillis (){
        final Calendar now = Calendar.getInstance();

        final TimeZone gmt8 = TimeZone.getTimeZone("GMT+16");
        final Calendar gmt8Time = new GregorianCalendar(gmt8);

        // Adds the difference between the target zone offset and the default zone offset. For
        // example, with a default zone of GMT+1 the result is now plus 15 hours.
        gmt8Time.setTimeInMillis(now.getTimeInMillis() +
                gmt8.getOffset(now.getTimeInMillis()) -
                TimeZone.getDefault().getOffset(now.getTimeInMillis()));
        return gmt8Time.getTime().getTime();
    }
}
