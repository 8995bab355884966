/*
 * Covers the daily reminder. Starting Main schedules a repeating alarm, one day apart, at 09:00
 * local time, whose PendingIntent targets the notification receiver. The test runs that receiver
 * by hand and expects one notification on a registered channel whose tap reopens the splash
 * screen. With the noti preference set to false, the receiver posts nothing.
 */
package ob.split.photo.photosplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.Calendar;
import ob.split.photo.photosplit.activity.SplitCamera_Splash;
import ob.split.photo.photosplit.utils.SplitCamera_Notification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Test
    public void mainSchedulesTheDailyNineOClockReminderWhichOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainHarness.startMain(true);
        // The first alarm queued on the shadow AlarmManager is taken as the one Main set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is read back through a local Calendar, so hour 9, minute 0 is in the
        // test's time zone.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        Intent target = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SplitCamera_Notification.class.getName(), target.getComponent().getClassName());

        // Android creates the manifest receiver that the alarm names; Robolectric registers only those with filters.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(target, 0).size());
        ((BroadcastReceiver) Class.forName(target.getComponent().getClassName()).newInstance()).onReceive(app, target);
        // The receiver must have posted exactly one notification.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // Its channel id has to name a channel that exists on the NotificationManager.
        assertTrue(manager.getNotificationChannel(posted.getChannelId()) != null);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping opens the splash screen, not Main directly.
        assertEquals(SplitCamera_Splash.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void noReminderWhileTheSettingIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        // The preference is committed before the receiver runs, since onReceive reads it.
        app.getSharedPreferences("camchkpref", Context.MODE_PRIVATE).edit().putBoolean("noti", false).commit();
        new SplitCamera_Notification().onReceive(app, new Intent(app, SplitCamera_Notification.class));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }
}
