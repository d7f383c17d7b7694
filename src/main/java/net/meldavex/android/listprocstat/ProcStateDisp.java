/*
 * Pairs a display name with its tick total for one report line.
 */
package net.meldavex.android.listprocstat;

public class ProcStateDisp{
	public long time;
	public String name;
}
