package es.fenralio.schoolmates;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TimeUtils {

    /**
     * Returns the current time shifted to GMT+8, the server's clock (epoch plus 8 hours), whatever
     * the default time zone.
     *
     * @return the shifted time in milliseconds.
     */
    public static long getAdjustedTimeMillis (){
        final Calendar now = Calendar.getInstance();

        final TimeZone gmt8 = TimeZone.getTimeZone("GMT+8");
        final Calendar gmt8Time = new GregorianCalendar(gmt8);

        // Adds the GMT+8 offset, so the result is now plus 8 hours in every default zone.
        gmt8Time.setTimeInMillis(now.getTimeInMillis() +
                gmt8.getOffset(now.getTimeInMillis()));
        return gmt8Time.getTime().getTime();
    }
}
