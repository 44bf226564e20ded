/*
 * Names for min and blessing files, held as a kind, database version, datetime and last-change
 * stamp. They are built from a database field record or parsed from a file name, and getFileName
 * writes the same dash-joined fields back out. Parse errors are logged to the eternal log before
 * the RuntimeException is thrown. Sorting puts min names before blessing names, then orders by
 * version, datetime and last change.
 */
package de.elravex.myd;

import de.elravex.trace.UEHTraceIt;

public class FTPSpecName implements Comparable<FTPSpecName> {

	private long _datetime;
	private boolean blessing;         // true for blessing files, false for min files
	private int dbVersion = 0;
	private long lastchange;

	/**
	 * Names built from field records always carry database version 12.
	 */
	public FTPSpecName(long datetime, ISrvDBUpdate.DBMinFld minFld) {
		this._datetime = datetime;
		this.blessing = false;
		this.lastchange = minFld.lastchange;
		dbVersion = 12;
	}

	public FTPSpecName(DateOnly date, ISrvDBUpdate.DBBleFld bleFld) {
		this._datetime = date.val();
		this.blessing = true;
		this.lastchange = bleFld.lastchange;
		dbVersion = 12;
	}

	// Expected form: prefix-dbversion-datetime-lastchange.postfix; errors are logged before throwing
	public FTPSpecName(String fileName) {
		// Runs of dashes and dots count as one separator, so "a-12-100-5.txt" splits into five
		// parts, the last being the extension, which is not checked.
		String nameP[] = fileName.split("[-.]+");
		String what;
		if (nameP.length != 5) {
			what = "Illegal filename: + " + fileName;
			UEHTraceIt.add2EternalLog(what);
			throw new RuntimeException(what);
		}
		// Any prefix other than the two known ones is rejected.
		if (ISrvDBUpdate.PREFIXMIN.equals(nameP[0])) blessing = false; else if (ISrvDBUpdate.PREFIXBLE.equals(nameP[0])) blessing = true;
		else {
			what = "Wrong prefix: " + nameP[0] + " of filename: " + fileName;
			UEHTraceIt.add2EternalLog(what);
			throw new RuntimeException(what);
		}
		try {
			dbVersion = Integer.parseInt(nameP[1]);
		} catch (NumberFormatException e) {
			what = "Not a dbversion: " + nameP[1] + " from file: " + fileName;
			UEHTraceIt.add2EternalLog(what);
			throw new RuntimeException(what);
		}
		try {
			_datetime = Long.parseLong(nameP[2]);
		} catch (NumberFormatException e) {
			what = "Not a date: " + nameP[2] + " from file: " + fileName;
			UEHTraceIt.add2EternalLog(what);
			throw new RuntimeException(what);
		}
		try {
			lastchange = Long.parseLong(nameP[3]);
		} catch (NumberFormatException e) {
			what = "Not a date: " + nameP[3] + " from file: " + fileName;
			UEHTraceIt.add2EternalLog(what);
			throw new RuntimeException(what);
		}
	}

	public boolean isBlessing() { return blessing; }

	public long getLastChange() { return lastchange; }

	public void setLastChange(long lastChange) { this.lastchange = lastChange; }

	public int getDBVersion() { return dbVersion; }

	public void adjustDBVersion() {
		// Only version 11 can be raised to 12; any other value throws.
		if (dbVersion + 1 != 12) throw new RuntimeException("Upgrading very old stuff");
		dbVersion = 12;
	}

	public void setDBVersion(int newVersion) { dbVersion = newVersion; }

	public String getFileName() {
		String pre = (blessing) ? ISrvDBUpdate.PREFIXBLE : ISrvDBUpdate.PREFIXMIN;
		return pre + '-' + dbVersion + '-' + _datetime + '-' + lastchange + ISrvDBUpdate.POSTFIX;
	}

	public long getDateTime() {
		if (blessing) throw new RuntimeException("Min called for blessing");
		return _datetime;
	}

	public DateOnly getDateOnly() {
		if (!blessing) throw new RuntimeException("Ble called for mindnow");
		// The stored value is negated before the DateOnly is built.
		return new DateOnly(_datetime * -1);
	}

	@Override
	public int compareTo(FTPSpecName that) {
		if (that == null) return 1;
		if (!(that instanceof FTPSpecName)) return 1;

		// A min name sorts before a blessing name whatever the other fields are.
		if (that.blessing && !this.blessing) return -1;
		if (!that.blessing &&  this.blessing) return  1;

		if (that.dbVersion != dbVersion)
			return (int)Math.signum(dbVersion - that.dbVersion);
		if (that._datetime != _datetime)
			return (int)Math.signum(_datetime - that._datetime);
		if (that.lastchange != lastchange)
			return (int)Math.signum(lastchange - that.lastchange);

		return 0;
	}

	@Override
	public int hashCode() {
		final int prim = 37;
		int res = 4711;
		// dbVersion is left out of the hash, and names that compare equal share all hashed fields.
		res = prim * res + (int)(_datetime ^ (_datetime >>> 32));
		res = prim * res + (int)(lastchange ^ (lastchange >>> 32));
		return prim * res + (blessing ? 0 : 1);
	}

	@Override
	public boolean equals(Object other) {
		boolean res;
		if (other == null) res = false;
		else if (this == other) res = true;
		else if ((other instanceof Long)) res = (((Long) other).longValue() == _datetime);
		else if ((other instanceof FTPSpecName)) res = compareTo((FTPSpecName) other) == 0;
		else res = false;
		return res;
	}
}
