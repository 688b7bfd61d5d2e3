/*
 * Formats and parses timestamps through one shared set of SimpleDateFormat objects held by a
 * lazily created singleton, and builds localized weekday, month and full-date strings from
 * resource lookups. Callers reach everything through getInstance(). The constructor fixes each
 * pattern once, while the UTC and local variants reset their time zone on every call. timeDiff
 * converts a millisecond span into a chosen unit by chaining smaller units. Resource failures are
 * logged through ExceptionHandlerWithZipUtil and give an empty or default string instead of an
 * exception.
 */
package com.garsara.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil 
{
	/**
	 * Units accepted by timeDiff; MONTH and YEAR are fixed spans of 30 and 365 days, not calendar
	 * months or years.
	 */
	public enum DIFF_UNIT {MILLISEC, SECOND, MINUTE, HOUR, DAY, MONTH, YEAR};
	
	private Context mContext = ContextUtil.getInstance().getContext();
	private DateFormat TERMINUS_fileFormat;
	private DateFormat TERMINUS_dateFormat_UTC;
	private DateFormat TERMINUS_dateFormat_LOCAL;
	private DateFormat TERMINUS_timeMinFormat;
	private DateFormat TERMINUS_timeSecFormat;
	
	private static DateTimeUtil instance = null; 
	public static DateTimeUtil getInstance()
    {
          if(instance == null) 
          {
        	  instance = new DateTimeUtil();
          }
          return instance;
    }
	//Constructor
	private DateTimeUtil() 
	{
		// Gives names in the yyyyMMdd_HHmmss pattern, which sort by time; other code takes the
		// first eight characters as a per-day folder name.
		TERMINUS_fileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
		TERMINUS_dateFormat_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US); 
		// The "GMT" zone pins this format to UTC whatever the device setting is.
		TERMINUS_dateFormat_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));  
		TERMINUS_dateFormat_LOCAL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		TERMINUS_dateFormat_LOCAL.setTimeZone(TimeZone.getDefault());
		TERMINUS_timeMinFormat = new SimpleDateFormat("HH:mm",Locale.US); 
		TERMINUS_timeSecFormat = new SimpleDateFormat("ss", Locale.US);
	}
	
	public String getCurrentSec()
	{
		return TERMINUS_timeSecFormat.format(new Date());
	}
	/**
	 * The zone is set on the shared minute format before each format call, so the last caller's
	 * choice stays on the object; the output is HH:mm in 24-hour form.
	 */
	public String getCurrentTime(boolean isUTC)
	{
	   if(isUTC) 
	   {
		   TERMINUS_timeMinFormat.setTimeZone(TimeZone.getTimeZone("GMT")); 
	   }
	   else 
	   {
		   TERMINUS_timeMinFormat.setTimeZone(TimeZone.getDefault());
	   }
	   return TERMINUS_timeMinFormat.format(new Date());
   }
	public String dateTimeToFileName(Date date)
	{
		return TERMINUS_fileFormat.format(date);	
	}
	/**
	 * With no flag, the device's local time is used.
	 */
	public String getCurrentDateTime() 
	{
		return getCurrentDateTime(false);
	}
	public String getCurrentDateTime(boolean isUTC) 
	{
		   if(isUTC) 
		   {
			   TERMINUS_dateFormat_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
			   return TERMINUS_dateFormat_UTC.format(new Date());
		   }
		   else 
		   {
			   TERMINUS_dateFormat_LOCAL.setTimeZone(TimeZone.getDefault());
			   return TERMINUS_dateFormat_LOCAL.format(new Date());
		   }
	}
	public String toStringDateTime(Date date,boolean isUTC) 
	{
	 if(isUTC) 
	 {
		   TERMINUS_dateFormat_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
		   return TERMINUS_dateFormat_UTC.format(date);
	   }
	   else 
	   {
		   TERMINUS_dateFormat_LOCAL.setTimeZone(TimeZone.getDefault());
		   return TERMINUS_dateFormat_LOCAL.format(date);
	   }
	  
	}
	/**
	 * Expects the yyyy-MM-dd HH:mm:ss text that toStringDateTime writes, read as UTC or as local
	 * time. Any parse failure is logged and null is returned, so callers must check for null.
	 */
	public Date toDateTime(String datetimeString,boolean isUTC) 
	{
		DateFormat format ;
		try
		{
			if(isUTC) 
			{
			   TERMINUS_dateFormat_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
			   format = TERMINUS_dateFormat_UTC;
		    }
			else 
			{
			   TERMINUS_dateFormat_LOCAL.setTimeZone(TimeZone.getDefault());
			   format = TERMINUS_dateFormat_LOCAL;
			}
			return  format.parse(datetimeString);
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		
		return null;
	}
	public double timeDiff(long startTime,DIFF_UNIT unit) 
	{
		return timeDiff(startTime,System.currentTimeMillis(),unit);
	}
	/**
	 * Each larger unit divides the next smaller one: 90,000,000 ms is 90,000 seconds, then 1,500
	 * minutes, 25 hours and about 1.04 days. YEAR divides the day count by 365 rather than MONTH
	 * by 12. The result is negative when endTime is before startTime.
	 */
	public double timeDiff(long startTime,long endTime,DIFF_UNIT unit) 
	{
		switch(unit)
		{
		case MILLISEC:
			return ((double) endTime - startTime);
		case SECOND:
			return  ((double) endTime - startTime)/1000.00;
		case MINUTE:
			return timeDiff(startTime,endTime, DIFF_UNIT.SECOND)/60;
		case HOUR:
			return timeDiff(startTime,endTime, DIFF_UNIT.MINUTE)/60;
		case DAY:
			return timeDiff(startTime,endTime, DIFF_UNIT.HOUR)/24;
		case MONTH:
			return timeDiff(startTime,endTime, DIFF_UNIT.DAY)/30;
		case YEAR:
			return timeDiff(startTime,endTime, DIFF_UNIT.DAY)/365;
		}
		return 0;
			
	}

	/**
	 * Accepts 0 to 7, where 0 and 7 both give Sunday, matching Date.getDay() which starts at 0 for
	 * Sunday. Any other value keeps the Sunday text from the first lookup. If a lookup throws, the
	 * last value assigned is returned, which is empty when the first lookup fails.
	 */
	public String getDayOfWeek(int dayOfWeek) 
	{
		String dow="";
		try
		{
			dow = ResourceUtil.getInstance().getString("Sunday");
			switch (dayOfWeek)
			{
			case 0:
	
				dow = ResourceUtil.getInstance().getString("Sunday");
				break;
			case 1:
				dow = ResourceUtil.getInstance().getString("Monday");
				break;
			case 2:
				dow = ResourceUtil.getInstance().getString("Tuesday");
				break;
			case 3:
				dow = ResourceUtil.getInstance().getString("Wednesday");
				break;
			case 4:
				dow = ResourceUtil.getInstance().getString("Thursday");
				break;
			case 5:
				dow = ResourceUtil.getInstance().getString("Friday");
				break;
			case 6:
				dow = ResourceUtil.getInstance().getString("Saturday");
				break;
			case 7:
				dow = ResourceUtil.getInstance().getString("Sunday");
				break;
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return dow;
	}
	/**
	 * The month index is zero-based like Date.getMonth(), from 0 for January to 11 for December.
	 * Other values keep the January text, and a failing lookup returns the last value set.
	 */
	public String getThaiMonth(int month)
	{
		String mon="";
		try
		{mon = ResourceUtil.getInstance().getString("January");
		switch (month)
		{
			case 0:
				mon = ResourceUtil.getInstance().getString("January");
				break;
			case 1:
				mon = ResourceUtil.getInstance().getString("February");
				break;
			case 2:
				mon = ResourceUtil.getInstance().getString("March");
				break;
			case 3:
				mon = ResourceUtil.getInstance().getString("April");
				break;
			case 4:
				mon = ResourceUtil.getInstance().getString("May");
				break;
			case 5:
				mon = ResourceUtil.getInstance().getString("June");
				break;
			case 6:
				mon = ResourceUtil.getInstance().getString("July");
				break;
			case 7:
				mon = ResourceUtil.getInstance().getString("August");
				break;
			case 8:
				mon = ResourceUtil.getInstance().getString("September");
				break;
			case 9:
				mon = ResourceUtil.getInstance().getString("October");
				break;
			case 10:
				mon = ResourceUtil.getInstance().getString("November");
				break;
			case 11:
				mon = ResourceUtil.getInstance().getString("December");
				break;
		}
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return mon;
	}
	public int getYear(Date date, boolean isBuddhist)
	{
		// Date.getYear() counts from 1900, so 115 becomes 2015.
		int y = (date.getYear()) + 1900;
		if(!isBuddhist) return y;
		
		return toBuddishYear(y);
	}
	public String getDateString( boolean isBuddhist) 
	{
		return getDateString(new Date(),isBuddhist);
	}
	/**
	 * Joins prefix, weekday and suffix, then the day of month, month name and year with spaces. A
	 * missing prefix or suffix resource is logged and treated as empty, so the rest of the string
	 * is still built.
	 */
	public String getDateString(Date date, boolean isBuddhist)
	{
		//TH: "วันจันทร์ที่ 1 ธ.ค. 2558"
		//Eng: Monday 1 Dec 2015
		String prefix="";
		try
		{
			prefix = ResourceUtil.getInstance().getString("DayPrefix");
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		String postfix="";
		try
		{
			postfix = ResourceUtil.getInstance().getString("DaySuffix");
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return prefix +getDayOfWeek(date.getDay()) + postfix + " " + date.getDate() + " " + getThaiMonth(date.getMonth()) + " " + getYear(date,isBuddhist);
	}
	/**
	 * Adds the 543-year offset, so 2015 becomes 2558.
	 */
	public int toBuddishYear(int year)
	{
		return year + 543;
	}
}
