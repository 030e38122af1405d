/*
 * Checks the notification chain end to end: a boot broadcast schedules a repeating alarm, firing
 * that alarm starts NotificationSyncService, and the service, run after a login, posts
 * notifications only for bet lists whose local state warrants one. Local flags are set through
 * BetListsDbHelper before the service runs, so the outcome depends on them and on the lists the
 * server returns.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import fr.welrara.www.welrara.Database.BetListsDbHelper;
import fr.welrara.www.welrara.NetWork.NotificationSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The alarm chain and the notifications it posts. */
public class NotificationTest extends AppTest {

    @Test
    public void bootSchedulesTheHourlyAlarmWhichStartsTheService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package, and idling the main looper lets the
        // receiver run before the alarm is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must repeat at NOTIFICATION_REFRESH_TIME, and scheduling it must set the
        // alarmStarted flag.
        assertEquals(Globals.NOTIFICATION_REFRESH_TIME, alarm.getIntervalMs());
        assertTrue(Globals.alarmStarted);

        // Sending the alarm's pending intent fires it as the system would; the service it starts
        // must be NotificationSyncService.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationSyncService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theServicePostsOnlyTheNotificationsThatConcernTheUser() throws Exception {
        loginToHome("alice", "alice-pass");
        Context app = RuntimeEnvironment.getApplication();
        BetListsDbHelper lists = new BetListsDbHelper(app);
        // The numbers are bet list ids; each combination of filled and read flags exercises one
        // rule of the service, as the inline notes give.
        lists.setFilled(22);   // closing soon, already filled: no warning
        lists.setFilled(21);   // results in, filled and not read: a notification
        lists.setFilled(11);
        lists.setRead(11);     // results in, read: none
        // 13 closes soon and was never opened: a notification; 14 was never filled here: none.

        Robolectric.buildService(NotificationSyncService.class, new Intent(app, NotificationSyncService.class)).create().startCommand(0, 1);
        // create() and startCommand run the service once; waitFor polls until two notifications
        // exist.
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notifications", () -> shadowOf(manager).size() == 2);
        // The pause and the idle give any late extra notification time to arrive, so the exact
        // count of two asserted below is meaningful.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(shadowOf(notification).getContentTitle().toString());
        }
        // Titles are matched with contains because posting order is not asserted; only the first
        // notification's content intent is checked, and it must open MainActivity.
        assertEquals(2, titles.size());
        assertTrue(titles.toString(), titles.contains("Ligue 1 - Journée 12"));
        assertTrue(titles.toString(), titles.contains("Top 14 - Journée 5"));
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("fr.welrara.www.welrara.Activities.MainActivity",
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
