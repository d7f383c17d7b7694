/*
 * Holds one thread's ids, names and CPU tick counters read from /proc.
 */
package net.meldavex.android.listprocstat;

public class ProcStatItem{
	public int pid;
	public int proc;
	public String tname;
	public String pname;
	public String alldata;
	public long utime;
	public long stime;
	public long cutime;
	public long cstime;
}
