package de.elravex.myd;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import de.elravex.trace.UEHTraceIt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class ISrvDBUpdate extends IntentService implements Constants {
   public       static final        String SET_EXPLICIT   = "Set explicit";
   public       static final        String SET_CALLER     = "Set caller";
   public       static final        String SET_TIMERON        = "Set timer on";

    public       static final        String HOSTNAME           = "Hostname";
    public       static final        String USERNAME           = "Username";
    public       static final        String PASSWORD           = "Pasword";

    /**
     * Interval in ms between progress log lines during long loops.
     */
    private static final        long   WAIT4CONNECTION   = 10000;
    private static final        long   ALARMWAIT4UPDATES = 60000;
    /**
     * Version written into new file names. Files carrying another version on the server trigger
     * conversion.
     */
    private static final        int    DB_CURRENT        = 12;


    public static        String PREFIXMIN = "MindNow";
    public static        String PREFIXBLE = "Blessing";
    public static        String POSTFIX   = ".csv";
    private static        Timer watch4Updates = null;


    private class Watch4UpdatesTask extends TimerTask {
        private int    counter = 1;
        private String caller;
        Watch4UpdatesTask(final String _caller)
        {
            caller = _caller;
        }
        @Override
        public void                               run() {
            // Cancelling the timer sets the field to null, which stops a task that is already
            // queued from starting another sync.
            if(watch4Updates == null)
                return;

            // Timer runs never pass explicit, so the 60000 ms throttle applies to them. counter
            // starts at 1 and counts the firings of this task.
            synchronized (ISrvDBUpdate.class) {
                ISrvDBUpdate.this.continueOnHandleIntent(false, " from Watch4UpdatesTask (" + caller + ") " + counter++);
            }
        }
    }

    /**
     * Cached sorted server names from the last sync. It is static, so it is shared by all
     * instances in the process.
     */
    private static ArrayList<FTPSpecName> specNames = new ArrayList<FTPSpecName>();
    /**
     * Time in ms of the last sync that was not throttled; 0 until the first run.
     */
    private static long lastCall = 0;

    public class DBMinFld {
        /**
         * size() is 12, the number of comma-separated values in a mind-now file.
         */
        String[]      field   = new String[7];
        int           points  = -1;                                                     // Points
        long          lifeTime = 0;                                                     // lifetime
        long          offset  = -1;                                                     // offset
        double        longitude = 0;
        double        latitude  = 0;
        long          lastchange= -1;
        int           size()  {return field.length + 5;}
        DBMinFld()
        {
            for(int i = 0; i < field.length; ++i)
                field[i] = "";
        }
    }
    public class DBBleFld {
        /**
         * size() is 8, the number of comma-separated values in a blessing file.
         */
        String[]      field   = new String[6];
        long          lifeTime= 0;
        long          offset  = -1;
        long          lastchange = -1;
        int           size()  {return field.length + 2;}
        public DBBleFld(){
            for(int i = 0; i < field.length; ++i)
                field[i] = "";
        }
    }

    private FTPSClient ftp           = new FTPSClient();

    /**
     * Creates the service with a named worker thread and sets the FTP connect timeout.
     */
    public ISrvDBUpdate() {
        super("ISrvDBUpdate");
        ftp.setConnectTimeout(5000);
    }

    /**
     * Reads new data of FTP server. The synchronisation is using the extra SET_EXPLICIT information
     *
     * For every data file it is checked if data is already in DB.
     * If there is data available but not in DB it is transfered to DB
     * If data is available locally but not at FTP server is transfered to server
     * If files at server and database are equal nothing is done. a quick test if updates are necessary
     * is made using the hash code of the sorted file list.
     * @param intent - uses SET_EXPLICIT, SET_CALLER and SET_TIMERON
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        UEHTraceIt.register(this);
        boolean explicit        = intent.getBooleanExtra(SET_EXPLICIT, false);
        String  caller          = intent.getStringExtra(SET_CALLER);
        boolean setTimerOn      = intent.getBooleanExtra(SET_TIMERON, false);
        if(caller==null || caller.length() == 0)
            caller          = "- no caller -";


        // The static timer outlives each intent, so any earlier one is cancelled before a new one
        // may be started. The new timer first fires after 60000 ms and then every 60000 ms.
        if(watch4Updates != null) {
            watch4Updates.cancel();
            watch4Updates.purge();
            watch4Updates   = null;
        }

        if(setTimerOn) {
            watch4Updates    = new Timer();
            watch4Updates.scheduleAtFixedRate(new Watch4UpdatesTask(caller), ALARMWAIT4UPDATES, ALARMWAIT4UPDATES);
        }


        // Every failure path of the sync, including a failed logout, ends in this single error
        // broadcast.
        synchronized (ISrvDBUpdate.class) {
            if(!continueOnHandleIntent(explicit, caller + " with TimerOn: " + setTimerOn)) {
                broadcast(R.string.isrvdbupdate_errorreadingdb);
            }
        }
    }

    private boolean continueOnHandleIntent(boolean explicit, String caller)
    {
        final long     currentTime     = System.currentTimeMillis();
        // Calls that are not explicit are dropped within 60000 ms of the previous run. lastCall is
        // static, so this spans every instance of the service in the process, and the early return
        // counts as success.
        if(lastCall + ALARMWAIT4UPDATES > currentTime && !explicit)
            return true;
        lastCall                        = currentTime;
        final int        ftpState       = FTPinit();

        // FTPinit returns 0 when no host name is set; that ends the run as success without a
        // message. -1 means connect or login failed and is reported as an error. Any positive
        // value means logged in, and the run goes on only if a network is active.
        switch(ftpState)
        {
            default:
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo         networkInfo         = connectivityManager.getActiveNetworkInfo();
                final boolean              available = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if(!available)
                {
                    UEHTraceIt.add2EternalLog("No connection present");
                    FTPexit();
                    return true;
                }
                break;

            case 0:
                return true;
            case -1:
                return false;
        }

        final ArrayList<FTPSpecName>     tmpSpecNames = FTPlistSpecName();
        if(tmpSpecNames==null) {
            UEHTraceIt.add2EternalLog("FTPlistSpecName is empty");
            FTPexit();
            return false;
        }
        Collections.sort(tmpSpecNames);
        // The server list is sorted before hashing and the cached list is re-sorted after uploads,
        // so equal sets of names give equal hash codes. A matching hash skips the whole per-file
        // comparison.
        boolean          differentFTPSpecNames   = (tmpSpecNames.hashCode() != specNames.hashCode());
        int              readFTP2DB              = 0;
        int              readDB2FTP              = 0;
        DBMindNow        mindNow                 = new DBMindNow(this);
        DBBlessings      bleNow                  = new DBBlessings(this);
        if(differentFTPSpecNames )
        {
            long      startTime       = currentTime;
            int       counter         = 0;
            long      time            = 0;
            // A "reading" message goes out only when an earlier list is cached, so the first sync
            // in a process stays silent here.
            if(specNames.size() != 0)
                broadcast(getString(R.string.isrvdbupdate_readingdb));
            specNames                 = tmpSpecNames;
            for (FTPSpecName fileName : specNames) {
                time    = System.currentTimeMillis();
                counter++;
                if(time - startTime > WAIT4CONNECTION)
                {
                    startTime   = time;

                    UEHTraceIt.add2EternalLog("Still updating data " + counter + " of " + specNames.size());
                    // The progress message is broadcast only while every file so far was read from
                    // the server. The log line is still written every 10000 ms.
                    if(readFTP2DB == counter -1)
                        broadcast(
                              getString(R.string.isrvdbupdate_stillupdating)
                            + " (" + counter + "/" + specNames.size() + ")");
                }
                if(fileName.isBlessing()) {
                    bleNow.open();
                    // compareChange result: 0 means nothing to do. -1 and every value other than 1
                    // read the server file into the database. 1 pushes the database record to the
                    // server.
                    switch (bleNow.compareChange(fileName.getDateOnly(), fileName.getLastChange())) {
                        case 0:
                            break;
                        case -1:
                            {
                                DBBleFld            bleFld  = FTPreadBlessings(fileName);
                                if(bleFld==null) {
                                    UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                    FTPexit();
                                    return false;
                                }
                                bleNow.put(fileName.getDateOnly(), bleFld);
                                readFTP2DB++;
                                break;
                            }
                        // The server copy is older, so it is deleted under the name it was listed
                        // with, before setLastChange runs. The record is then rewritten from the
                        // database carrying the database lastchange.
                        case 1:
                            {
                                if(!FTPdeletefile(fileName.getFileName())) {
                                    UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                    FTPexit();
                                    return false;
                                }
                                DBBleFld            bleFld = bleNow.getRecord(fileName.getDateOnly());
                                if(bleFld==null) {
                                    UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                    FTPexit();
                                    return false;
                                }
                                fileName.setLastChange(bleFld.lastchange);
                                if(!FTPwriteBlessings(fileName, bleFld)) {
                                    UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                    FTPexit();
                                    return false;
                                }
                                readDB2FTP++;
                                break;
                            }
                        default:
                            {
                                DBBleFld            bleFld = FTPreadBlessings(fileName);
                                if(bleFld==null) {
                                    UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                    FTPexit();
                                    return false;
                                }
                                bleNow.put(fileName.getDateOnly(), bleFld);
                                readFTP2DB++;
                                break;
                            }
                    }
                    bleNow.close();
                    continue;
                }
                mindNow.open();
                switch(mindNow.compareChange(fileName.getDateTime(), fileName.getLastChange())) {
                    case 0:
                        break;
                    case -1:
                        {
                            DBMinFld    minFld  = FTPreadMindNow(fileName);
                            if(minFld==null) {
                                UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                FTPexit();
                                return false;
                            }
                            // Unlike the default branch, this put passes true as its third
                            // argument.
                            mindNow.put(fileName.getDateTime(), minFld, true);
                            readFTP2DB++;
                            break;
                        }
                    case 1:
                        {
                            if(!FTPdeletefile(fileName.getFileName())) {
                                UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                FTPexit();
                                return false;
                            }
                            DBMinFld    fld = mindNow.getRecord(fileName.getDateTime());
                            if(fld==null) {
                                UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                FTPexit();
                                return false;
                            }
                            fileName.setLastChange(fld.lastchange);
                            if(!FTPwriteMindNow(fileName, fld)) {
                                UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                FTPexit();
                                return false;
                            }
                            readDB2FTP++;
                            break;
                        }
                    default:
                        {
                            DBMinFld    minFld  = FTPreadMindNow(fileName);
                            if(minFld==null) {
                                UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                                FTPexit();
                                return false;
                            }
                            mindNow.put(fileName.getDateTime(), minFld, false);
                            readFTP2DB++;
                            break;
                        }
                }
                mindNow.close();
            }
        }
        // New records go up only on explicit runs. Each upload is appended to the cached list, and
        // the list is re-sorted at the end, so the next hash check matches the server without
        // another listing.
        if(explicit )
        {
            mindNow.open();
            ArrayList<Long> mindNowDates = mindNow.getAllNewDates();
            for(Long val : mindNowDates)
            {
                DBMinFld    fld = mindNow.getRecord(val);
                if(!FTPwriteMindNow(val, fld)) {
                    UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                    FTPexit();
                    return false;
                }
                mindNow.update2normal(val);
                readDB2FTP++;
                specNames.add(new FTPSpecName(val, fld));
            }
            mindNow.close();

            bleNow.open();
            // Selects blessings whose NEW column equals 1; update2normal then clears that state
            // after a successful upload.
            ArrayList<DateOnly> blessDates = bleNow.getAllDatesWhere("NEW" + " = " + 1);
            for(DateOnly val : blessDates)
            {
                DBBleFld    bleFld = bleNow.getRecord(val);
                if(!FTPwriteBlessings(val, bleFld)) {
                    UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
                    FTPexit();
                    return false;
                }
                bleNow.update2normal(val);
                readDB2FTP++;
                specNames.add(new FTPSpecName(val, bleFld));
            }
            bleNow.close();

            Collections.sort(specNames);
        }

        final long      endTime = System.currentTimeMillis();

        if(readFTP2DB > 0 ) {
            new Scheduler(this).dismissAlarm(Scheduler.PRM_FORCENEW);
            broadcast(R.string.isrvdbupdate_filesread, readFTP2DB);
            // This uses broadcast(String, int): the command string goes out as the message text
            // and the resource id as the number extra.
            broadcast("de.elravex.ActMain.Command", R.string.main_datachanged);
        }
        UEHTraceIt.add2EternalLog("Finished without errors in " + (endTime-currentTime) + "ms." +
                                  "\n\t\t\tExplicit was " + explicit +
                                  " and hashcode change " + differentFTPSpecNames +
                                  "\n\t\t\ttimer: " + caller +
                                  "\n\t\t\tFTP->DB " + readFTP2DB + " and DB->FTP " + readDB2FTP);
        // The result is that of FTPexit, so a refused logout makes an otherwise complete run
        // report failure, and the caller broadcasts the read error.
        return FTPexit();
    }

    /**
     * Obtain the non volatile memory information and establish a connection to the FTP server.
     * @return >0 everything ok , =0 return as soon as possible, error if <0.
     */
    private int FTPinit() {
        SharedPreferences preferences;
        String            strHostname;
        String            strUsername;
        String            strPassword;

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        strHostname = preferences.getString(getString(R.string.pref_hostnamekey), "");
        if(strHostname == null || strHostname.length() == 0)
            return 0;

        strUsername = preferences.getString(getString(R.string.pref_usernamekey), "");
        strPassword = preferences.getString(getString(R.string.pref_passwordkey), "");

        try {
            // Connects with the 5000 ms timeout set in the constructor. A negative reply code ends
            // with -1 before login is tried.
            ftp.connect(strHostname);
            int replyCode = ftp.getReplyCode();
            if(!FTPReply.isPositiveCompletion(replyCode)) {
                UEHTraceIt.add2EternalLog(FTPReplies() + "Operation failed. Server reply code: " + replyCode);
                FTPexit();
                return -1;
            }
            // On a refused login the server reply lines are broadcast as well as logged.
            if (!ftp.login(strUsername, strPassword)) {
                String ftpReplies = FTPReplies();
                broadcast(ftpReplies);
                UEHTraceIt.add2EternalLog(ftpReplies + "Could not logon");
                FTPexit();
                return -1;
            }
            // Files travel on an encrypted data channel, as the commands do.
            ftp.execPBSZ(0);
            ftp.execPROT("P");
            // Passive mode is set only after a successful login, before any listing or transfer.
            ftp.enterLocalPassiveMode();
        }
        catch(IOException e) {
            UEHTraceIt.add2EternalLog(e.getLocalizedMessage());
            // The connection is closed on an I/O failure so the next run starts unconnected.
            FTPexit();
            return -1;
        }

        return 1;
    }

    /**
     * Convert the reply text to a string
     * @return all reply lines, each terminated by a line feed
     */
    private String FTPReplies() {
        String[]        replies;
        String          replyText = "";
        replies = ftp.getReplyStrings();
        if (replies == null || replies.length <= 0)
            return replyText;
        for (int rI = 0; rI < replies.length; rI++)
            replyText += replies[rI] + "\n";
        return replyText;
    }

    /**
     * Close the FTP connection
     * @return return true if everything was closed correctly.
     */
    private boolean FTPexit() {
        try {
            if(ftp.isConnected()) {
                if(!ftp.logout()) {
                    UEHTraceIt.add2EternalLog(FTPReplies() + "Could not logout");
                    return false;
                }
            }
            return true;
        }
        catch(IOException e)
        { UEHTraceIt.add2EternalLog(e.getLocalizedMessage()); }
        finally {
            // Closes the socket after every logout, also a refused or failed one.
            try { ftp.disconnect(); } catch(IOException e) { }
        }
        return false;
    }

    /**
     * Delete a file on the FTP server.
     * @param fileName name of the file
     * @return true if successful
     */
    private boolean FTPdeletefile(String fileName) {
        try {
            return ftp.deleteFile(fileName);
        }
        catch(IOException e) {
            UEHTraceIt.add2EternalLog(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Read the mind now data from the FTP server
     * @param dateName name of the file
     * @return content of the file
     */
    private DBMinFld FTPreadMindNow(FTPSpecName dateName) {

        DBMinFld               mindNow = new DBMinFld();
        String[]               sRead   = FTPreadSplittedFile(dateName.getFileName());

        if(sRead == null ) {
            UEHTraceIt.add2EternalLog("Nothing was read: " + dateName.getFileName());
            return null;
        }



        // A mind-now line must hold exactly 12 values: 7 text fields, then points, offset,
        // lifeTime, longitude and latitude.
        if(sRead.length != mindNow.size()) {
            UEHTraceIt.add2EternalLog("Error length " + dateName.getFileName() + " v" + dateName.getDBVersion() + " sRead " +
                                       sRead.length + " result " + mindNow.size());
            return null;
        }

        for(int i = 0; i < mindNow.field.length; ++i) {
            mindNow.field[i] = addComma(sRead[i].trim());
        }

        try {
            mindNow.points  = Integer.parseInt(sRead[mindNow.field.length].trim());
        }
        catch (NumberFormatException e) {
            UEHTraceIt.add2EternalLog("Error in " +  dateName +
                                          " reading value for points ");
            return null;
        }

        try {
            mindNow.offset = Long.parseLong(sRead[mindNow.field.length + 1].trim());
        }
        catch (NumberFormatException e) {
            UEHTraceIt.add2EternalLog("Error in " +  dateName +
                    " reading value for offset ");
            return null;
        }

        try {
            mindNow.lifeTime = Long.parseLong(sRead[mindNow.field.length + 2].trim());
        }
        catch (NumberFormatException e) {
            UEHTraceIt.add2EternalLog("Error in " +  dateName +
                                          " reading value for offset ");
            return null;
        }

        try {
            mindNow.longitude = Double.parseDouble(sRead[mindNow.field.length + 3].trim());
        }
        catch (NumberFormatException e) {
            UEHTraceIt.add2EternalLog("Error in " +  dateName +
                                          " reading value for offset ");
            return null;
        }

        try {
            mindNow.latitude = Double.parseDouble(sRead[mindNow.field.length + 4].trim());
        }
        catch (NumberFormatException e) {
            UEHTraceIt.add2EternalLog("Error in " +  dateName +
                                          " reading value for offset ");
            return null;
        }

        // lastchange is taken from the file name, not from the file contents.
        mindNow.lastchange = dateName.getLastChange();
        return mindNow;
    }

    /**
     * Written text fields must not contain ',', the separator, so each ',' becomes '{'. '.' and
     * '{' are dropped, so they do not come back on read. Example: "a,b.c{" is written as "a{bc"
     * and read back as "a,bc".
     */
    private String noComma(String s) {
        String returnValue = "";
        for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch(c) {
                case ',':
                    returnValue += "{";
                    break;
                case '.':
                case '{':
                    break;
                default:
                    returnValue += s.charAt(i);
                    break;

            }
        }
        return returnValue;
    }

    /**
     * Reverses noComma by turning each '{' back into ','.
     */
    private String addComma(String s) {
        String returnValue = "";
        for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch(c) {
                case '{':
                    returnValue += ",";
                    break;
                default:
                    returnValue += s.charAt(i);
                    break;
            }

        }
        return returnValue;
    }

    /**
     * Read a blessing from the FTP server.
     * @param dateName - the file name is taken from dateName.getFileName()
     * @return content of the blessing or null in case of error
     */
    private DBBleFld FTPreadBlessings(FTPSpecName dateName) {
        DBBleFld        bF = new DBBleFld();
        String[]        sRead = FTPreadSplittedFile(dateName.getFileName());

        if(sRead==null) {
            UEHTraceIt.add2EternalLog("Nothing returned: " + dateName.getFileName());
            return null;
        }

        // A blessing line must hold exactly 8 values: 6 text fields, then offset and lifeTime.
        if(sRead.length != bF.size()) {
            UEHTraceIt.add2EternalLog("Error length " + dateName.getFileName() + " v" + dateName.getDBVersion() + " sRead " +
                    sRead.length + " result " + bF.size());
            return null;
        }

        for(int i = 0; i < bF.field.length; ++i) {
            bF.field[i] = addComma(sRead[i]);
        }

        try {
            bF.offset = Long.parseLong(sRead[bF.field.length].trim());
        }
        catch (NumberFormatException e) {
            UEHTraceIt.add2EternalLog("Error in " +  dateName +
                    " reading value for offset ");
            return null;
        }

        try {
            bF.lifeTime = Long.parseLong(sRead[bF.field.length + 1].trim());
        }
        catch (NumberFormatException e) {
            UEHTraceIt.add2EternalLog("Error in " +  dateName +
                    " reading value for offset ");
            return null;
        }

        bF.lastchange = dateName.getLastChange();
        return bF;
    }

    /**
     * This will first read a file from the FTP server and than split in substrings using a comma
     * and a trim of blanks
     * @param fileName name of the file
     * @return An array with all values
     */
    private String[] FTPreadSplittedFile(String fileName) {
        String tmp = FTPreadfile(fileName);
        if(tmp == null) {
            UEHTraceIt.add2EternalLog("Error reading file: " + fileName);
            return null;
        }

        // split drops trailing empty strings. Numeric values always end the line, so empty text
        // fields still keep the count fixed.
        String[]        sRead = tmp.split(",");
        for(int i = 0; i < sRead.length; ++i)
            sRead[i] = sRead[i].trim();

        return sRead;
    }

    /**
     * Open a file on the FTP server and reads its first line.
     * @param fileName Name of the file
     * @return Content of the file.
     */
    private String FTPreadfile(String fileName) {
        try {

            InputStream     inputStream = ftp.retrieveFileStream(fileName);
            if(inputStream == null) throw new IOException(FTPReplies());
            BufferedReader bR = new BufferedReader( new InputStreamReader(inputStream));
            String line;
            try { line = bR.readLine(); } finally { inputStream.close(); }
            // The transfer must be closed and completed before the client accepts the next
            // command.
            ftp.completePendingCommand();
            return line;
        }
        catch( IOException e)
        { UEHTraceIt.add2EternalLog("reading buffer" + e.getLocalizedMessage()); }
        return null;
    }

    /**
     * write Mindnow on the FTP server. The file name will be created by concenating
     * PREFIXMIN + "-" + version + "-" + dateTime + "-" + lastchange + POSTFIX<br />
     * All fields are joined using "," as field separator. <br />
     * After the text fields these values are written
     * <li><br />mindnow.points        is considered as int<br />
     * <li><br />mindnow.offset        is considered as long<br />
     * <li><br />mindnow.lifeTime      is considered as long<br />
     * <li><br />mindnow.longitude     is considered as double<br />
     * <li><br />mindnow.latitude      is considered as double<br />
     * @param dateTime date time item
     * @param mindNow DBMindfile
     */
    private boolean FTPwriteMindNow(long dateTime, DBMinFld mindNow) {
        // File name example: PREFIXMIN, version 12, dateTime 1000 and lastchange 5 give
        // "MindNow-12-1000-5.csv".
        return FTPwriteMindNow(PREFIXMIN + "-" + DB_CURRENT + "-" + dateTime + "-" +
                mindNow.lastchange + POSTFIX, mindNow);
    }

    /**
     * Sets the current version on the name first, so the file is stored under DB_CURRENT.
     */
    private boolean FTPwriteMindNow(FTPSpecName dateTime, DBMinFld mindNow) {
        dateTime.setDBVersion(DB_CURRENT);
        return FTPwriteMindNow(dateTime.getFileName(), mindNow);
    }

    /**
     * Writes the 7 text fields, then points, offset, lifeTime, longitude and latitude, 12 values
     * in all, matching what FTPreadMindNow expects. A null record is logged and reported as
     * failure.
     */
    private boolean FTPwriteMindNow(String fileName, DBMinFld mindNow) {
        if(mindNow!=null) {
            String contents = "";
            for(int i = 0; i < mindNow.field.length; ++i) {
                contents += noComma(mindNow.field[i]) + ",";
            }
            contents += mindNow.points + ",";
            contents += mindNow.offset + ",";
            contents += mindNow.lifeTime + ",";
            contents += mindNow.longitude + ",";
            contents += mindNow.latitude;
            return FTPwritefile(fileName, contents);
        }
        UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
        return false;
    }

    /**
     * This method will create the blessings filename from
     * PREFIXBLE + "-" + version + "-" + date.val() + "-" + lastchange + POSTFIX
     * and will write the contents thereby adding all fields with "," as seperator
     * @param date date item
     * @param tmp DBBleFld
     */
    private boolean FTPwriteBlessings(DateOnly date, DBBleFld tmp) {
        // File name example: date value 20 and lastchange 5 give "Blessing-12-20-5.csv".
        return FTPwriteBlessings(PREFIXBLE + "-" + DB_CURRENT + "-" + date.val() + "-" +
                tmp.lastchange + POSTFIX , tmp);
    }

    private boolean FTPwriteBlessings(FTPSpecName dateName, DBBleFld bF) {
        return FTPwriteBlessings(dateName.getFileName(), bF);
    }

    /**
     * Writes 6 text fields, then offset and lifeTime, 8 values in all, matching FTPreadBlessings.
     */
    private boolean FTPwriteBlessings(String fileName, DBBleFld bF) {
        if(bF != null) {
            String contents = "";
            for(int i = 0; i < bF.field.length; ++i) {
                contents += noComma(bF.field[i]) + ",";
            }
            contents += bF.offset + ",";
            contents += bF.lifeTime;
            return FTPwritefile(fileName, contents);
        }
        UEHTraceIt.add2EternalLog("Error in ISrvUpdate.");
        return false;
    }

    /**
     * Write a String to a file on the FTP server
     * @param fileName name of the file on the server
     * @param content  recent content of the file - completely replaces old data
     * @return Has the file been written ?
     */
    private boolean FTPwritefile(String fileName, String content) {
        // The bytes use the platform default charset.
        byte[]          contentByte     = content.getBytes();

        try {
            OutputStream os  = ftp.storeFileStream(fileName);
            if(os == null) throw new IOException(FTPReplies());
            try { os.write(contentByte); } finally { os.close(); }
            // Completing the transfer is needed before the next command on this connection, such
            // as the following upload or delete. Its reply tells whether the server stored the file.
            return ftp.completePendingCommand();
        }
        catch(IOException e) {
            UEHTraceIt.add2EternalLog(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Read the file names on the directory of the FTP server.
     * @return Array of FTPSpecName or NULL in case of error
     */
    private ArrayList<FTPSpecName> FTPlistSpecName() { return FTPlistSpecName(false); }

    /**
     * Only names starting with one of the two prefixes are kept. If any of them has a version
     * other than DB_CURRENT, the server files are converted once and listed again, so the names
     * returned are those on the server after the conversion. forceUpdate is true when called
     * from the conversion, which keeps it from recursing. A listing error yields null.
     */
    private ArrayList<FTPSpecName> FTPlistSpecName(boolean forceUpdate) {
        ArrayList<FTPSpecName>      specNames           = new ArrayList<FTPSpecName>();
        String[]                    mySpecNames = null;
        boolean                      update     = false;

        try {
            mySpecNames = ftp.listNames();
            if(mySpecNames==null) {
                UEHTraceIt.add2EternalLog("Empty listNames from FTP");
                return null;
            }

            for(String s : mySpecNames) {
                if (s.startsWith(PREFIXBLE) || s.startsWith(PREFIXMIN)) {
                    FTPSpecName fName = new FTPSpecName(s);
                    update |= (fName.getDBVersion() != DB_CURRENT);
                    specNames.add(fName);
                }
            }
        }
        catch(IOException e) {
            UEHTraceIt.add2EternalLog(e.getLocalizedMessage());
            return null;
        }

        if(update && !forceUpdate)
            return updateFTPDatabase() ? FTPlistSpecName(true) : null;

        return specNames;
    }

    private boolean updateFTPDatabase() {

        long      time            = System.currentTimeMillis();
        long      startTime        = time;
        int       i               = 0;
        UEHTraceIt.add2EternalLog("Starting updateFTPDatabase");
        ArrayList<FTPSpecName> tmp     = FTPlistSpecName(true);
        if(tmp == null)
            return false;
        for(FTPSpecName s : tmp) {
            ++i;
            time = System.currentTimeMillis();
            if(time - startTime > WAIT4CONNECTION) {
                startTime   = time;
                UEHTraceIt.add2EternalLog("Still in updateFTPDatabase " + i + " of " + tmp.size());
            }
            switch(s.getDBVersion()) {
                // Version 11 files are rewritten under the current version and the old file is
                // deleted afterwards. If the write fails, the old file is still there. Results of
                // the write and delete are not checked; a file that cannot be read ends the
                // conversion.
                case 11:{
                    String[] blessings = FTPreadSplittedFile(s.getFileName());
                    if(blessings == null)
                        return false;
                    String  contents = blessings[0];
                    for(int j = 1; j < blessings.length; ++j) {
                        contents += "," + blessings[j];
                    }

                    // mind now files got longitude and latitude with version 12
                    if(!s.isBlessing()) {
                        contents += ",0,0";
                    }
                    String  oldFileName = s.getFileName();
                    s.adjustDBVersion();
                    FTPwritefile(s.getFileName(), contents);
                    FTPdeletefile(oldFileName);
                    break;
                }
                // Current files are left alone; other versions are skipped without change.
                case DB_CURRENT:
                    break;
                default:
            }
        }
        UEHTraceIt.add2EternalLog("Finished updateFTPDatabase");
        return true;
    }

    private void broadcast(int resID)  { broadcast(getString(resID), 0); }
    /**
     * The number is appended to the text as well as sent as an extra.
     */
    private void broadcast(int resId, int number) { broadcast(getString(resId) + " " + number, number); }

    private void broadcast(String msgTxt) { broadcast(msgTxt, 0); }
    /**
     * The action is always the isrvdbupdate string. "Get number" is added only for numbers above
     * zero.
     */
    private void broadcast(String msgTxt, int number) {
        Intent intent = new Intent(getString(R.string.isrvdbupdate));

        // The broadcast also reaches packages that are in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("Get message", msgTxt);
        if(number > 0)
            intent.putExtra("Get number", number);

        sendBroadcast(intent);
    }

    public class ServiceBinder extends Binder {
        ISrvDBUpdate                        getServices() {
            return ISrvDBUpdate.this;                   }
    }

    private final IBinder mBinder = new ServiceBinder();



    /**
     * Local binding returns this same service instance through ServiceBinder.
     */
    @Override public IBinder    onBind(Intent intent) {
        return mBinder; }

}
