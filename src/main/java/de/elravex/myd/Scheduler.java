/*
 * Works out when the next MindNow or blessings notification should fire, saves that time in the
 * default shared preferences and sets an AlarmManager alarm that starts SrvAlarm. The constructor
 * reads the morning and blessings hours and the tone and vibration settings once, so a Scheduler
 * uses the preferences as they were when it was built. setAlarm takes a mode constant or a
 * positive number of minutes, combines it with the stored planned time, the last DBMindNow date
 * and the DBBlessings entries, and then schedules. dismissAlarm cancels the alarm and notification
 * before calling setAlarm again. The planned-time and event-type preferences are the state shared
 * between calls.
 */
package de.elravex.myd;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.elravex.trace.Lib;
import de.elravex.trace.UEHTraceIt;

/*
    Scheduler puts up a notification to initiate the MindNow-Action
 */
public class Scheduler implements Constants {

    //modes for setAlarm()
    public static final int PRM_NO_NEW_ALARM = 0;
    /**
     * All mode constants are zero or negative, so setAlarm reads any positive value as a plain
     * minute offset; SrvAlarm relies on this with setAlarm(5).
     */
    public static final int PRM_MOVEPLUS20 = -20;
    public static final int PRM_MOVEPLUS60 = -60;
    public static final int PRM_MOVEPLUS120 = -120;
    public static final int PRM_FORCENEW = -2; //cancels prior alarm
    public static final int PRM_TESTFORCENEW = -4; //cancels prior alarm and within 10 sec
    public static final int PRM_CHECKANDSET = -1; //onStartCommand: checks planned nextEvent(), if new otherwise does nothing
    public static final int PRM_MOVE2NEXTDAY = -3;

    private final int SCHEDULER_ID = 7733;
    private Context context = null;

    private final AlarmManager am;
    private final NotificationManager nm;
    private final int HR_BLESSINGS, HR_MORNING_GO;
    private boolean hasTone, hasVibes;

    /**
     * Integer.parseInt throws NumberFormatException if a stored hour string is not an integer; the
     * defaults are "22" and "8".
     */
    public Scheduler(Context context) { //constructs AlarmManager and NotificationManager
        this.context = context;
        UEHTraceIt.register(context);
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        HR_BLESSINGS =
                Integer.parseInt(preferences.getString(context.getString(R.string.pref_blessingskey),"22"));
        HR_MORNING_GO =
                Integer.parseInt(preferences.getString(context.getString(R.string.pref_morning_gokey),"8"));
        hasTone = preferences.getBoolean(context.getString(R.string.pref_tonekey), true);
        hasVibes = preferences.getBoolean(context.getString(R.string.pref_vibratekey), true);
    }

    /**
     * Only setAlarm on this same instance assigns this field, so dismissAlarm on a freshly built
     * Scheduler skips am.cancel and relies on setAlarm replacing the alarm.
     */
    private PendingIntent pendingIntent = null;

     //here is, where we want to dismiss an alarm
    public void dismissAlarm(int min) {
        if (pendingIntent != null) {
            this.am.cancel(pendingIntent);
        }
        // Same id that SrvAlarm posts its notification under (RUN_MINDNOW), so this clears the one
        // currently shown.
        this.nm.cancel(R.string.const_run_mindnow);
        if (min != PRM_NO_NEW_ALARM)
            this.setAlarm(min);
    }

    //here is where we want to set a new alarm
    public void setAlarm(int minuteOffset) { //the only place, where all is calculated!

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this.context);
        long nextEvent = sharedPreferences.getLong(context.getString(R.string.pref_plannednexteventtime), 0);
        long now = System.currentTimeMillis();
        boolean doNewMN = false, doBlessings = false;
        long nextBlessings = 0;
        now += 1000; //one second ahead

