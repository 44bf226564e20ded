/*
 * Runs when the Scheduler alarm fires. It reads the blessings, tone and vibration extras, starts
 * ISrvDBUpdate and posts one notification that opens ActMindNow or ActBlessings, with +1 and +2
 * hour actions and a delete intent. Those three carry a delay in minutes to ReceiveSwipe, a
 * receiver registered each time a notification is posted. ReceiveSwipe unregisters itself and
 * hands the delay to Scheduler.dismissAlarm. After posting, the service schedules the next alarm
 * through Scheduler.setAlarm(5).
 */
package de.elravex.myd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import de.elravex.trace.Lib;
import de.elravex.trace.UEHTraceIt;

public class SrvAlarm extends Service implements Constants {

    private final IBinder mBinder = new ServiceBinder();

    private NotificationManager nm = null;

    public static final String SET_BLESSINGS = "Do blessings";
    public static final String SET_TONE = "Tone";
    public static final String SET_VIBES = "Vibes";

    public static final String NOTIFICATIONID = "de.elravex.myd.timer";
    public static final int RUN_MINDNOW = R.string.const_run_mindnow;
    public static final int DIS_MINDNOW = R.string.const_dis_mindnow;

    /**
     * The same action string is used by the receiver's IntentFilter and by every piCallSwipe
     * intent, so the two must stay equal.
     */
    private final String ACTION = "de.elravex.myd.DISMISSED"; //DO NOT TOUCH
    private ReceiveSwipe receiveSwipe = new ReceiveSwipe();
    private String SET_DELAYinMINUTES = "Delay in Minutes";
    public static final int DELAYinMINUTES = 2;
    private int MIN_SWIPED = 20; //5 = 5 minutes

