/*
 * Turns millisecond timestamps into short, localized labels for receipts, properties, calls, chat
 * lists and chat headers. Each label method tests the timestamp against the current time in a
 * fixed order: same day, yesterday, same week, same year, and otherwise. The first match picks the
 * format. The private predicates compare Calendar fields in the default time zone, and the text
 * comes from Android's DateUtils or a short-style DateFormat. Yesterday must be tested before same
 * week, because yesterday usually falls in the current week too.
 */
package zentera.application.utilis;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import zentera.application.R;
import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.Receipt;
import zentera.application.chat.messages.properties.Property;

public class DateUtilities {
    private static final String TAG = "DateUtilities";

    /**
     * @return String
     * @description This method return the date of the receipt for display.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static String getDateForReceipt(Context context, Receipt receipt) {
        Date now = new Date(System.currentTimeMillis());
        Date receiptDate = new Date(receipt.getWhen());
        // Gives the same result as getDateForProperty for the receipt's getWhen time. The
        // same-week and same-year branches both produce the abbreviated weekday plus time, and
        // older dates show only day and month.
        return isSameDay(now, receiptDate) ? context.getString(R.string.today) + ", " + DateUtilities.getTime(receiptDate)
                : isYesterday(receiptDate) ? context.getString(R.string.yesterday) + ", " +
                DateUtilities.getTime(receiptDate)
                : isSameWeek(now, receiptDate) ? DateUtilities.getDayOfWeek(context, DateUtilities.UTC2Local(receiptDate)) + ", " +
                DateUtilities.getTime(receiptDate)
                : isSameYear(now, receiptDate) ? DateUtilities.getDayOfWeek(context, DateUtilities.UTC2Local(receiptDate)) + ", " +
                DateUtilities.getTime(receiptDate)
                : DateUtilities.getDayOfMonth(context, DateUtilities.UTC2Local(receiptDate));
    }

    public static String getDateForProperty(Context context, Property property) {
        return DateUtilities.getDateForProperty(context, property.getWhen());
    }

    public static String getDateForProperty(Context context, long time) {
        Date now = new Date(System.currentTimeMillis());
        Date receiptDate = new Date(time);
        String displayDate;
        // A time from yesterday yields the yesterday resource string, then ", ", then the short
        // time.
        displayDate = isSameDay(now, receiptDate) ? context.getString(R.string.today) + ", " + DateUtilities.getTime(receiptDate)
                : isYesterday(receiptDate) ? context.getString(R.string.yesterday) + ", " +
                DateUtilities.getTime(receiptDate)
                : isSameWeek(now, receiptDate) ? DateUtilities.getDayOfWeek(context, DateUtilities.UTC2Local(receiptDate)) + ", " +
                DateUtilities.getTime(receiptDate)
                : isSameYear(now, receiptDate) ? DateUtilities.getDayOfWeek(context, DateUtilities.UTC2Local(receiptDate)) + ", " +
                DateUtilities.getTime(receiptDate)
                : DateUtilities.getDayOfMonth(context, DateUtilities.UTC2Local(receiptDate));
        return displayDate;
    }

    public static String getDateForCall(Context context, long timestamp) {
        Date now = new Date(System.currentTimeMillis());
        Date receiptDate = new Date(timestamp);
        // Differs from the property format only in using the full weekday name instead of the
        // abbreviated one.
        return isSameDay(now, receiptDate) ? context.getString(R.string.today) + ", " + DateUtilities.getTime(receiptDate)
                : isYesterday(receiptDate) ? context.getString(R.string.yesterday) + ", " +
                DateUtilities.getTime(receiptDate)
                : isSameWeek(now, receiptDate) ?
                DateUtilities.getFullDayOfWeek(context, DateUtilities.UTC2Local(receiptDate)) + ", " +
                        DateUtilities.getTime(receiptDate)
                : isSameYear(now, receiptDate) ?
                DateUtilities.getFullDayOfWeek(context, DateUtilities.UTC2Local(receiptDate)) + ", " +
                        DateUtilities.getTime(receiptDate)
                : DateUtilities.getDayOfMonth(context, DateUtilities.UTC2Local(receiptDate));
    }

    public static String getDateForMessageInList(Context context, ChatMessage chatMessage) {
        return getDateForMessageInList(context, chatMessage.getSortingTimestamp());
    }

    public static String getDateForMessageInList(Context context, long time) {
        Date now = new Date(System.currentTimeMillis());
        Date messageDate = new Date(time);
        // An entry from today shows only the time, and one from yesterday shows only the label
        // with no time.
        if (isSameDay(now, messageDate)) {
            return DateUtilities.getTime(messageDate);
        } else {
            if (isYesterday(messageDate)) {
                return context.getString(R.string.yesterday);
            } else {
                if (isSameWeek(now, messageDate)) {
                    return DateUtilities.getDayOfWeek(context, DateUtilities.UTC2Local(messageDate));
                } else {
                    // Both branches give day and month without the year, so a message from an
                    // earlier year looks the same as one from earlier this year.
                    if (isSameYear(now, messageDate)) {
                        return DateUtilities.getDayOfMonth(context, DateUtilities.UTC2Local(messageDate));
                    } else {
                        return DateUtilities.getDayOfMonth(context, DateUtilities.UTC2Local(messageDate));
                    }
                }
            }
        }
    }

    public static String getDateForChat(Context context, ChatMessage chatMessage) {
        Date now = new Date(System.currentTimeMillis());
        Date messageDate = new Date(chatMessage.getSortingTimestamp());
        // Unlike the list format, today and yesterday show only the label, with no time.
        return isSameDay(now, messageDate) ? context.getString(R.string.today)
                : isYesterday(messageDate) ? context.getString(R.string.yesterday)
                : isSameWeek(now, messageDate) ? DateUtilities.getDayOfWeek(context, DateUtilities.UTC2Local(messageDate))
                : isSameYear(now, messageDate) ? DateUtilities.getDayOfMonth(context, DateUtilities.UTC2Local(messageDate))
                : DateUtilities.getDayOfMonth(context, DateUtilities.UTC2Local(messageDate));

    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal1.setTime(date1);
        cal2.setTime(date2);
        // Compares the year and the day of the year in the default time zone, so two instants a
        // minute apart across local midnight count as different days.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSameWeek(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal1.setTime(date1);
        cal2.setTime(date2);
        int year1 = cal1.get(Calendar.YEAR);
        int week1 = cal1.get(Calendar.WEEK_OF_YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int week2 = cal2.get(Calendar.WEEK_OF_YEAR);
        // Week numbering follows the default locale's first day of the week, so the same pair of
        // dates can match in one locale and not in another.
        return year1 == year2 && week1 == week2;
    }

    private static boolean isYesterday(Date date) {
        Calendar c1 = Calendar.getInstance(Locale.getDefault());
        // Steps back one calendar day from now. Comparing the year and the day of the year then
        // covers the year boundary: on the first day of a year, the target is the last day of the
        // previous year.
        c1.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSameYear(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    private static String getDayOfWeek(Context context, Date date) {
        // Produces only the abbreviated weekday, such as "Wed" in an English locale.
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    private static String getFullDayOfWeek(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    private static String getDayOfMonth(Context context, Date date) {
        // Produces the day and abbreviated month without the year, such as "Mar 5" in an English
        // locale.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    public static String getTime(Date date) {
        TimeZone tz = TimeZone.getDefault();
        // Uses the default locale's short time style, so 12- or 24-hour output follows the locale.
        DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        {
            df.setTimeZone(tz);
            return df.format(date);
        }
    }

    /**
     * Formats the date and parses it back, both in the default time zone, so the result is the
     * same instant with its milliseconds dropped. If an exception is thrown, the input is returned
     * unchanged.
     */
    public static Date UTC2Local(Date date) {
        try {
            TimeZone tz = TimeZone.getDefault();
            SimpleDateFormat destFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            destFormat.setTimeZone(tz);

            String result = destFormat.format(date);
            date = DateUtilities.StringDateToDate(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }

    private static Date StringDateToDate(String StrDate) {
        // Returns null when the text does not match the dd/MM/yyyy HH:mm:ss pattern, after
        // printing the stack trace.
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToReturn;
    }

    public static String getLastActivityDisplayDate(Context c, long mills) {
        Date date = new Date(mills);
        Date now = new Date(System.currentTimeMillis());

        if (isSameDay(date, now)) {
            // Today and yesterday use the separate today_at and yesterday_at strings, joined to
            // the time by a space rather than a comma.
            return c.getString(R.string.today_at) + " " + DateUtilities.getTime(date);
        } else {
            if (isYesterday(date)) {
                return c.getString(R.string.yesterday_at) + " " + DateUtilities.getTime(date);
            } else {
                if (isSameWeek(now, date)) {
                    return DateUtilities.getDayOfWeek(c, DateUtilities.UTC2Local(date)) + ", " +
                            DateUtilities.getTime(date);
                } else {
                    // Older dates show day and month plus the time, with no same-year test, so the
                    // year never appears.
                    return DateUtilities.getDayOfMonth(c, date) + ", " + DateUtilities.getTime(date);
                }
            }
        }
    }

    public static long getDays(long ts) {
        // Treats ts as seconds and truncates. For example, 90000 gives 90000 / 3600 = 25 hours,
        // then 25 / 24 = 1 day.
        return ts / 3600 / 24;
    }

    public static long getHours(long ts) {
        // Returns whole hours, truncated, so 5400 seconds gives 1.
        return ts / 3600;
    }

    public static long getMinutes(long ts) {
        // Returns whole minutes, truncated, so 125 seconds gives 2.
        return ts / 60;
    }

}
