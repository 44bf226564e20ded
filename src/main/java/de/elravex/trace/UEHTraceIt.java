/*
 * Records diagnostics for an Android app in two stores: a ring of 30 timestamped log entries kept
 * in memory and mirrored to the default SharedPreferences, and one file per uncaught exception in
 * a private app directory. register must run first. It restores the ring, reads crash files left
 * by an earlier run, passes them as StackInfo objects to a StackInfoSender and deletes them. It
 * then installs an instance as the default handler on a helper thread and copies error-level
 * logcat output into the ring. When a thread dies, uncaughtException writes the trace plus the
 * ring into a new file, then hands the throwable to the previously installed handler.
 */
package de.elravex.trace;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Uncaught exception handler
 * provides a replacement UEH which saves stack traces and hands them to a StackInfoSender
 */

public class UEHTraceIt implements Thread.UncaughtExceptionHandler {

    /**
     * Set by the first register call; add2EternalLog reads and writes the ring through it.
     */
    private static SharedPreferences sp;
    private static final String PREFIX = "++++++++++++++++ Eternal Logfile Start (newest first) ++++++++++++++++\n";
    private static final String POSTFIX = "++++++++++++++++ End of Eternal Logfile ++++++++++++++++++++++++++++++\n";
    /**
     * Listing cached by searchForStackTraces on first use; later calls return this same array even
     * after submitStackTraces has deleted the files.
     */
    private static String[] stackTraceFileList = null;
    /**
     * Running count of ring writes, where -1 means register has not run yet. The next entry goes
     * to slot eternalCount % STACKSIZE. The count is persisted under the key "Eternal log" and
     * slots under that key plus their index, e.g. "Eternal log0" to "Eternal log29".
     */
    private static int eternalCount = -1;
    private static final String ETERNALLOG="Eternal log";
    private static final int STACKSIZE=30;
    private static final String[] eternalLog = new String[STACKSIZE];
    /**
     * Call-chain text of the previous add2EternalLog entry, used to merge repeated calls from the
     * same place.
     */
    private static String lastStack = "";

    /**
     * Installs the process-wide default handler from a separate thread; register starts it without
     * joining, so installation may finish after register returns.
     */
    static class InstallHandlerThread extends Thread
    {

        private final Context context;
        private final String appVersion;
        private final long buildSize;
        private final String filePath;

        @Override
        public void run()
        {
            Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
            // don't register again if already registered
            if (!(currentHandler instanceof UEHTraceIt))
            {
                // Register default exceptions handler
                Thread.setDefaultUncaughtExceptionHandler(new UEHTraceIt(currentHandler, this.context, this.appVersion, this.buildSize, this.filePath));
            }

        }

        // constructor
        InstallHandlerThread(Context context, String appVersion, long buildSize, String filePath)
        {
            this.context = context;
            this.appVersion = appVersion;
            this.buildSize = buildSize;
            this.filePath = filePath;
        }
    }

    /**
     * Handler that was the default before installation; when it is null, nothing further handles
     * the crash.
     */
    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private final Context mContext;
    private final long mBuildSize;
    private final String mAppVersion;
    private final String mFilePath;

    /**
     * <p>Installs the uncaught exception handler. This <b>must</b> be called before any Activities are created. It should probably be the first thing you do
     * in {@link Application#onCreate()}
     *
     * @param context the calling context
     * @return stack count
     */
    public static int register(Context context) {
        // register for crash stack send attempts
        return register(context, new SIS4FTP());
    }

    /**
     * Installs the uncaught exception handler. This <b>must</b> be called before any Activities are created. It should probably be the first thing you do
     * in {@link Application#onCreate()}
     * @param context the calling context
     * @param sender a StackInfoSender used to send uncaught exceptions
     * @return stack count
     */

