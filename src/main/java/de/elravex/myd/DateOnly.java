/*
 * Holds a day as a Date, read from epoch milliseconds or a negated yyyymmdd key, and yields that
 * key through val().
 */
package de.elravex.myd;

import java.util.Date;

public class DateOnly {

	private Date date = null;
	
	public DateOnly() { // current date
		date = new Date();
	}
	
	public DateOnly(long dd) {
		// Negative input is -yyyymmdd, decoded field by field into local midnight; zero or
		// positive input is epoch milliseconds, kept without truncating the time.
		if (dd < 0) {
			int day = (int)(-dd % 100);
			dd /= 100;
			int month = (int)(-dd % 100) - 1;
			dd /= 100;
			int year = (int)(-dd) - 1900;
			date = new Date(year, month, day);
		} else {
			date = new Date(dd);
		}
	}
	
	public long val() {
		int year = 1900 + date.getYear();
		int month = 1 + date.getMonth();
		int day = date.getDate();
		return (year * 100 + month) * 100 + day;
	}
	
	public long getDate() {
		return date.getTime();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		// Hashes match only for the same year, month and day, since day stays below 37 and
		// month*37+day below 1369.
		if (o instanceof DateOnly) return (this.hashCode() == o.hashCode());
		return false;
	}
	
	@Override
	public int hashCode() {
		return (date.getYear() * 37 + date.getMonth()) * 37 + date.getDate();
	}
	
	public boolean LT(long when) { return LT(new DateOnly(when)); }
	public boolean LT(DateOnly when) {
		return (val() < when.val());
	}
}
