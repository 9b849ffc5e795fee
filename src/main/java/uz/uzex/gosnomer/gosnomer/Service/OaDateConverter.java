package uz.uzex.gosnomer.gosnomer.Service;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/*
Use : Used to convert .net represented double date to java.util.Date format.
 */
public class OaDateConverter {

    /**
     * Converts an OLE Date to a Java Date, shifted back by the default timezone's raw offset
     *
     * @param d double representing an OLE Date
     * @return Java Date
     */
    public static Date fromOaDate(double d) {
        // Converts days to milliseconds, rounding half away from zero. For example, 1.5 days gives
        // 129600000 ms.
        long ticks = 0;
        if (d >= 0)
            ticks = (long) (d * 86400000.0 + 0.5);
        else
            ticks = (long) (d * 86400000.0 - 0.5);
        // Only the whole-day part is negative, while the time of day counts forward. For example,
        // -1.25 days gives -108000000 ms, the remainder is -21600000, and the result is -64800000
        // ms.
        if (ticks < 0)
            ticks -= (ticks % (24L * 3600 * 1000)) * 2; // negative OLE dates keep a positive time-of-day part

        // shift from the OLE epoch (1899-12-30) to the Unix epoch
        Date res = new Date(ticks + 59926435200000L - 62135596800000L);

        // The raw offset excludes daylight saving time.
        int dstOffset = (TimeZone.getDefault().getRawOffset());
        Calendar cal = Calendar.getInstance();
        cal.setTime(res);
        // The offset is truncated to whole hours, so a +5:30 zone shifts by 5 hours only.
        cal.add(Calendar.HOUR, (int) TimeUnit.HOURS.convert(dstOffset, TimeUnit.MILLISECONDS) * -1);
        Date timeZoneAwareDate = cal.getTime();

        return timeZoneAwareDate;
    }

    /**
     * Converts an OLE Date to a Java Date; the given TimeZone is ignored
     *
     * @param d  double representing an OLE Date
     * @param tz unused
     * @return Java Date
     */
    public static Date fromOaDate(double d, TimeZone tz) {
        // Gives the same result as the one-argument overload for any tz.
        return fromOaDate(d);
    }
}
