/*
 * Contract for rendering a moment given as epoch millis, a Date or a Calendar, either as a new
 * String or appended to a caller's StringBuffer, with accessors for pattern, zone and locale.
 */
package tartarus.punishments.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter {
    String format(long millis);
    String format(Date date);
    String format(Calendar calendar);
    StringBuffer format(long millis, StringBuffer buf);
    StringBuffer format(Date date, StringBuffer buf);
    StringBuffer format(Calendar calendar, StringBuffer buf);
    String getPattern();
    TimeZone getTimeZone();
    Locale getLocale();
    StringBuffer format(Object obj, StringBuffer buf, FieldPosition field);
}
