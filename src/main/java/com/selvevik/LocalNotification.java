/*
 * Schedules and cancels alarms that deliver broadcasts to AlarmReceiver, with the notification
 * text and options as intent extras. One shared instance comes from instance(), which looks up a
 * currentActivity field by reflection once; getActivity() reads that field and falls back to the
 * public static _activity when the lookup failed or the read throws. Alarms are keyed by request
 * code: a later registration with the same code replaces the earlier alarm and its extras, and
 * unregistNotification cancels by that code.
 */
package com.selvevik;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalNotification {
	private static LocalNotification _instance;
	public static Activity _activity;
	private static Class<?> _unityPlayerClass;
	private static Field _unityPlayerActivityField;

	/**
	 * Creates the shared instance lazily; the reflection runs only on this first call, and a
	 * failed lookup is logged and leaves the field null without stopping creation.
	 */
	public static LocalNotification instance()
	{
		if (_instance == null)
		{
			try
			{
				_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			}
			catch (ClassNotFoundException e)
			{
				Log.i("Selvevik", "could not find UnityPlayer class: " + e.getMessage());
			}
			catch (NoSuchFieldException e)
			{
				Log.i("Selvevik", "could not find currentActivity field: " + e.getMessage());
			}
			catch (Exception e)
			{
				Log.i("Selvevik", "unkown exception occurred locating getActivity(): " + e.getMessage());
			}

			_instance = new LocalNotification();
		}
		return _instance;
	}

	private static Activity getActivity()
	{
		if(_unityPlayerActivityField != null)
		{
			try
			{
				return (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
			}
			catch (Exception e)
			{
				Log.i("Selvevik", "error getting currentActivity: " + e.getMessage());
			}	
		}	  
		return _activity;
	}

	/**
	 * Returns false, scheduling nothing, when the date text does not parse or names a moment
	 * already past. contentText doubles as the ticker, and the picture extra is added only for a
	 * non-empty name.
	 */
	public boolean registNotification(String contentTitle, String contentText, String alarmDateTime, String pictureName , int requestCode, boolean isSoundOn)
	{
		boolean isSucceeded = true;
		Context context = getActivity().getApplicationContext();

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("tickerText", contentText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);
		intent.putExtra("sound", isSoundOn);
		if(!"".equals(pictureName))
		{
			intent.putExtra("pictureName", pictureName);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
		// Extras take no part in PendingIntent matching, so FLAG_UPDATE_CURRENT on an existing
		// code swaps in these extras, and the set call below replaces that alarm instead of adding
		// a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Parsed in the device's default time zone as month/day/year with a 24-hour clock.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date d;
		try
		{
			d = format.parse(alarmDateTime);
		} 
		catch (ParseException e)
		{ 
			return false;
		}

		// Only the sign matters: a negative difference means the time has passed.
		long registAlarmDateTick = d.getTime() - System.currentTimeMillis();
		if(registAlarmDateTick < 0)
		{
			isSucceeded = false;
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, d.getTime(), pendingIntent);
		}

		return isSucceeded;
	}

	/**
	 * Same checks and results as the overload above, but the ticker text is also the content text
	 * and no picture is attached.
	 */
	public boolean registNotification(String tickerText, String contentTitle, String alarmDateTime, boolean isSoundOn, int requestCode)
	{
		boolean isSucceeded = true;
		Context context = getActivity().getApplicationContext();

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("tickerText", tickerText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", tickerText);
		intent.putExtra("sound", isSoundOn);

		AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date d;

		try
		{
			d = format.parse(alarmDateTime);
		} 
		catch (ParseException e)
		{
			return false;
		}

		long registAlarmDateTick = d.getTime() - System.currentTimeMillis();
		if(registAlarmDateTick < 0)
		{
			isSucceeded = false;
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, d.getTime(), pendingIntent);
		}

		return isSucceeded;
	}

	/**
	 * Schedules secondsAfter seconds from now with no check, so zero or a negative delay gives a
	 * time that is not in the future. It uses request code 0, so it shares and replaces the alarm
	 * that the other overloads register under code 0.
	 */
	public void registNotification(String tickerText, String contentTitle, String contentText, int secondsAfter, boolean isSoundOn )
	{
		Context context = getActivity().getApplicationContext();

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("tickerText", tickerText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);
		intent.putExtra("sound", isSoundOn);

		AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, secondsAfter);

		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent); 
	}

	public boolean unregistNotification(int requestCode)
	{
		boolean isSucceeded = true;
		Context context = getActivity().getApplicationContext();
		AlarmManager am = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);

		Intent checkIntent = new Intent(context, AlarmReceiver.class);
		// FLAG_NO_CREATE returns null instead of creating one, so this only tests whether a
		// PendingIntent with this code exists; the result is false when none does.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, checkIntent, PendingIntent.FLAG_NO_CREATE);

		if(pIntent == null)
		{
			isSucceeded = false;
		}
		else
		{    
			Intent intent = new Intent(context, AlarmReceiver.class);
			// An intent without extras still matches the stored one, so this yields the same
			// PendingIntent; cancelling it in AlarmManager and then itself makes a later existence
			// check for this code find nothing.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			am.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		return isSucceeded;
	}

	/**
	 * Takes codes split on commas, so "3,7" cancels codes 3 and 7; a space or an empty entry makes
	 * Integer.parseInt throw, which ends the loop and passes the exception to the caller.
	 */
	public void unregistAllNotification(String requestCodeList)
	{
		String[] code = requestCodeList.split(",");
		for(int i = 0 ; i < code.length; i ++)
		{
			unregistNotification(Integer.parseInt(code[i]));
		}
	}
}