    public static int register(Context context, StackInfoSender sender) {
        // Only the first call does any work; later calls return -1 and leave all state untouched.
        if (eternalCount<0) {
            sp=  PreferenceManager.getDefaultSharedPreferences(context);

            // first initialization - restore from sharedPref
            for (int i=0; i<eternalLog.length; i++) {
                eternalLog[i]=sp.getString(ETERNALLOG+i,null);
            }
            eternalCount=sp.getInt("Eternal log",0);
            // A larger count is folded back while keeping its slot and staying above STACKSIZE,
            // e.g. 75 becomes 75 % 30 + 30 = 45, and both map to slot 15.
            if (eternalCount>eternalLog.length) {
                eternalCount=eternalCount%eternalLog.length+eternalLog.length;
            }

            // TODO: Override the following to work with a custom directory
            String filePath = context.getDir("stacktraces", Context.MODE_PRIVATE).getAbsolutePath();

            // fetch info on present version -> appVersion
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The failure escapes as an unchecked exception; because eternalCount is already
                // set, a later register call returns -1 instead of retrying.
                throw new RuntimeException(e.getLocalizedMessage());
            }
           // Example: versionName 1.2 with versionCode 7 gives "<package> V 1.2.0007". writeAStack
           // uses this string as its file-name prefix.
           String  appVersion = packageInfo.packageName+" V "+packageInfo.versionName+"."+String.format("%04d",packageInfo.versionCode);

            int stacks=0;
            // fetch all stacks and submit them
            String[] list= searchForStackTraces(filePath);
            // The count is taken before submitStackTraces deletes the files, so it reports how
            // many crash files an earlier run left.
            stacks=list.length;
            submitStackTraces(filePath, sender, packageInfo.packageName);

            // Build size is passed as 0 here, the only place the thread is created, so every crash
            // file's Build Size line reads 0.
            InstallHandlerThread handlerThread = new InstallHandlerThread(context, appVersion, 0, filePath);
            handlerThread.start();

            try {
                // put present logcat into the EternalLog
                Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d","*:E"});
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line=null;
                List<String> logLines=new ArrayList<>();
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.length()>0) {
                        logLines.add( line);
                    }
                }
                bufferedReader.close();
                process.destroy();
                if (logLines.size()>0) {
                    StringBuilder sb=new StringBuilder();
                    sb.append("--------------------  LogCat reports: ---------------------------------");
                    for (String s : logLines)
                        sb.append("\n"+s);
                    // lastTempError is written before the comparison below and removed after it,
                    // so a value found here means an earlier register stopped in between. It is
                    // cleared and rethrown unchecked; the IOException handler does not catch it,
                    // so it leaves register.
                    String lastTempError=sp.getString("lastTempError", "");
                    if (lastTempError.length()>0) {
                        sp.edit().remove("lastTempError").apply();
                        throw new RuntimeException("Former temp Error: "+lastTempError);
                    }

                    // look for effects of former app start (same as last but not in sharedPrefs)

                    String compareLastError=sp.getString("compareError","");
                    // commit stores synchronously, so both values are saved before the comparison
                    // and the log clear run.
                    sp.edit().putString("lastTempError",sb.toString()).commit();
                    sp.edit().putString("compareError", sb.toString()).commit();
                    // Only a snapshot whose hashCode differs from the stored one enters the ring.
                    // The buffer is then cleared with logcat -c so the next start sees only newer
                    // errors, and waitFor lets the clear finish first.
                    if (compareLastError.hashCode()!= sb.toString().hashCode()) {
                        UEHTraceIt.add2EternalLog(sb.toString()); //don't store a relative time here!
                        Process clear = Runtime.getRuntime().exec(new String[] {"logcat", "-c"});
                        try {
                            clear.waitFor();
                        } catch (InterruptedException e) {
                        }
                        clear.destroy();
                    }
                    sp.edit().remove("lastTempError").apply();  // eventually repeat crash and restart
                }
            }
            catch (IOException e) {
                // A failure to run or read logcat is recorded in the ring instead of stopping
                // registration.
                UEHTraceIt.add2EternalLog(e.getLocalizedMessage());
            }

            UEHTraceIt.add2EternalLog("Registering exceptions handler and EternalLog reloaded."+appVersion+
                    "\n==========================================================================================");

            return stacks;
        }
        return -1;
    }

    /**
     * Returns versionName plus the zero-padded 4-digit versionCode, e.g. 1.2 and 7 give 1.2.0007,
     * without the package name that register adds. A failed lookup falls back to a filled-in
     * PackageInfo, so a string is still returned.
     */
    public static String version(Context context)
    {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = new PackageInfo();
            packageInfo.versionCode=4711;
            packageInfo.versionName="???";
        }
        String appVersion =packageInfo.versionName+"."+String.format("%04d",packageInfo.versionCode);
        return appVersion;
    }


    /**
     * add something into the ETERNALLOG
     */
    public static void add2EternalLog(String message) {
        // Both sp and the ring are used below, so this throws until register has loaded them.
        if (eternalCount<0)
            throw new RuntimeException("add2eternalLog called before any register");
        String where="";
        StackTraceElement[] elements=new Throwable().getStackTrace();
        // [1] is the caller of add2EternalLog
        int e=2;
        // Frames are listed from the caller outward while their class name contains characters 1
        // to 4 of the caller's qualified class name, e.g. "e.el" for a class in de.elravex. The
        // first frame outside that prefix ends the walk.
        StackTraceElement el=elements[1];
        int multiLines=0;
        String firstPart=el.getClassName().substring(1,5);
        int indent=2;
        while (el.getClassName().contains(firstPart) || (multiLines>0)) {
            // walk up down to substance
            if (!el.getClassName().contains(firstPart)) {
                multiLines--;
            }
            String className=el.getClassName();
            if (className.contains(".")){
                className=className.subSequence(className.lastIndexOf(".")+1, className.length()).toString();
            }
            where+=String.format("%-"+(indent++)+"s %s%n","",className+"."+el.getMethodName()+"("+el.getLineNumber()+")");
            // A fresh Throwable from this same method has the same frame numbering as elements, so
            // index e keeps walking outward.
            el=new Throwable().getStackTrace()[e++];
        }
        String time=Lib.getTimeOnlyFull(System.currentTimeMillis());
        // An 11-character time gets a leading zero so times line up at 12 characters.
        if (time.length()==11)
            time="0"+time;
        String header=String.format("%-9s %s%n", time, message);
        String entry;
        // On a repeated call chain the counter steps back and the new header is prepended to that
        // slot's stored entry. E.g. with eternalCount 6 after a call, a repeat rewrites slot 5 and
        // the count returns to 6, so repeats fill one slot.
        if (!where.equals(lastStack)) {
            // a new entry
            entry=header+where;
        }
        else {
            // same stack - note only a relative time
            eternalCount--;
            entry=header+sp.getString(ETERNALLOG+(eternalCount % eternalLog.length),"");
        }
        eternalLog[eternalCount % eternalLog.length]=entry;
        // apply stores asynchronously; the slot is persisted before the incremented counter.
        sp.edit().putString(ETERNALLOG + (eternalCount % eternalLog.length), entry).apply();
        eternalCount++;
        sp.edit().putInt("Eternal log", eternalCount).apply();
        lastStack=where;
        Log.v("MYD", entry);
    }

    /**
     * This is called whenever a stack trace is created.
     * It will be added as the last one
     * @return the complete eternal log as string
     */

    public static String getEternalLog() {
        // Visits all 30 slots starting at the oldest, eternalCount % 30, and prepends each
        // non-empty one, so the newest ends up first. E.g. with eternalCount 32 it visits slots 2
        // to 29 and then 0 and 1, and slot 1 comes out on top.
        String r="";
        for (int i=eternalCount; i<eternalCount+eternalLog.length; i++) {
            String item = eternalLog[i % eternalLog.length];
            if (item!=null && item.length()>0) {
                r=item+"\n"+r;
            }
        }
        // The frame is added only when some entry has visible text, so an empty ring gives an
        // empty string.
        if (r.trim().length()>0) {
            // build the frame
            r=PREFIX+r+ POSTFIX;
        }
        return r;
    }

    private static String[] searchForStackTraces(String filePath){
        // The listing is computed once per process, so register and submitStackTraces see the same
        // array.
        if (stackTraceFileList != null)
        {
            return stackTraceFileList;
        }
        else
        {
            File dir = new File(filePath + "/");
            // Try to create the files folder if it doesn't exist
            dir.mkdirs();
            stackTraceFileList = dir.list();
            return stackTraceFileList;
        }
    }

    private static void submitStackTraces(String filePath, StackInfoSender sender, String appPackage) {
        try {
            String[] list= searchForStackTraces(filePath);
            if (list != null && list.length > 0) {
                ArrayList<StackInfo> infos = new ArrayList<StackInfo>(list.length);
                for (int i = 0; i < list.length; i++) {
                    String filePathAndName = filePath + "/" + list[i];
                    add2EternalLog(list[i]);
                    // The name up to its last '-' is the version string writeAStack used, e.g.
                    // "<app version>-2.stacktrace" yields "<app version>".
                    String fileName= list[i].substring(0, list[i].lastIndexOf('-'));
                    ArrayList<String> fileContent = new ArrayList<String>(10);

                    BufferedReader reader = new BufferedReader(new FileReader(filePathAndName));
                    String line = null;
                    boolean cause = false;
                    String Device=null, Version=null, OSError=null, date=null, buildSize=null;
                    try {
                        while (( line = reader.readLine()) != null) {
                            // The first five lines are labelled by position in the order
                            // writeAStack writes them: device, OS release, error, date and build
                            // size.
                            if (Device==null) {
                                line="\nDevice:           "+line;     Device=line;
                            }
                            else if (Version==null){
                                line="Android OS Ver.   "+line;     Version=line;
                            }
                            else if (OSError==null){
                                line="Error:            "+line;     OSError=line;
                            }
                            else if (date==null){
                                line="Date:             "+line;     date=line;
                            }
                            else if (buildSize==null){
                                line="Build Size:       "+line;     buildSize=line;
                            }
                            // Frames from android., java., com.android. and dalvik., and lines
                            // containing ..., are marked with a dash prefix.
                            if (line.contains("at android.")) {
                                line="--------- "+line;
                            }
                            if (line.contains("at java.")) {
                                line="--------- "+line;
                            }
                            if (line.contains("at com.android.")) {
                                line="--------- "+line;
                            }
                            if (line.contains("at dalvik.")) {
                                line="--------- "+line;
                            }
                            if (line.contains("...")) {
                                line="--------- "+line;
                            }
                            // A line whose marked state differs from the previous line gets a
                            // leading newline. Marked lines are then dropped, so the visible
                            // effect is a blank line before a kept line that follows a dropped
                            // run. Any other line with nine dashes, such as the ring's logcat
                            // header, is dropped too.
                            if (line.contains("---------")!=cause) {
                                line="\n"+line;
                            }
                            cause=line.contains("---------");
                            if (!(cause)) {
                                fileContent.add(line);
                            }
                        }
                    }
                    finally {
                        reader.close();
                    }
                    // Date and build size reach StackInfo only through fileContent.
                    infos.add(new StackInfo(fileName, Device, Version, OSError, fileContent));
                }
                // All files go to the sender in one call, after every file has been read.
                sender.submitStackInfos(infos, appPackage);
            }
        } catch (FileNotFoundException e) {

        } catch(IOException e) {
            Log.w("ExceptionHandler", "Problem closing files", e);
        } catch(Exception e) {
            Log.e("ExceptionHandler", "Something really bad just happened that we weren't expecting", e);
        } finally {
            // Deletes every file in the directory whether or not sending succeeded, so each crash
            // file is offered at most once. Errors here, including a null listing, are only
            // printed.
            try {
                String dirPath = filePath + "/";
                File dir = new File(dirPath);
                File[] files = dir.listFiles();

                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public UEHTraceIt(Thread.UncaughtExceptionHandler pDefaultExceptionHandler, Context context, String appVersion, long buildSize, String filePath) {
        mDefaultExceptionHandler = pDefaultExceptionHandler;
        mAppVersion = appVersion;
        mFilePath = filePath;
        mContext = context;
        mBuildSize = buildSize;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        File dir = null;

        try {
            dir = new File(mFilePath);
        } catch (Exception ex) {
            Log.e("ExceptionHandler", "Exception thrown while logging stack trace", ex);
        }

        // here limit the number of stacks to report
        if (dir.list().length < 20) {
            writeAStack(e);
        }

        // If you would like to continue with standard crash error handling
        // i.e. Force close
        if (mDefaultExceptionHandler != null) {
            // Passing the crash on keeps the previous handler's normal behaviour, such as ending
            // the process, after the file is written.
            mDefaultExceptionHandler.uncaughtException(t, e);
        }
    }

    private void writeAStack(Throwable e) {
        try {
            File file = null;
            FileOutputStream trace = null;
            int count = 0;
            // Picks the first unused number, e.g. with -0 and -1 present it writes <app
            // version>-2.stacktrace.
            do {
                String filePathAndName = mFilePath + "/" + mAppVersion + "-" + Integer.toString(count) + ".stacktrace";
                file = new File(filePathAndName);
                count++;
            } while (file.exists());
            trace = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(trace));

            // These first five lines must keep this order, because submitStackTraces labels them
            // by position.
            pw.print(Build.MODEL + "\n");  // this is Device
            pw.print(Build.VERSION.RELEASE + "\n"); // this is android OS version
            if (e==null) {
                pw.print("Stacktrace on demand\n");  // this is Error
            }
            else {
                pw.print(e.getClass().getCanonicalName() + "\n");
            }
            pw.print(new SimpleDateFormat().format(System.currentTimeMillis()) + "\n");     // date/time
            pw.print(mBuildSize + "\n");

            pw.print("\n\n**** StackTrace +++++\n");

            if (e==null) {
                pw.print("Stacktrace on demand\n");
            }
            else {
                e.printStackTrace(pw);
            }
            pw.print(mAppVersion + "\n\n");
            // The ring is appended only once it has had at least one write.
            if (eternalCount>0) {
                pw.print(getEternalLog());
            }
            pw.flush();
            // sync forces the bytes to storage before the crash proceeds, so the file outlives the
            // process.
            trace.getFD().sync();
            pw.close();
        } catch(Exception ex) {
            Log.e("ExceptionHandler", "Exception thrown while logging stack trace", ex);
        }
    }


}