        // With an empty DBMindNow the mode is ignored: the event goes to the Lib.today morning
        // mark plus one day plus a random offset, and neither the blessings check nor the
        // event-type flag is written.
        if ((new DBMindNow(context)).isEmpty()) {

            nextEvent = Lib.today(HR_MORNING_GO) + 86400000L + getOffsetTime();
            doNewMN = true;
            sharedPreferences.edit().putLong(context.getString(R.string.pref_plannednexteventtime), nextEvent).apply();

        } else { //non-empty DBMindNow

            long lastDateInDB = (new DBMindNow(context)).getLastDate();

            switch (minuteOffset) {
                case PRM_MOVEPLUS20: //swipe handling
                case PRM_MOVEPLUS60: //swipe handling
                case PRM_MOVEPLUS120: //swipe handling

                    // Example with PRM_MOVEPLUS60 and a stored time already past: now + 60 * 60000
                    // = now + 3,600,000 ms; a stored time in the future is moved one hour from
                    // itself instead.
                    nextEvent = Math.max(nextEvent, now) + Math.abs(minuteOffset) * 60000L;
                    doNewMN = true;
                    break;

                case PRM_TESTFORCENEW:

                    nextEvent = now + 10000; //test MindNow in 10 seconds
                    doNewMN = true;
                    // Turning the mode into PRM_FORCENEW, which is negative, makes nextBlessings
                    // below use the random offset rather than a minute count.
                    minuteOffset = PRM_FORCENEW;
                    break;

                case PRM_MOVE2NEXTDAY:

                    // Only an event lying before the next-day morning mark is moved; otherwise
                    // doNewMN stays false and no alarm is set unless blessings are due.
                    if (nextEvent < Lib.today(HR_MORNING_GO) + 86400000L) {

                        nextEvent = checkEvent(Lib.today(HR_MORNING_GO) + 86400000L + getOffsetTime());
                        doNewMN = true;
                    }
                    break;
                case PRM_FORCENEW:

                    // The configured wait after the last DB entry comes first; if that is already
                    // past, it falls back to now plus up to 15 minutes, and checkEvent keeps
                    // either result out of the night hours.
                    nextEvent = checkEvent(lastDateInDB + waitTimeInMS());
                    if (nextEvent < now)
                        nextEvent = checkEvent(now + getOffsetTime());
                    doNewMN = true;
                    break;
                case PRM_CHECKANDSET:

                    if (nextEvent < now) {
                        nextEvent = checkEvent(lastDateInDB + waitTimeInMS());
                        if (nextEvent < now)
                            nextEvent = checkEvent(now + getOffsetTime());
                        doNewMN = true;
                    } else { //next Event is in the future, but maybe next morning? see if we have to move that

                        // A future event is pulled forward to now plus offset when now lies in the
                        // hour before the morning mark.
                        if (now >= Lib.today(HR_MORNING_GO) - 60 * 60 * 1000
                                && now < Lib.today(HR_MORNING_GO)) {

                            nextEvent = now + getOffsetTime();
                            doNewMN = true;
                        }
                    }
                    break;
                // Positive minutes, e.g. 5 from SrvAlarm: a past stored time becomes now + 300,000
                // ms, a future one moves 300,000 ms later.
                default: //0 or any other

                    if (nextEvent < now)
                        nextEvent = now + minuteOffset * 60000L;
                    else
                        nextEvent += minuteOffset * 60000L;
                    doNewMN = true;
            }

            // By default blessings come at now plus a random offset; a positive minute count sets
            // exactly that many minutes instead.
            nextBlessings = now + getOffsetTime();
            if (minuteOffset > 0)
                nextBlessings = now + minuteOffset * 60000L;

            // Blessings are due either before the morning mark with no DBBlessings entry one day
            // back, or from the blessings mark on with no entry for now, and in that case no
            // earlier than the blessings mark plus offset.
            if ( now < Lib.today(HR_MORNING_GO) &&
                    !(new DBBlessings(context)).dateInDB(now - 86400000L)) { //1st time blessings request today

                doBlessings = true;

            } else if ( now >= Lib.today(HR_BLESSINGS) && !(new DBBlessings(context)).dateInDB(now) ) {

                doBlessings = true;
                nextBlessings = Math.max(nextBlessings, Lib.today(HR_BLESSINGS) + getOffsetTime());
            }
            else if (!(new DBBlessings(context)).dateInDB(now - 86400000L)) {
            }

            // The stored time is the one actually scheduled, with the boolean recording whether it
            // is a blessings event.
            sharedPreferences.edit()
                    .putLong(context.getString(R.string.pref_plannednexteventtime), (doBlessings ? nextBlessings : nextEvent))
                    .putBoolean(context.getString(R.string.pref_plannednexteventtype), doBlessings)
                    .apply();
        }

