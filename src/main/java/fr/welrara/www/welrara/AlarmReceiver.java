/*
 * Handles each alarm broadcast by marking the alarm as running in the shared global flag and then
 * starting the notification sync service.
 */
package fr.welrara.www.welrara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.welrara.www.welrara.NetWork.NotificationSyncService;

public class AlarmReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(!Globals.alarmStarted) Globals.alarmStarted = true;
    	
    	context.startService(new Intent(context, NotificationSyncService.class));
    }
}
