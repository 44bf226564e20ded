package de.elravex.trace;

import java.util.Calendar;

/**
 * <h1>Bibliothek von Hilfs-Methoden</h1>
 * <p>
 * 	Konstanten für Tageszeiten und darauf basierende Hilfs-Methoden.
 * </p>
 *
 */
public final class Lib {

	// Konstanten

	/** Anzahl Millisekunden pro Tag. */
	public static final long DAYinMS = 24 * 60 * 60 * 1000; // 86.400.000 ms
	/** Anzahl Millisekunden pro Stunde. */
	public static final long HOURinMS = 60 * 60 * 1000; //  3.600.000 ms
	/** Anzahl Millisekunden pro Minute. */
	public static final long MINUTEinMS = 60 * 1000; //     60.000 ms
	/** Anzahl Millisekunden pro Sekunde. */
	public static final long SECONDinMS = 1000; //            1.000 ms

	// Date & Time Utils

	/**
	 * <h3>ms in Wt tt.mm.jjjj hh:MM:ss umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return Wt tt.mm.jjjj hh:MM:ss
	 */
	public static String getWeekdayDateTime(long ms) {
		// %ta gives the abbreviated weekday name in the default locale.
		StringBuffer result = new StringBuffer();
		result
			.append(String.format("%ta ", ms))
			.append(getDateTime(ms));
		return result.toString();
	}
	
	/**
	 * <h3>ms in Wt tt.mm.jjjj umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return Wt tt.mm.jjjj
	 */
	public static String getWeekdayDate(long ms) {
		StringBuffer result = new StringBuffer();
		result
			.append(String.format("%ta ", ms))
			.append(getDate(ms));
		return result.toString();
	}
	
	/**
	 * <h3>ms in tt.mm.jjjj umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return tt.mm.jjjj
	 */
	public static String getDate(long ms) {
		return getDateTimeStr(ms, 0);
	}
	
	/**
	 * <h3>ms in tt.mm.jjjj hh:MM umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return tt.mm.jjjj hh:MM
	 */
	public static String getDateTimeShort(long ms) {
		return getDateTimeStr(ms, 1);
	}
	
	/**
	 * <h3>ms in tt.mm.jjjj hh:MM:ss umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return tt.mm.jjjj hh:MM:ss
	 */
	public static String getDateTime(long ms) {
		return getDateTimeStr(ms, 2);
	}
	
	/**
	 * <h3>ms in tt.mm.yyyy hh:MM:SS.DDD umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return tt.mm.yyyy hh:MM:SS.DDD
	 */
	public static String getDateTimeFull(long ms) {
		return getDateTimeStr(ms, 3);
	}
	
	/**
	 * <h3>ms in  hh:MM umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return hh:MM
	 */
	public static String getTimeOnlyShort(long ms) {
		return getDateTimeStr(ms, -1);
	}
	
	/**
	 * <h3>ms in  hh:MM:ss umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return hh:MM:ss
	 */
	public static String getTimeOnly(long ms) {
		return getDateTimeStr(ms, -2);
	}
	
	/**
	 * <h3>ms in  hh:MM:ss.DDD umwandeln</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return hh:MM:ss.DDD
	 */
	public static String getTimeOnlyFull(long ms) {
		return getDateTimeStr(ms, -3);
	}
	

	
	/**
	 * <h3>Gibt MM:ss zurueck</h3>
	 * @param ms
	 *  Millisekunden seit dem 1.1.1970 00:00:00.000
	 * @return MM:ss
	 */
	public static String getMinSec(long ms) {
		return getDateTimeStr(ms, -4);
	}
		
