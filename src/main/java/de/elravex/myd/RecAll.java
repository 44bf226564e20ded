package de.elravex.myd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.elravex.trace.UEHTraceIt;

/**
 * Receiver for boot, unlock, connectivity and the app's hello action. It only starts services,
 * schedules through Scheduler, and opens ActMain.
 */
public class RecAll extends WakefulBroadcastReceiver implements Constants {

    //As this is a very crucial receiver it is separated into this one
    //but operates only via calling the services
    @Override
    public void onReceive(Context context, Intent intent) {

        UEHTraceIt.register(context);
        String thisIntent = intent.getAction();
        UEHTraceIt.add2EternalLog(thisIntent);

        //the update service is started on every incoming intent
        // This runs for every action, before the branches, even for ones not handled below.
        context.startService(
                new Intent(context, ISrvDBUpdate.class)
                        .putExtra("Set caller", "from RecAll"));

        String ACTION_HELLO = context.getString(R.string.app_hellokey);

        Scheduler scheduler = new Scheduler(context);

        if (thisIntent.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Alarms do not survive a reboot, so a new one is forced instead of checked.
            scheduler.setAlarm(Scheduler.PRM_FORCENEW);
        } else if (thisIntent.equals(Intent.ACTION_USER_PRESENT)) {
            scheduler.setAlarm(Scheduler.PRM_CHECKANDSET);
        } else if (thisIntent.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            scheduler.setAlarm(Scheduler.PRM_CHECKANDSET);
        } else if (thisIntent.equals(ACTION_HELLO)) {
            int savedDay = intent.getIntExtra(ACTION_HELLO, 0);
            // Whole days since the epoch in UTC: 1,700,000,000,000 ms / 86,400,000 gives 19675.
            long currentHour = System.currentTimeMillis() / 24 / 60 / 60 / 1000;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            //only a hash of today or yesterday is accepted
            if (savedDay != ("" + currentHour).hashCode() &&
                    savedDay != ("" + (currentHour - 1)).hashCode()) {
                // A missing extra reads as 0 and is handled like any non-matching hash.
                preferences.edit().remove(ACTION_HELLO).apply();
            }else {
                preferences.edit().putInt(ACTION_HELLO, savedDay).apply();
            }
            try {
                Intent i = new Intent(context,
                        Class.forName("de.elravex.myd.ActMain"));
                // Starting an activity from a non-activity context throws unless
                // FLAG_ACTIVITY_NEW_TASK is set.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //very important!
                context.startActivity(i);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
}
