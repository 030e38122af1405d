/*
 * On any received broadcast, schedules a repeating wake-up alarm that sends an intent to
 * AlarmReceiver every notification refresh period, then records in Globals that the alarm is
 * running.
 */
package fr.welrara.www.welrara;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first because startAlarm reads this field to build its intents.
        this.context = context;
    	
    	startAlarm();
    }

	
    public void startAlarm() {
    	Intent alarmIntent = new Intent(context, AlarmReceiver.class);
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a second call
    	// replaces the existing alarm instead of adding another.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// Acquire a reference to the system Alarm Manager
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
     
    	// Set the alarm to wake us at periodic intervals.
    	alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, Globals.NOTIFICATION_REFRESH_TIME, pendingIntent);
    	Globals.alarmStarted = true;
    }
    
    private Context context;
}