        if (nextEvent == -1)
            throw new RuntimeException("Something wrong here logically");

        //finally set a new alarm, also for blessings that were stored as the planned event above
        if (doNewMN || doBlessings) {

            UEHTraceIt.add2EternalLog(
                    doBlessings ? "Blessings@" + Lib.getDateTime(nextBlessings) :
                            "MindNow@" + Lib.getDateTime(nextEvent));

            Intent intent =
                    new Intent(this.context, SrvAlarm.class)
                            .putExtra(SrvAlarm.SET_BLESSINGS, doBlessings)
                            .putExtra(SrvAlarm.SET_TONE, hasTone)
                            .putExtra(SrvAlarm.SET_VIBES, hasVibes);
            // The fixed request code plus FLAG_UPDATE_CURRENT yields the same PendingIntent with
            // refreshed extras each time, so am.set replaces the earlier alarm instead of adding a
            // second one.
            this.pendingIntent =
                    PendingIntent.getService(
                            this.context, SCHEDULER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC alarms do not wake a sleeping device; they are delivered when it next wakes.
            this.am.set(AlarmManager.RTC,
                    doBlessings ? nextBlessings : nextEvent,
                    this.pendingIntent);
            // The literal string goes out as "Get message" and the resource id, being positive, as
            // "Get number".
            broadcast("de.elravex.ActMain.Command", R.string.main_timerchanged);
        }
    }

    /*
        do the check during on new alarm setting
     */
    private long checkEvent(long nextEventPlusWaittime) {

        // Times after the blessings mark move to the next morning mark plus offset; times between
        // the Lib.today(0) mark and the morning mark move to the morning mark plus offset; all
        // others are returned unchanged.
        if (nextEventPlusWaittime > Lib.today(HR_BLESSINGS))
            return Lib.today(HR_MORNING_GO) + 86400000L + getOffsetTime();
        if (nextEventPlusWaittime >= Lib.today(0) &&
                nextEventPlusWaittime < Lib.today(HR_MORNING_GO))
            return Lib.today(HR_MORNING_GO) + getOffsetTime();
        return nextEventPlusWaittime;
    }

    private long waitTimeInMS() { //in Milliseconds plus a random offset

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int multiplier = 1;
        try {
            // A preference of "2" gives 2 * 3,600,000 = 7,200,000 ms plus offset; a non-integer
            // value is logged and the multiplier stays 1.
            multiplier = Integer.parseInt(preferences.getString(context.getString(R.string.pref_waittimekey), "1"));
        }catch (NumberFormatException nfe) {
            UEHTraceIt.add2EternalLog("Warning: waitTimeKey didn't produce an Integer");
        }
        return getOffsetTime() + (multiplier * 3600000L);
    }

    //just to see, if we can shift the notification-time so that it will not
    //be within the same minute always
    private long getOffsetTime() {
        final int MIN_DIFFERENCE = 15;
        // Math.random is in [0, 1), so the result is in [0, 900,000) ms, always under 15 minutes.
        return (long) (MIN_DIFFERENCE * Math.random() * 60 * 1000);
    }

    // care about valid text to broadcast
    private void broadcast(int idStringResource) {
        broadcast(context.getString(idStringResource), 0);
    }
    private void broadcast(String newMessage) {
        broadcast(newMessage, 0);
    }
    private void broadcast(String newMessage, int newNumber) {
        Intent intent = new Intent(context.getString(R.string.isrvdbupdate));
        // Also reaches receivers of applications that are in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("Get message", newMessage);
        if (newNumber > 0)
            intent.putExtra("Get number", newNumber);
        context.sendBroadcast(intent);
    }
}
