/*
 * Preference screen loaded from the lay_preferences XML resource; each time it stops, it re-arms
 * the Scheduler alarm with PRM_FORCENEW and starts the ISrvDBUpdate service.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ActPreferences extends PreferenceActivity
    {
    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.lay_preferences);
        }


    @Override
    protected void onStop()
        {
        // Runs before super.onStop() on every stop, even when no setting was changed.
        Scheduler scheduler=new Scheduler(this);
        scheduler.setAlarm(Scheduler.PRM_FORCENEW);
        
        Intent service_update=new Intent(this, ISrvDBUpdate.class);
        // The extra only tags where the service start came from.
        service_update.putExtra("Set caller", "from ActPrefence");
        startService(service_update);
       
        super.onStop();
        }
    }
