/*
 * Groups the app's message permission name as a constant.
 */
package de.elravex.myd;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "de.elravex.myd.permission.C2D_MESSAGE";
	}
}
