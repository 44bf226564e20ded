/*
 * Stores and queries timestamped mind-state entries in one SQLite table. Each row holds seven text
 * fields, points, accumulated life time, coordinates, a time-zone offset, a last-change time and a
 * status code. Database work is bracketed by open() and close(), which share a counter, so helpers
 * can call each other while a cursor stays open and only the outermost close() releases the
 * helper. Most reads hide rows marked for deletion through the EXISTING clause. All inserts and
 * updates go through the private put(), which strips apostrophes and trims every text field. Item
 * reports group rows by one column and compute average points, counts and standard deviation.
 */
package de.elravex.myd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import de.elravex.trace.Lib;
import de.elravex.trace.UEHTraceIt;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class DBMindNow implements Constants {
    public static final String TBL_NAME = "MindNow";
    /**
     * Name of the column that holds the status code, one of the CN_ values below.
     */
    public static final String COL_STATUS = "NEW";
    public static final String COL_OFFSET = "Offset";
    public static final String COL_DATETIME = "DateTime";
    public static final String COL_LASTCHANGE = "LastChange";
    public static final String COL_POINTS = "Points";
    public static final String COL_LIFETIME = "LifeTime";
    public static final String COL_WHOIAM = "Role";
    public static final String COL_WITHWHOM = "withWhom";
    public static final String COL_WHERE = "Location";
    public static final String COL_WHAT = "Activity";
    public static final String COL_HOW = "Skill";
    public static final String COL_WHY = "Reason";
    public static final String COL_MOTTO = "Motto";
    public static final String COL_LATITUDE = "Latitude";
    public static final String COL_LONGITUDE = "Longitude";
    /**
     * The seven text columns in the fixed order used by the field arrays of put(), getAllFields(),
     * changeEntry() and getFullTextFrom(). Index 0 is withWhom and index 6 is Motto.
     */
    public static final String[] COLUMNS = {COL_WITHWHOM, COL_WHERE, COL_WHAT,
            COL_HOW, COL_WHY, COL_WHOIAM, COL_MOTTO};
    /**
     * Same as COLUMNS, except the first two columns are merged into one expression. SQL || yields
     * NULL when either side is NULL, so such rows drop out of the IS NOT NULL filter in
     * getTopOfLastXDays().
     */
    static public final String[] SPECCOLS = {"(" + COL_WITHWHOM + " || ' ' || "
            + COL_WHERE + ")", COL_WHAT, COL_HOW, COL_WHY, COL_WHOIAM,
            COL_MOTTO};
    /**
     * Status codes. Anything below CN_DELETE counts as existing, so unfinished, normal and new
     * rows all pass EXISTING.
     */
    public static final int CN_UNFINISHED = -1;
    public static final int CN_NORMAL = 0;
    public static final int CN_NEW = 1;
    public static final int CN_DELETE = 2;

    private final String ASC = " COLLATE NOCASE ASC";
    private final String DESC = " COLLATE NOCASE DESC";
    private final String AND = " AND ";
    /**
     * Matches every status except CN_DELETE (2); rows marked for deletion stay in the table but
     * most queries skip them.
     */
    private final String EXISTING = (COL_STATUS + " < " + CN_DELETE);
    private final String AND_EXISTING = AND + EXISTING;
    private final String AND_UNFINISHED = AND + COL_STATUS + " = " + CN_UNFINISHED;
    private final String AND_NOT_UNFINISHED = AND + COL_STATUS + " != " + CN_UNFINISHED;
    private final String DATETIME_ASC = COL_DATETIME + " ASC";
    private final String DATETIME_DESC = COL_DATETIME + " DESC";

    /**
     * Read-only result of getAllParam(): the timestamp in ms, the assembled sentence text, the
     * points (named mood here) and the life time.
     */
    public class ClsDateFullTxtPts {
        private long datetime = -1;
        private String fulltext = null;
        private int mood = -1;
        private long lifeTime = 0;

        public ClsDateFullTxtPts(long datetime, String fulltext, int mood, long lifeTime) {
            this.datetime = datetime;
            this.fulltext = fulltext;
            this.mood = mood;
            this.lifeTime = lifeTime;
        }

        public long getDate() {
            return this.datetime;
        }

        public String getFullText() {
            return this.fulltext;
        }

        /**
         * Uses the default time zone through the Date accessors. Minutes are zero-padded but hours
         * are not, so 9:05 comes out as "9:05", not "09:05".
         */
        public String getLocalHHMM() {
            Date time = new Date(datetime);
            String sMin = time.getMinutes() + "";
            if (sMin.length() < 2) sMin = "0" + sMin;
            return time.getHours() + ":" + sMin;
        }

        public int getMood() {
            return this.mood;
        }

        public long getLifeTime() {
            return this.lifeTime;
        }
    }

    private Context context = null;

    private SQLiteDatabase db = null;

    private DBHelper dbHelper = null;

    /**
     * Nesting depth of open() calls; the database handle is fetched only when the depth rises from
     * 0.
     */
    private int cntDBOpen = 0;

    /**
     * Degrees of latitude per kilometre (1/111.111, from roughly 111 km per degree), despite the
     * name.
     */
    private double latitude1m = 0.009000009000009;

    /**
     * A degree of longitude shrinks by cos(latitude), so the same distance needs more degrees away
     * from the equator. At 60° latitude, cos = 0.5 and the result is about 0.018.
     */
    private double longitude1m(double latitude) {
        // latitude is given in degrees
        return latitude1m / Math.cos(Math.toRadians(latitude));
    }

    /**
     * Only builds the helper; no database is opened until the first open().
     */
    public DBMindNow(Context c) {
        UEHTraceIt.register(c);
        context = c;
        dbHelper = new DBHelper(c);
    }

    /**
     * Throws when there was no matching open(). At depth 1 the helper is closed, so the next
     * open() fetches a fresh handle.
     */
    public void close() {
        if (cntDBOpen <= 0) throw new RuntimeException();
        if (cntDBOpen == 1) dbHelper.close();
        cntDBOpen--;
    }

    /**
     * Calls may nest: a method that is already open can call another one, which only raises and
     * lowers the counter.
     */
    public void open() {
        if (cntDBOpen == 0) db = dbHelper.getWritableDatabase();
        cntDBOpen++;
    }

    public boolean isEmpty() {
        open();
        // Counts every row, including rows marked for deletion.
        boolean b = DatabaseUtils.queryNumEntries(db, TBL_NAME) == 0;
        close();
        return b;
    }

    public ArrayList<String> getLocations(double longitude, double latitude) {
        ArrayList<String> list = new ArrayList<String>();

        // 1 degree = 110 km
        // --> 1 km ~ 0.009 degree
        // --> approx 30m

        String[] cols = {COL_WHERE};
        // Builds a box of ±0.03 km (about 30 m) around the point. At latitude 48, long1 ≈ 0.009 /
        // 0.669 ≈ 0.01345, so the longitude half-width is ≈ 0.000403 degrees and the latitude
        // half-width is ≈ 0.00027 degrees.
        double long1 = longitude1m(latitude);
        double minLong = longitude - 0.03 * long1;
        double maxLong = longitude + 0.03 * long1;
        // If the scale came out negative, the bounds are swapped so that BETWEEN still gets its
        // lower bound first.
        if (long1 < 0) {
            minLong = longitude + 0.03 * long1;
            maxLong = longitude - 0.03 * long1;
        }
        double minLat = latitude - 0.03 * latitude1m;
        double maxLat = latitude + 0.03 * latitude1m;
        String where = COL_LONGITUDE + " BETWEEN " + minLong + " AND " + maxLong + " AND " + COL_LATITUDE + " BETWEEN " + minLat + " AND " + maxLat;

        open();
        // Grouping by the location column returns each distinct location name once. This query
        // does not filter on status.
        Cursor c = db.query(TBL_NAME, cols, where, null, COL_WHERE, null, null);
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        close();
        return list;
    }

    public long getNearestDate(long startingPoint) {
        return getNearestDate(startingPoint, false);
    }

    /**
     * Returns the existing timestamp closest to startingPoint. For example, with start 100, a
     * later entry at 130 and an earlier one at 80, the distances are 30 > 20, so 80 wins; on a tie
     * the later entry is kept.
     */
    public long getNearestDate(long startingPoint, boolean onlyFinished) {
        open();
        long date = 0;
        String[] cols = {COL_DATETIME};
        String where = COL_DATETIME + " >= " + startingPoint + AND_EXISTING;
        if (onlyFinished)
            where += AND_NOT_UNFINISHED;
        // The limit of "1" with ascending order picks the first entry at or after startingPoint.
        Cursor c = db.query(TBL_NAME, cols, where, null, null, null, DATETIME_ASC, "1");
        if (c.moveToFirst()) {
            date = c.getLong(0);
            // The first cursor must be closed here, because c is reassigned; the close() further
            // down releases the second cursor, or the first one on the else path.
            c.close();
            where = COL_DATETIME + " <= " + startingPoint + AND_EXISTING;
            if (onlyFinished)
                where += AND_NOT_UNFINISHED;
            c = db.query(TBL_NAME, cols, where, null, null, null, DATETIME_DESC, "1");
            if (c.moveToFirst()) {
                if ((date - startingPoint) > (startingPoint - c.getLong(0)))
                    date = c.getLong(0);
            }
        } else {
            // Nothing lies at or after the start, so the latest finished entry is used no matter
            // what onlyFinished says. This gives -1 on an empty table. The nested call only moves
            // the open counter from 1 to 2 and back.
            date = getLastDate(true);
        }
        c.close();
        close();
        return date;
    }

    /**
     * Only removes the row if it is still unfinished. Any other result count throws with the
     * formatted date, before close() is reached.
     */
    public void deleteUnfinished(long when) {
        open();
        String where = COL_DATETIME + " = " + when + AND_UNFINISHED;
        int count = db.delete(TBL_NAME, where, null);
        if (count != 1) throw new RuntimeException(Lib.getDateTime(when) + " not in DB");
        close();
    }

    public int getCount(String column, String item) {
        open();
        int cnt = 0;
        // The item is quoted with sqlEscapeString; String.valueOf turns null into the text "null".
        // The column name is inserted as is, so it must be a real column.
        String where = column + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(item)) + AND_EXISTING;
        Cursor c = db.query(TBL_NAME, null, where, null, null, null, null);
        cnt = c.getCount();
        c.close();
        close();
        return cnt;
    }

    /**
     * Groups the timestamps and points of one item value; dates and pts are parallel lists that
     * share indices.
     */
    public class ClsCategoryItem {
        ArrayList<Long> dates = new ArrayList<Long>();
        ArrayList<Integer> pts = new ArrayList<Integer>();
        String item;

        public ClsCategoryItem(String item) {
            this.item = item;
        }

        void add(long date, int pts) {
            dates.add(date);
            this.pts.add(pts);
        }
    }

    /**
     * Collects one ClsCategoryItem per distinct value of the column. The ORDER BY puts equal
     * values next to each other, so a change of value between consecutive rows starts a new item.
     * Within an item, dates ascend.
     */
    public ArrayList<ClsCategoryItem> getAllItems(String column) {
        ArrayList<ClsCategoryItem> list = new ArrayList<ClsCategoryItem>();
        open();
        String[] cols = {column, COL_DATETIME, COL_POINTS};
        Cursor c = db.query(TBL_NAME, cols, EXISTING, null, null, null, column + ", " + DATETIME_ASC);

        ClsCategoryItem act = null;
        String actItemString = "";

        if (c.moveToFirst()) {
            do {
                if (act == null || !actItemString.equals(c.getString(0))) {
                    act = new ClsCategoryItem(c.getString(0));
                    list.add(act);
                    actItemString = c.getString(0);
                }
                act.add(c.getLong(1), c.getInt(2));

            } while (c.moveToNext());
        }
        c.close();
        close();
        return list;
    }

    /**
     * Compares the stored LastChange of the existing row at when with lastChange. For stored 500
     * and given 400 the result is 1. The result stays -100 when no such row exists.
     */
    public int compareChange(long when, long lastChange) {
        // 1 ( a > b ), 0 (a == b), -1 (a < b)

        int result = -100;
        open();
        String[] cols = {COL_LASTCHANGE};
        String where = COL_DATETIME + " = " + when + AND_EXISTING;
        Cursor c = db.query(TBL_NAME, cols, where, null, null, null, null);
        if (c.moveToFirst()) {
            long dbLC = c.getLong(0);
            result = 1;
            if (dbLC < lastChange) result = -1;
            if (dbLC == lastChange) result = 0;
        }
        c.close();
        close();

        return result;
    }

    public ArrayList<ClsDateFullTxtPts> getAll(long startingPoint, long endPoint) {
        return getAllParam(startingPoint, endPoint, AND_EXISTING);
    }

    /**
     * status is appended as is, so it must start with " AND ". Selecting all columns means column
     * 0 is read as the timestamp, and getFullTextFrom reads columns 1 to 7 as the text fields,
     * both by position.
     */
    private ArrayList<ClsDateFullTxtPts> getAllParam(long startingPoint, long endPoint, String status) {
        ArrayList<ClsDateFullTxtPts> list = new ArrayList<ClsDateFullTxtPts>();
        open();

        String where = COL_DATETIME + " >= " + startingPoint +
                AND + COL_DATETIME + " <= " + endPoint +
                status;
        Cursor c = db.query(TBL_NAME, null, where, null, null, null, DATETIME_ASC);
        if (c.moveToFirst()) {
            do {
                list.add(new ClsDateFullTxtPts(c.getLong(0), getFullTextFrom(c), c.getInt(c.getColumnIndex(COL_POINTS)), c.getLong(c.getColumnIndex(COL_LIFETIME))));
            } while (c.moveToNext());
        }
        c.close();
        close();
        return list;
    }

    public float getAvgPts(long day) {
        return getAvgPts(day, day);
    }

    public float getAvgPts(long start, long end) {
        open();
        String[] cols = {"AVG(" + COL_POINTS + ")"};
        // Spans from Lib.dateAt(start, 0) to one millisecond before DAYinMS past Lib.dateAt(end,
        // 0). When dateAt gives the start of a day, the whole end day is included, and start ==
        // end covers exactly one day.
        String where = COL_DATETIME + " BETWEEN " + Lib.dateAt(start, 0)
                + " AND  " + (Lib.dateAt(end, 0) + DAYinMS - 1)
                + AND_EXISTING;
        Cursor c = db.query(TBL_NAME, cols, where, null, null, null, null, null);
        // -1 remains only if the cursor has no row. An aggregate without GROUP BY returns one row
        // even when nothing matches, and SQLite's AVG is then NULL.
        float result = -1;
        if (c.moveToFirst()) {
            result = c.getFloat(0);
        }
        c.close();
        close();
        return result;
    }

    public long getSumLifeTime(long day) {
        return getSumLifeTime(day, day);
    }

    public long getSumLifeTime(long start, long end) {
        open();
        String[] cols = {"SUM(" + COL_LIFETIME + ")"};
        String where = COL_DATETIME + " BETWEEN " + Lib.dateAt(start, 0)
                + " AND  " + (Lib.dateAt(end, 0) + DAYinMS - 1)
                + AND_EXISTING;
        Cursor c = db.query(TBL_NAME, cols, where, null, null, null, null, null);
        // Same day window as getAvgPts, summing life time instead of averaging points.
        long result = 0;
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        close();
        return result;
    }

    public long getLastDate() {
        return getLastDate(false);
    }

    /**
     * Latest existing timestamp, or -1 if none; with onlyFinished, unfinished rows are skipped
     * too.
     */
    public long getLastDate(boolean onlyFinished) {
        long date = -1;
        open();
        String[] cols = {COL_DATETIME};
        String where = EXISTING;
        if (onlyFinished)
            where += AND_NOT_UNFINISHED;
        Cursor c = db.query(TBL_NAME, cols, where, null, null, null, DATETIME_DESC, "1");
        if (c.moveToFirst()) {
            date = c.getLong(0);
        }
        c.close();
        close();
        return date;
    }

    /**
     * Earliest existing timestamp, unfinished rows included, or -1 on an empty table.
     * getAllDates() and getAllPoints() use it as their start.
     */
    public long getFirstDate() {
        open();
        long date = -1;
        String[] cols = {COL_DATETIME};
        Cursor c = db.query(TBL_NAME, cols, EXISTING, null, null, null, DATETIME_ASC, "1");

        if (c.moveToFirst()) {
            date = c.getLong(0);
        }
        c.close();
        close();
        return date;
    }

    public String getText(long date) {
        return getText(date, false);
    }

    /**
     * Returns "" when no existing row matches. With extra, a header line is put in front: short
     * date, points / 10 with one decimal (73 gives 7.3, with the default locale's decimal sign)
     * and the life time formatted by Lib.getMinSec.
     */
    public String getText(long date, boolean extra) {
        String txt = "";
        open();
        String where = COL_DATETIME + " = " + date + AND_EXISTING;
        Cursor c = db.query(TBL_NAME, null, where, null, null, null, null);
        if (c.moveToFirst()) {
            txt = getFullTextFrom(c);
            if (extra) {
                long lifetime = c.getLong(c.getColumnIndex(COL_LIFETIME));
                int mood = c.getInt(c.getColumnIndex(COL_POINTS));
                txt = Lib.getDateTimeShort(date) + " (" + String.format("%1.1f", mood / 10f) + " in " + Lib.getMinSec(lifetime) + ")\n" + txt;
            }
        }
        c.close();
        close();
        return txt;
    }

    public ArrayList<ArrayList<String>> getTopOfLastXDays(long enddate, int noDays, int topx, boolean names) {
        // The window starts at the day of enddate and runs forward noDays days. For noDays = 7 its
        // end is dateAt(enddate) + 604800000 - 1. The two values are passed on as start and end.
        enddate = Lib.dateAt(enddate, 0);
        long startMS = enddate + (noDays * 86400000L) - 1;
        return getTopOfLastXDays(enddate, startMS, topx, names);
    }

    /**
     * For each column, returns up to topx values ranked by average points, highest first. A column
     * whose query finds nothing adds no list, so an index in the result need not match the index
     * of its column.
     */
    public ArrayList<ArrayList<String>> getTopOfLastXDays(long startMS, long endMS, int topx, boolean names) {
        ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();

        open();
        String datesWhere = COL_DATETIME + " BETWEEN " + startMS + " AND " + endMS + AND_EXISTING;

        // With the "more info" preference on, each entry gets " (count/average÷10)", e.g. count 4
        // and average 65 give " (4/6.5)".
        boolean moreinfo = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_moreinfokey), false);

        String[] cols = null;
        if (names) {
            cols = SPECCOLS;
        } else {
            cols = COLUMNS;
        }
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            // Empty and NULL values are excluded, so they never rank.
            String where = datesWhere + AND + col + " IS NOT NULL AND " + col + " != ''";
            String[] colsAggrN = {col, "AVG(" + COL_POINTS + ") as AvgPts", "COUNT(" + col + ") AS CntCol"};
            Cursor c = db.query(TBL_NAME, colsAggrN, where, null, col, null, "AvgPts DESC", topx + "");
            if (c.moveToFirst()) {
                ArrayList<String> tops = new ArrayList<String>();
                list.add(tops);
                do {
                    String item = c.getString(0);
                    if (moreinfo) item += String.format(" (%d/%.1f)", c.getInt(2), c.getInt(1) / 10f);
                    tops.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
        close();
        return list;
    }

    /**
     * Four parallel lists, one index per item. remove() deletes from all four at the same index to
     * keep them aligned.
     */
    public class ClsItemAvgPtsCnt {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Double> points = new ArrayList<Double>();
        ArrayList<Integer> counts = new ArrayList<Integer>();
        ArrayList<Double> stddev = new ArrayList<Double>();

        void add(String item, int count, double pts, double stddev) {
            this.items.add(item);
            this.points.add(pts);
            this.counts.add(count);
            this.stddev.add(stddev);
        }

        int size() {
            return items.size();
        }

        void remove(int idx) {
            items.remove(idx);
            points.remove(idx);
            counts.remove(idx);
            stddev.remove(idx);
        }
    }

    /**
     * The overloads fill in defaults: no filter, fromDate 0 (meaning "count back from now") and
     * noDays 0 (meaning no date limit).
     */
    public ClsItemAvgPtsCnt getAllItem(String col) {
        return getAllItem(col, null, 0, 0, false);
    }

    public ClsItemAvgPtsCnt getAllItem(String col, boolean aggrPtsAscending) {
        return getAllItem(col, null, 0, 0, aggrPtsAscending);
    }

    public ClsItemAvgPtsCnt getAllItem(String col, int noDays) {
        return getAllItem(col, null, 0, noDays, false);
    }

    public ClsItemAvgPtsCnt getAllItem(String col, int noDays, boolean aggrPtsAscending) {
        return getAllItem(col, null, 0, noDays, aggrPtsAscending);
    }

    public ClsItemAvgPtsCnt getAllItem(String col, long fromDate, int noDays) {
        return getAllItem(col, null, fromDate, noDays, false);
    }

    public ClsItemAvgPtsCnt getAllItem(String col, long fromDate, int noDays, boolean aggrPtsAscending) {
        return getAllItem(col, null, fromDate, noDays, aggrPtsAscending);
    }

    public ClsItemAvgPtsCnt getAllItem(String col, String filter, int noDays) {
        return getAllItem(col, filter, 0, noDays, false);
    }

    /*
     * items with count <= 1 are skipped unless a filter is set;
     * noDays == 0 means no date restriction
     */
    private ClsItemAvgPtsCnt getAllItem(String col, String filter, long fromDate, int noDays, boolean aggrPtsAscending) {
        ClsItemAvgPtsCnt array = new ClsItemAvgPtsCnt();

        open();
        String[] cols = {col, "COUNT(" + col + ") AS CntCol", "AVG(" + COL_POINTS + ") as AvgPts"};
        String order;
        // In spite of the parameter name, true ranks by average points highest first; false sorts
        // the values alphabetically, ignoring case.
        if (aggrPtsAscending) order = "AvgPts DESC";
        else order = col + ASC;
        String where = col + " IS NOT NULL AND " + col + " != '' ";
        // The filter text is escaped and wrapped in % for a substring LIKE. A non-null but empty
        // filter adds no LIKE, yet still keeps single-count items further down.
        if (filter != null && filter.length() > 0) {
            where += AND + col + " LIKE " + DatabaseUtils.sqlEscapeString("%" + filter + "%") + " ";
        }
        where += AND_EXISTING;
        if (noDays != 0) {
            // With no fromDate, the window ends with today: noDays = 7 starts six days before now.
            // The start is then moved by Lib.dateAt(…, 0), and the window is noDays × 86400000 ms
            // long.
            if (fromDate == 0) fromDate = System.currentTimeMillis() - ((noDays - 1) * 86400000L);
            fromDate = Lib.dateAt(fromDate, 0);
            long toDate = fromDate + (noDays * 86400000L) - 1;
            String daysWhere = COL_DATETIME + " BETWEEN " + fromDate + " AND " + toDate;
            where = daysWhere + AND + where;
        }
        Cursor c = db.query(TBL_NAME, cols, where, null, col, null, order);
        if (c.moveToFirst()) {
            do {
                int counts = c.getInt(1);
                // Items seen only once are kept only when a filter object is given.
                if (filter != null || counts > 1) {
                    double pts = c.getDouble(2);
                    String item = c.getString(0);
                    // The spread query covers every existing row with this value, without the date
                    // window or the filter, yet measures deviations from the average taken inside
                    // that window.
                    String where2 = col + " = " + DatabaseUtils.sqlEscapeString(item) + AND_EXISTING;
                    // The mean of the squared deviations, whose square root is the population
                    // standard deviation. For points 60 and 80 with average 70, both squares are
                    // 100, the mean is 100 and the result is 10.
                    String[] colsAggrStdDev = {"AVG((" + COL_POINTS + " - " + pts + ") * " + "(" + COL_POINTS + " - " + pts + ")) AS StdDevSqr"};
                    Cursor b = db.query(TBL_NAME, colsAggrStdDev, where2, null, null, null, null);
                    if (b.moveToFirst()) array.add(item, c.getInt(1), pts, Math.sqrt(b.getDouble(0)));
                    else throw new RuntimeException("Error: now stddev for " + item);
                    b.close();
                }
            } while (c.moveToNext());
        }
        c.close();
        close();
        return array;
    }

    /**
     * Timestamps by exact status code, in no guaranteed order.
     */
    public ArrayList<Long> getAllDeletedDates() {
        String where = COL_STATUS + " = " + CN_DELETE;
        return getAllDatesWhere(where);
    }

    public ArrayList<Long> getAllNewDates() {
        String where = COL_STATUS + " = " + CN_NEW;
        return getAllDatesWhere(where);
    }

    private ArrayList<Long> getAllDatesWhere(String where) {
        ArrayList<Long> list = new ArrayList<Long>();
        open();
        String[] fields = {COL_DATETIME};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                list.add(c.getLong(0));
            } while (c.moveToNext());
        }
        c.close();
        close();
        return list;
    }

    /**
     * Without ORDER BY, this is whichever unfinished row the cursor returns first, not necessarily
     * the earliest; -1 if there is none.
     */
    public long getFirstUnfinished() {
        open();
        String where = COL_STATUS + " = " + CN_UNFINISHED;
        String[] fields = {COL_DATETIME};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, null);
        long date = -1;
        if (c.moveToFirst()) {
            date = c.getLong(0);
        }
        c.close();
        close();
        return date;
    }

    /*
     * returns all, sorted DESC!
     */
    public ArrayList<Long> getAllDates(String col, String item) {
        // fromDate 0 makes the private overload use this column filter instead of a date range.
        String where = col + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(item));
        return getAllDates(0, 0, where);
    }

    public ArrayList<Long> getAllDates() {
        // On an empty table getFirstDate() gives -1, which fails the fromDate > 0 test, so all
        // existing rows are used.
        return getAllDates(getFirstDate());
    }

    public ArrayList<Long> getAllDates(long fromDate) {
        return getAllDates(fromDate, System.currentTimeMillis(), "");
    }

    public ArrayList<Long> getAllDates(long fromDate, long toDate) {
        return getAllDates(fromDate, toDate, "");
    }

    private ArrayList<Long> getAllDates(long fromDate, long toDate, String param) {
        ArrayList<Long> list = new ArrayList<Long>();

        open();

        String where;
        if (param.length() > 0) {
            where = param + AND_EXISTING;
        } else {
            where = EXISTING;
        }
        // A positive fromDate replaces the whole clause, including any column filter passed in
        // param.
        if (fromDate > 0) {
            where = COL_DATETIME + " BETWEEN " + fromDate + " AND " + toDate + AND_EXISTING;
        }

        String[] fields = {COL_DATETIME};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, DATETIME_DESC);

        if (c.moveToFirst()) {
            do {
                list.add(c.getLong(0));
            } while (c.moveToNext());
        }
        c.close();
        close();
        return list;
    }

    /**
     * Points in descending date order, with the same range rules as getAllDates().
     */
    public ArrayList<Integer> getAllPoints() {
        return getAllPoints(getFirstDate());
    }

    public ArrayList<Integer> getAllPoints(long fromDate) {
        return getAllPoints(fromDate, System.currentTimeMillis());
    }

    public ArrayList<Integer> getAllPoints(long fromDate, long toDate) {
        ArrayList<Integer> list = new ArrayList<Integer>();

        open();

        String where;
        if (fromDate > 0) {
            where = COL_DATETIME + " BETWEEN " + fromDate + " AND " + toDate + AND_EXISTING;
        } else {
            where = EXISTING;
        }
        String[] fields = {COL_POINTS};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, DATETIME_DESC);

        if (c.moveToFirst()) {
            do {
                list.add(c.getInt(0));
            } while (c.moveToNext());
        }
        c.close();
        close();
        return list;
    }

    /**
     * Returns -1 when no existing row matches; stored points are not checked against that value.
     */
    public int getPoints(long date) {
        open();
        String where = COL_DATETIME + " = " + date + AND_EXISTING;
        String[] fields = {COL_POINTS};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, null);
        int i = -1;
        if (c.moveToFirst()) {
            i = c.getInt(0);
        }
        c.close();
        close();
        return i;
    }

    /**
     * Returns null if no existing row matches; otherwise the seven text values in COLUMNS order.
     */
    public String[] getAllFields(long date) {
        String[] fields = null;
        open();
        String where = COL_DATETIME + " = " + date + AND_EXISTING;
        Cursor c = db.query(TBL_NAME, null, where, null, null, null, null);
        if (c.moveToFirst()) {
            fields = new String[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                fields[i] = c.getString(c.getColumnIndexOrThrow(COLUMNS[i]));
            }
        }
        c.close();
        close();
        return fields;
    }

    public long getLifeTime(long when) {
        open();
        String where = COL_DATETIME + " = " + when + AND_EXISTING;
        String[] fields = {COL_LIFETIME};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, null);

        // Returns 0 when no existing row matches, so update() then adds to nothing.
        long i = 0;
        if (c.moveToFirst()) {
            i = c.getLong(0);
        }
        c.close();
        close();
        return i;
    }

    /**
     * Counts rows of any status, including ones marked for deletion.
     */
    public boolean isDateInDB(long date) {
        open();
        String where = COL_DATETIME + " = " + date;
        String[] fields = {COL_DATETIME};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, null);
        boolean b = c.moveToFirst();
        c.close();
        close();
        return b;
    }

    /**
     * Sets the status to normal whatever it was before, and leaves LastChange untouched.
     */
    public void update2normal(long date) {
        open();
        ContentValues values = new ContentValues();

        values.put(COL_STATUS, CN_NORMAL);
        String where = COL_DATETIME + " = " + date;
        db.update(TBL_NAME, values, where, null);
        close();
    }

    // drops apostrophes so the values can be quoted in SQL; trims if b is set
    private String clean(String s, boolean b) {
        // For example, clean(" it's ", true) gives "its". A null s throws NullPointerException at
        // s.length().
        String newS = "";
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                case ' ':
                    if ('\'' == ' ' && b) break;
                    newS += s.charAt(i);
                    break;
                case '\'':
                    break;
                default:
                    newS += s.charAt(i);
            }
        }
        if (b) newS = newS.trim();
        return newS;
    }

    /**
     * Loads the row at when regardless of status, or returns null. record.field is filled by index
     * from COLUMNS, so it must not be longer than COLUMNS.
     */
    public ISrvDBUpdate.DBMinFld getRecord(long when) {
        ISrvDBUpdate.DBMinFld record = null;
        open();
        String where = COL_DATETIME + " = " + when;
        Cursor c = db.query(TBL_NAME, null, where, null, null, null, null);
        if (c.moveToFirst()) {
            ISrvDBUpdate update = new ISrvDBUpdate();
            record = update.new DBMinFld();
            for (int i = 0; i < record.field.length; i++) {
                record.field[i] = c.getString(c.getColumnIndex(COLUMNS[i]));
            }
            record.offset = c.getLong(c.getColumnIndex(COL_OFFSET));
            record.points = c.getInt(c.getColumnIndex(COL_POINTS));
            record.lifeTime = c.getInt(c.getColumnIndex(COL_LIFETIME));
            record.lastchange = c.getLong(c.getColumnIndex(COL_LASTCHANGE));
            record.longitude = c.getDouble(c.getColumnIndex(COL_LONGITUDE));
            record.latitude = c.getDouble(c.getColumnIndex(COL_LATITUDE));
        }
        c.close();
        close();
        return record;
    }

    /*
     * changes the value oldItem of the given column into newItem in all records
     * LastChange is set by update() through put()
     */
    public void changeEntry(String column, String oldItem, String newItem) {
        open();
        Cursor c = null;

        // Apostrophes are stripped so that the value cannot end the quoted literal built below;
        // stored values went through the same clean() in put().
        oldItem = clean(oldItem, false);

        String where = column + " = '" + oldItem + "'";
        // Matches rows of any status, deleted ones included.
        c = db.query(TBL_NAME, null, where, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                long when = c.getLong(c.getColumnIndexOrThrow(COL_DATETIME));
                String[] values = new String[COLUMNS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = c.getString(c.getColumnIndexOrThrow(COLUMNS[i]));
                    // Only the column that was asked for gets the new, trimmed value; the other
                    // six are written back as read.
                    if (column.equals(COLUMNS[i])) values[i] = clean(newItem, true);
                }
                // The outer open() keeps the counter above zero, so the nested open and close
                // inside update() do not close the database under this cursor. Adding 0 life time
                // keeps the stored total.
                update(when, 0, values, c.getInt(c.getColumnIndexOrThrow(COL_POINTS)));

            } while (c.moveToNext());
        }
        c.close();
        close();
    }

    /**
     * Returns true as soon as a row with this timestamp exists; the selected status value is not
     * examined.
     */
    private boolean isUnfinished(long date) {
        open();
        String where = COL_DATETIME + " = " + date;
        String[] fields = {COL_STATUS};
        Cursor c = db.query(TBL_NAME, fields, where, null, null, null, null);
        boolean b = c.moveToFirst();
        c.close();
        close();
        return b;
    }

    /**
     * Life time accumulates: the given amount is added to the stored total. The status becomes
     * CN_NEW whenever a row exists at dateTime, the offset is recomputed for that moment and
     * LastChange is set to now. If no row exists, the update touches nothing.
     */
    public void update(long dateTime, long addLifeTime, String[] fields, int points) {
        long now = System.currentTimeMillis();
        addLifeTime += getLifeTime(dateTime);

        int status = CN_NORMAL;
        if (isUnfinished(dateTime)) status = CN_NEW;

        put(dateTime, addLifeTime, fields, points, TimeZone.getDefault().getOffset(dateTime), now, 0, 0, status, true);
    }

    /**
     * Inserts a new row stamped with the current time and status CN_NEW. insertOrThrow raises
     * SQLException instead of returning -1 when the insert fails.
     */
    public void put(long lifeTime, String[] fields, int points, double longitude, double latitude) {
        long now = System.currentTimeMillis();
        put(now, lifeTime, fields, points, TimeZone.getDefault().getOffset(now), now, longitude, latitude, CN_NEW, false);
    }

    /**
     * Like put() but with status CN_UNFINISHED, so deleteUnfinished() or update2normal() can
     * settle it later.
     */
    public void putSpecial(long lifeTime, String[] fields, int points, double longitude, double latitude) {
        long now = System.currentTimeMillis();
        put(now, lifeTime, fields, points, TimeZone.getDefault().getOffset(now), now, longitude, latitude, CN_UNFINISHED, false);
    }

    /**
     * Copies a record back with status normal. allFields selects the update path, which leaves the
     * stored coordinates and offset alone; otherwise the row is inserted with all of them.
     */
    public void put(long datetime, ISrvDBUpdate.DBMinFld source, boolean allFields) {
        put(datetime, source.lifeTime, source.field, source.points, source.offset, source.lastchange, source.longitude, source.latitude, CN_NORMAL, allFields);
    }

    private void put(long dateTime, long lifeTime, String[] fields,
                     int points, long offset, long lastChange, double longitude, double latitude, int status, boolean update) {
        ContentValues values = new ContentValues();

        values.put(COL_LASTCHANGE, lastChange);
        // A life time of 0 or less is left out, so an update keeps the stored value and an insert
        // leaves the column to the table's default.
        if (lifeTime > 0) values.put(COL_LIFETIME, lifeTime);
        values.put(COL_DATETIME, dateTime);
        values.put(COL_STATUS, status);
        // fields needs at least seven entries in COLUMNS order, and none may be null, because
        // clean() reads each one.
        values.put(COL_WITHWHOM, clean(fields[0], true));
        values.put(COL_WHERE, clean(fields[1], true));
        values.put(COL_WHAT, clean(fields[2], true));
        values.put(COL_HOW, clean(fields[3], true));
        values.put(COL_WHY, clean(fields[4], true));
        values.put(COL_WHOIAM, clean(fields[5], true));
        values.put(COL_MOTTO, clean(fields[6], true));
        values.put(COL_POINTS, points);

        open();
        UEHTraceIt.add2EternalLog("Writing MindNow: " + Lib.getDateTime(dateTime)
                + " with LifeTime " + Lib.getMinSec(lifeTime));
        // The update branch leaves coordinates and offset out; only the insert writes them.
        if (update) {
            String where = COL_DATETIME + " = " + dateTime;
            db.update(TBL_NAME, values, where, null);
        } else {
            values.put(COL_LATITUDE, latitude);
            values.put(COL_LONGITUDE, longitude);
            values.put(COL_OFFSET, offset);
            db.insertOrThrow(TBL_NAME, null, values);
        }
        close();
    }

    private String getFullTextFrom(Cursor c) {
        String[] fields = new String[COLUMNS.length];
        for (int i = 0; i < fields.length; i++) {
            // Reads columns 1 to 7 by position, so the table must place the seven text columns
            // right after DateTime. Empty values get a placeholder, which also keeps the substring
            // calls in the template from failing.
            fields[i] = c.getString(i + 1);
            if (fields[i].length() == 0) {
                fields[i] = "??????????????????????";
            }
        }
        return getFullTextFrom(fields);
    }

    private String getFullTextFrom(String[] fields) {
        // Indices COLUMNS.length − 7 to − 1 are 0 to 6, i.e. withWhom, Location, Activity, Skill,
        // Reason, Role and Motto between the localized phrases. The Reason value starts a
        // sentence, so its first letter is upper-cased.
        return context.getString(R.string.mindnow_iamrightnow) + " " + fields[COLUMNS.length - 7]
                + " " + fields[COLUMNS.length - 6] + " "
                + context.getString(R.string.mindnow_andiam) + " "
                + fields[COLUMNS.length - 5] + ".\n"
                + context.getString(R.string.mindnow_iamcapable) + " "
                + fields[COLUMNS.length - 4] + ".\n"
                + fields[COLUMNS.length - 3].substring(0, 1).toUpperCase()
                + fields[COLUMNS.length - 3].substring(1) + " "
                + context.getString(R.string.mindnow_thisisimportant) + ".\n"
                + context.getString(R.string.mindnow_ifeelasiam) + " "
                + fields[COLUMNS.length - 2] + ".\n"
                + context.getString(R.string.mindnow_mymottois) + "\n"
                + fields[COLUMNS.length - 1];

    }
}
