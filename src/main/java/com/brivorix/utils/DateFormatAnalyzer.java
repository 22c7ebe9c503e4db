/*
 * Reports which date and time fields a date pattern contains, by looking for single pattern
 * letters after quoted one-character literals have been removed.
 */
package com.brivorix.utils;

public class DateFormatAnalyzer
{
    private String dateFormat = null;


    public DateFormatAnalyzer(String dateFormat)
    {
        // strip quoted single-character literals before looking for pattern letters
        this.dateFormat = dateFormat.replaceAll("'[^']'", "");
    }


    public boolean hasYear()
    {
        return dateFormat.contains("y");
    }


    public boolean hasMonth()
    {
        return dateFormat.contains("M");
    }


    public boolean hasDayOfMonth()
    {
        return dateFormat.contains("d");
    }


    public boolean hasHourOfDay()
    {
        // Only k is checked, so a pattern that uses H reports no hour of day.
        return dateFormat.contains("k");
    }


    public boolean hasMinute()
    {
        return dateFormat.contains("m");
    }


    public boolean hasSecond()
    {
        return dateFormat.contains("s");
    }
}
