/*
 * Schedules local notifications with AlarmManager and keeps a copy of each pending alarm in
 * private SharedPreferences so it can be scheduled again. SetNotification stores the alarm, then
 * sets a broadcast PendingIntent whose request code is the alarm id. That lets the cancel methods
 * rebuild a matching PendingIntent with the same action and component. When an alarm fires,
 * NotifyReceiver removes the stored copy and posts a notification that opens the app's launch
 * activity. Any other broadcast it receives re-schedules every alarm still stored.
 */
package norveNor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.Map;

public class CLocalNotification {
	private long m_cinstance;
	public CLocalNotification( long cinstance ) {
		m_cinstance = cinstance;
	}
	
	private static void _AddAlarmToPref(Context ctx, int id, long unixtime, String msg, String actionlabel) {
		SharedPreferences pref = ctx.getSharedPreferences("CLocalNotification_Detail",Activity.MODE_PRIVATE );
		Editor editor = pref.edit();
		// Stored as id,unixtime,msg,actionlabel under key alarm_<id>, so a second alarm with the
		// same id overwrites the first.
		editor.putString("alarm_"+id, String.format("%d,%d,%s,%s",id,unixtime,msg,actionlabel) );
		editor.commit();
		
	}
	private static void _RemoveAlarmFromPref( Context ctx, int id_, int num ) {
		SharedPreferences pref = ctx.getSharedPreferences("CLocalNotification_Detail",Activity.MODE_PRIVATE );
		Editor editor = pref.edit();
		// Removes the key range from id_ up to but not including id_+num; e.g. id_ 5 and num 3
		// remove alarm_5 to alarm_7.
		for ( int id = id_; id < id_+num; id++) {
			editor.remove("alarm_"+id);
		}
		editor.commit();
	}
	private static void _ResetAlarms(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("CLocalNotification_Detail",Activity.MODE_PRIVATE );

		Map<String,?> keys = pref.getAll();
		for ( Map.Entry<String,?> entry : keys.entrySet() ) {
			String data[] = pref.getString(entry.getKey(),null).split(",");
			// Entries that do not split into exactly four fields, such as a message containing a
			// comma, are not re-scheduled.
			if ( data.length == 4 ) {
				dqActivity.Log.d("alarm", "ResetAlarm:" + data[0] + " msg:" + data[2] );
				_SetNotification(ctx,Integer.parseInt(data[0]),Long.parseLong(data[1]),data[2],data[3]);
			}
		}
	}
	
	private static void _SetNotification(Context ctx, int id,long unixtime,String msg,String actionlabel) {
    	Intent intent = new Intent(ctx, NotifyReceiver.class);
        intent.setAction("LocalNotification");
        intent.putExtra("message", msg);
        intent.putExtra("action", actionlabel);
        intent.putExtra("id", id );
        intent.putExtra("unixtime", unixtime );
        
        // The request code is the id, so reusing an id replaces the pending alarm and its extras
        // rather than adding another.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent,PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads the time as wall-clock milliseconds since the epoch and wakes the
        // device when it is reached.
        am.set(AlarmManager.RTC_WAKEUP, unixtime, sender);
        dqActivity.Log.d("alarm", "setalarm:" + id + " unixtime:" + unixtime + " msg:" + msg  );
	}
	
	public void SetNotification(int id,long unixtime,String msg,String actionlabel) {
		_AddAlarmToPref(dqActivity.activityRef.get(), id,unixtime,msg,actionlabel);
		_SetNotification(dqActivity.activityRef.get(),id,unixtime,msg,actionlabel);
	}    
    public void CleanNotificationArea() {
    	NotificationManager nm = (NotificationManager)dqActivity.activityRef.get().getSystemService(Context.NOTIFICATION_SERVICE); 
    	// Clears every notification this app has posted but leaves pending alarms scheduled.
    	nm.cancelAll();
    }
    public void CancelNotifications(int id,int num) {
		_RemoveAlarmFromPref(dqActivity.activityRef.get(),id,num);    	
    	AlarmManager am = (AlarmManager)dqActivity.activityRef.get().getSystemService(Context.ALARM_SERVICE);
    	Intent intent = new Intent(dqActivity.activityRef.get().getApplicationContext(), NotifyReceiver.class);
        intent.setAction("LocalNotification");
        for ( int i = id; i < (id+num); i++ ) {
        	// Only the action and component need to match the scheduled intent, since extras are
        	// not compared when PendingIntents are matched.
        	PendingIntent sender = PendingIntent.getBroadcast(dqActivity.activityRef.get(),i,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        	if ( sender != null ) {
        		am.cancel(sender);
        		sender.cancel();
        	}
        }
    }
    public void CancelNotification(int id) {
		_RemoveAlarmFromPref(dqActivity.activityRef.get(),id,1);
		Intent intent = new Intent(dqActivity.activityRef.get().getApplicationContext(), NotifyReceiver.class);
        intent.setAction("LocalNotification");
    	PendingIntent sender = PendingIntent.getBroadcast(dqActivity.activityRef.get(),id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am = (AlarmManager)dqActivity.activityRef.get().getSystemService(Context.ALARM_SERVICE);
    	am.cancel(sender);
    }
    
	public static class NotifyReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			if ( intent.getAction().equals("LocalNotification"))
		    {
				// Dropping the stored copy before showing the notification keeps a fired alarm out
				// of later re-scheduling.
				_RemoveAlarmFromPref(context,intent.getIntExtra("id", 0),1);
				
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai;
				try {
					ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
					return;
				}

				NotificationManager notim = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// This first Notification only supplies the current time, through its when field,
				// to the builder below.
				Notification notif = new Notification(ai.icon,intent.getStringExtra("message"),System.currentTimeMillis());

				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				
				PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, 1048576 );
				notif = new Notification.Builder(context.getApplicationContext()).setSmallIcon(ai.icon).setTicker(intent.getStringExtra("message")).setWhen(notif.when).setContentTitle(ai.loadLabel(pm)).setContentText(intent.getStringExtra("message")).setContentIntent(pi).build();
				
				// The alarm id doubles as the notification id, so a later alarm with the same id
				// replaces a shown notification.
				notim.notify( intent.getIntExtra("id", 0) , notif );
		    }
		    else {
		    	CLocalNotification._ResetAlarms(context);
		    }
	    }
	}
	
}