	/**
	 * level selects the format. 0 gives d.m.yyyy, 1 adds H:mm, 2 adds :ss, and 3 adds .SSS. Levels
	 * -1 to -3 give the same formats without the date, and -4 gives m:ss. Any other level throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String getDateTimeStr(long ms, int level) {
		String fspec[] = {"", "", "", ""};
		fspec[0] = "";
		if (level >= 0) {
			// Day, month and hour are not zero-padded, so day 5 of month 3 at 9:05 prints as
			// 5.3.yyyy 9:05.
			fspec[0] += "%d.%d.%d ";
		}
		// Each pattern extends the one before it. fspec[0] is empty for negative levels, which
		// leaves only the time.
		fspec[1] += fspec[0] + "%d:%02d";
		fspec[2] += fspec[1] + ":%02d";
		fspec[3] += fspec[2] + ".%03d";
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		String erg;
		if (level >= 0) {
			// String.format ignores surplus arguments, so one argument list serves every level.
			// trim removes the trailing space from the level 0 pattern.
			erg = String.format(
					fspec[level],
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND),
					cal.getTimeInMillis() % 1000).trim();
					// Leerzeichen etc. von Anfang und Ende entfernen ==> trim
		} else {
			// Levels -1 to -3 map to fspec[1..3]. Level 4 has no slot, so it reuses fspec[1] with
			// minute and second instead of hour and minute.
			level = Math.abs(level);
			if (level == 4) {
				// fspec[1] hat nur mm, ss
				erg = String.format(
						fspec[1],
						cal.get(Calendar.MINUTE),
						cal.get(Calendar.SECOND));
			} else {
				erg = String.format(
						fspec[level],
						cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE),
						cal.get(Calendar.SECOND),
						cal.getTimeInMillis() % 1000);
			}
		}
		return erg;
	}

	/**
	 * <h3>Zeitpunkt der angegebenen Stunde des heutigen Tages</h3>
	 * 
	 * @param stunde Stunde des heutigen Tages oder negativ für das Tagesende
	 * @return Millisekunden seit dem 1.1.1970
	 */
	public static long today(int stunde) {
		return dateAt(System.currentTimeMillis(), stunde);
	}

	/**
	 * <h3>Zeitpunkt der angegebenen Stunde am Tag des Zeitpunkts ms</h3>
	 * 
	 * @param ms beliebiger Zeitpunkt gemessen seit 1.1.1970
	 * @param stunde Stunde in der lokalen Zeitzone oder negativ für das Tagesende (23:59:59.999)
	 * @return Millisekunden seit dem 1.1.1970
	 */
	public static long dateAt(long ms, int stunde) {
		// bezieht sich auf die lokale Zeitzone		
		// auf volle Stunde abrunden
		Calendar cal = fullHourAt(ms);
		// Any negative hour means end of day. An hour above 23 rolls over into the next day
		// because Calendar is lenient by default.
		if (stunde < 0) {
			cal.set(Calendar.HOUR_OF_DAY, 23);
			// 1h draufrechnen und 1 ms abziehen = 23:59:59.999 Uhr
			cal.setTimeInMillis(cal.getTimeInMillis() + HOURinMS - 1);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, stunde);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * <h3>Millisekunden auf den Start des aktuellen Woche (Montag, 0:00 Uhr) abrunden</h3>
	 * 
	 * @param ms beliefeiger Zeitpunkt gemessen seit 1.1.1970
	 * @return Millisekunden auf 0:00 des Montag der aktuellen Woche abgerundet
	 */
	public static long weekAt(long ms) {
		Calendar cal = fullHourAt(ms);
		// day war 1=SO 2=MO 3=DI 4=MI 5=DO 6=FR 7=SA
		// ==> Montag==2 ==> s=0  Dienstag==3 ==> s=1    usw
		int s = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Steps back in whole 24-hour units. The hour is then set to 0, while minutes come from
		// the earlier truncation to the hour.
		cal.setTimeInMillis(cal.getTimeInMillis() - s * DAYinMS);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * <h3>Millisekunden auf den Start des aktuellen Monats (1., 0:00 Uhr) abrunden</h3>
	 * 
	 * @param ms beliebiger Zeitpunkt gemessen seit 1.1.1970
	 * @return Millisekunden auf 0:00 am 1. des entsprechendne Monats abgerundet
	 */
	public static long monthAt(long ms) {
		Calendar cal = fullHourAt(ms);
		// Minutes and smaller fields come from the truncation to the full hour above.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTimeInMillis();
	}

	/** Calendar at ms, cut to the full hour in the local time zone. */
	private static Calendar fullHourAt(long ms) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

}