    @Override
    public IBinder onBind(Intent intent) {
        // Read only when a client binds; parseInt throws if the stored value is not an integer.
        MIN_SWIPED = Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .getString(
                                getApplicationContext().getString(R.string.pref_swipedelaykey), "20"));
        return mBinder;
    }

    //here, after an alarm, the extras of the intent
    //decide whether MindNow or blessings are called
    @Override
    public int onStartCommand(Intent myTimer, int flags, int startId) {
        // A restarted sticky service receives a null intent.
        if (myTimer == null)
            return START_STICKY;

        UEHTraceIt.register(this);

        //is it blessings here?
        boolean doBlessings = myTimer.getBooleanExtra(SET_BLESSINGS, false);
        // A missing tone or vibes extra counts as enabled.
        boolean hasTone = myTimer.getBooleanExtra(SET_TONE, true);
        long[] hasVibes = null;
        if (myTimer.getBooleanExtra(SET_VIBES, true)) {
            // Pattern in ms starting with a 0 ms wait: 100 on, 400 off, 100 on, 200 off, 100 on;
            // without vibes the null array is passed on to setVibrate.
            hasVibes = new long[] {0, 100, 400, 100, 200, 100};
        }
        continueOnStartCommand(doBlessings, hasTone, hasVibes);
        return START_STICKY;
    }

    private int getDelay() { //delay in minutes after the notification was swiped away
        return Integer.parseInt(
                PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext())
                        .getString(
                                getBaseContext().getString(R.string.pref_swipedelaykey), "20"));
    }

    public void continueOnStartCommand(boolean doBlessings,
                                       boolean doSound, long[] doVibes) {

        // The "Set timer on" extra is sent to ISrvDBUpdate only from here, unlike the calls from
        // RecAll and ReceiveSwipe.
        startService(
                new Intent(this, ISrvDBUpdate.class).putExtra("Set caller", "from SrvTimer")
                        .putExtra("Set timer on", true));

        Intent startTimer = new Intent(this, ActMindNow.class);
        int stringResource = R.string.timer_headline_mindnow;
        int soundResource = R.raw.chat_alert;
        int iconBitmapResource = R.drawable.ic_smile6; //default

        if (doBlessings) { //if blessings are due we do it in this case

            startTimer = new Intent(this, ActBlessings.class)
                    .putExtra("Set date",0);
            stringResource = R.string.timer_headline_blessing;
            soundResource = R.raw.evatone2;
            iconBitmapResource = R.drawable.ic_dare_trans;
        }
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), iconBitmapResource);
        Uri soundUri = null;
        if (doSound) {
            // An android.resource URI of package name and raw resource id, so the sound plays from
            // the app's own resources.
            soundUri = Uri.parse("android.resource" + "://" +
                    getPackageName() + "/" +
                    soundResource);
        }
        // The small icon's id serves as request code, which keeps this activity PendingIntent
        // apart from the broadcast ones made in piCallSwipe.
        PendingIntent callTED = PendingIntent.getActivity(
                this, R.drawable.ic_stat_nbsmiley_1, startTimer, 0);

        Notification timerAlarm;
        // Paired with the unregisterReceiver call in ReceiveSwipe.onReceive, which runs on the
        // first matching broadcast.
        registerReceiver(receiveSwipe, new IntentFilter(ACTION));
        String now = Lib.getTimeOnlyShort(System.currentTimeMillis()) + " ";
        // The shown time is set two minutes ahead of posting.
        Notification.Builder mindnowBuilder = new Notification.Builder(this)
                .setContentTitle(getString(stringResource))
                .setContentText(now + getString(R.string.timer_swipeexplain))
                .setSmallIcon(R.drawable.ic_stat_nbsmiley_1)
                .setSound(soundUri)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis() + 1000 * 60 * 2);
        // Request codes DIS_MINDNOW - 1, DIS_MINDNOW - 2 and DIS_MINDNOW give three distinct
        // PendingIntents carrying 60, 120 and the swipe-delay preference, so FLAG_UPDATE_CURRENT
        // does not overwrite one set of extras with another.
        timerAlarm = mindnowBuilder
                .addAction(new Notification.Action.Builder(
                        R.drawable.ic_1hour, "+1", piCallSwipe(1, 60 * 1)).build())
                .addAction(new Notification.Action.Builder(
                        R.drawable.ic_2hours, "+2", piCallSwipe(2, 60 * 2)).build())
                .setContentIntent(callTED)
                .setDeleteIntent(piCallSwipe(0, getDelay()))
                       .setLargeIcon(iconBitmap)
                .setVibrate(doVibes)
                .setAutoCancel(true)
                .build();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(RUN_MINDNOW, timerAlarm);

        // Positive 5 takes Scheduler's default branch: the next MindNow goes 300,000 ms after now
        // or after the stored time, and due blessings go to now + 5 minutes.
        new Scheduler(this).setAlarm(5);
    }
    //request codes and ids count down from DIS_MINDNOW (0 = swiped away, 1 = +1h, 2 = +2h)
    private PendingIntent piCallSwipe(int what, int minutes) {
        return PendingIntent.getBroadcast(
                this, DIS_MINDNOW - what,
                new Intent(ACTION)
                        .putExtra(NOTIFICATIONID, DIS_MINDNOW - what)
                        .putExtra(SET_DELAYinMINUTES, minutes),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public class ReceiveSwipe extends BroadcastReceiver implements Constants {

        SrvAlarm service = SrvAlarm.this;

        @Override
        public void onReceive(Context context, Intent intent) {

            service.startService(
                    new Intent(service, ISrvDBUpdate.class));
            // Unregistering comes before the id check, so a broadcast with a foreign id also
            // removes the receiver.
            service.unregisterReceiver(service.receiveSwipe);
            Bundle extras = intent.getExtras();
            int serviceId = extras.getInt(NOTIFICATIONID);
            // Only DIS_MINDNOW, DIS_MINDNOW - 1 and DIS_MINDNOW - 2 pass, matching the three
            // piCallSwipe calls.
            if (serviceId > DIS_MINDNOW ||
                    serviceId < DIS_MINDNOW - 2)
                return; //these are not our IDs

            // 10 minutes is used only if the extra is missing.
            int delayInMinutes =
                    intent.getIntExtra(SET_DELAYinMINUTES, 10);

            UEHTraceIt.add2EternalLog("The notification was swiped. So we delay the message by: " + delayInMinutes);

            // Every delay sent here is positive, so dismissAlarm reaches setAlarm's default branch
            // and moves the next event by that many minutes.
            new Scheduler(context).dismissAlarm(delayInMinutes);
        }
    }
    /**
     * Lets a bound client reach the running SrvAlarm instance through getServices.
     */
    public class ServiceBinder extends Binder {
        SrvAlarm service = SrvAlarm.this;
        SrvAlarm getServices() { return service; }
    }
}
