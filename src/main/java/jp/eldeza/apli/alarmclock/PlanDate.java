/*
 * Holds one alarm time as hour, minute and a status flag, and turns it into the next Calendar
 * moment at which it should ring. The calendar is built once by the constructor through
 * makeCalendar and is only moved forward by updateCalendar. Later changes made with setHour or
 * setMinute do not touch it.
 */
package jp.eldeza.apli.alarmclock;

import java.util.Calendar;

class PlanDate {
    private int hour;
    private int minute;
    private Calendar cal = null;
    private int status;

    public static final int STATUS_STILL = 0;
    public static final int STATUS_PAST = 1;
    public PlanDate(int hour,int minute, int status) throws Exception {
        this.hour = hour;
        this.minute = minute;
        this.status = status;

        makeCalendar();
    }
    /**
     * Builds a year, month, day, hour, minute string, padding each one-digit part with a leading
     * 0. Calendar.MONTH counts from 0 and Calendar.HOUR is the 12-hour field, so month index 2 at
     * 14:07 yields month 02 and time 0207.
     */
    public String getConfirm() {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);

        String returnStr = year+"";
        String month_ = month+"";
        returnStr = (month_.length()==1)?returnStr +"0":returnStr;
        returnStr = returnStr + month_;
        String day_ = day+"";
        returnStr = (day_.length()==1)?returnStr +"0":returnStr;
        returnStr = returnStr + day_;
        String hour_ = hour+"";
        returnStr = (hour_.length()==1)?returnStr +"0":returnStr;
        returnStr = returnStr + hour_;
        String minute_ = minute+"";
        returnStr = (minute_.length()==1)?returnStr +"0":returnStr;
        returnStr = returnStr + minute_;
        return returnStr;
    }
    /**
     * Sets cal to today at hour:minute:00 and moves it to tomorrow only once today's time plus one
     * minute has already passed, forcing STATUS_STILL in that case. At 08:30 a 07:00 entry becomes
     * tomorrow 07:00, while an 08:30 entry checked at 08:30:20 stays today.
     */
    public void makeCalendar() throws Exception {
        cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE),
                hour,minute,0);
        cal2.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE),
                hour,minute,0);
        cal2.add(Calendar.MINUTE,1);

        // 今日の時刻を過ぎていれば翌日にする
        if (cal2.compareTo(calNow)==-1) {
            calNow.add(Calendar.DATE,1);
            cal.set(calNow.get(Calendar.YEAR),calNow.get(Calendar.MONTH),calNow.get(Calendar.DATE),hour,minute,0);
            status = STATUS_STILL;
        }
    }
    public void updateCalendar() throws Exception {
        // Advances the calendar by exactly one day and leaves status unchanged.
        cal.add(Calendar.DATE,1);
    }
    public Calendar getCalendar() {
        return this.cal;
    }
    public int getHour() {
        return this.hour;
    }
    public int getMinute() {
        return this.minute;
    }
    public int getStatus() {
        return this.status;
    }
    public void setHour(int hour) {
        this.hour = hour;
    }
    public void setMinute(int minute) {
        this.minute = minute;
    }
    public void setStatus(int status) {
        this.status = status;
    }

}
