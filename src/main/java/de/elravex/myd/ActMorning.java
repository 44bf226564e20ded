/*
 * Declares an empty public class ActMorning with no members.
 */
package de.elravex.myd;

public class ActMorning {}
