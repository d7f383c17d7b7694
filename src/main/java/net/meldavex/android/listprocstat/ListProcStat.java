/*
 * Measures how much CPU time each process or thread used between two moments by sampling Linux
 * /proc. Start takes a first snapshot on a worker thread: per-thread user and system ticks, the
 * /proc/stat totals and the battery level. Update takes a second snapshot and diffs it against the
 * first by thread id, and printResult turns that diff into a report with elapsed time, battery
 * change, average CPU load and ticks per entry. Worker threads hand their results to the UI thread
 * through mHandler, and Reset clears mStartPoint and mCurDiff so that identity checks discard any
 * stale post. The display options (process or thread view, sort order, hiding zero entries)
 * persist in the activity's preferences, and changing one rebuilds the report.
 */
package net.meldavex.android.listprocstat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListProcStat extends Activity {
	Button mBtnStart;
	Button mBtnUpdate;
	Button mBtnReset;
	TextView mTextView;
	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted to it
	 * runs on the UI thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * Per-thread snapshot sorted by thread id; null before Start and after Reset, and Update
	 * accepts its result only while this reference is unchanged.
	 */
	ArrayList<ProcStatItem> mStartPoint;
	/**
	 * Per-thread tick deltas grouped by process id; a non-null value enables Send and lets
	 * updateTextView rebuild the report.
	 */
	ArrayList<ProcStatItem> mCurDiff;
	Date mStartTime;
	Date mCurTime;
	/**
	 * The first four counters of the aggregate /proc/stat line; indexes 0 to 2 count as active
	 * time and index 3 as idle.
	 */
	long[] mStartCpu;
	long[] mCurCpu;
	int mStartBattery;
	/**
	 * Written by the receiver and read when a snapshot posts back to the UI thread.
	 */
	int mBattery;
	int mCurBattery;
	/**
	 * True sorts the report by ticks in descending order; false keeps the process-id order that
	 * getProcStatDiff produces.
	 */
	boolean mSort = true;
	boolean mDispThread = false;
	boolean mHideZero = false;
	
	private final int MENU_SORT_PID=0;
	private final int MENU_SORT_TIME=1;
	private final int MENU_SEND=2;
	private final int MENU_PROC=3;
	private final int MENU_THREAD=4;
	private final int MENU_HIDE_ZERO=5;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                // Integer percentage, e.g. level 45 of scale 50 gives 90.
                mBattery = (level * 100 / scale);
            }
            // The battery-changed broadcast is sticky, so registering delivers the current state
            // at once; unregistering after it means each getBattery call reads one value.
            unregisterReceiver(mBroadcastReceiver);
        }
    };
    
    private void getBattery(){
    	// This marker stays in place if no broadcast has arrived by the time the snapshot posts
    	// back.
    	mBattery = -99;
    	IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);
    }

	public boolean onCreateOptionsMenu(Menu menu){
		boolean ret = super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_PROC,0,R.string.menu_proc);
		menu.add(0,MENU_THREAD,0,R.string.menu_thread);
		menu.add(0,MENU_HIDE_ZERO,0,R.string.menu_hide_zero)
		.setCheckable(true);
		menu.add(0,MENU_SORT_PID,0,R.string.menu_sort_pid)
		.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(0,MENU_SORT_TIME,0,R.string.menu_sort_time)
		.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(0,MENU_SEND,0,R.string.menu_sort_send)
		.setIcon(android.R.drawable.ic_menu_send);
		return ret;
	}
	public boolean onPrepareOptionsMenu(Menu menu){
		boolean ret = super.onPrepareOptionsMenu(menu);
		// Each pair of mutually exclusive options enables only the entry that would change the
		// current state.
		menu.findItem(MENU_SEND).setEnabled(mCurDiff != null);
		menu.findItem(MENU_HIDE_ZERO).setTitle(mHideZero ? R.string.menu_disp_zero : R.string.menu_hide_zero);
		menu.findItem(MENU_PROC).setEnabled(mDispThread);
		menu.findItem(MENU_THREAD).setEnabled(!mDispThread);
		menu.findItem(MENU_SORT_PID).setEnabled(mSort);
		menu.findItem(MENU_SORT_TIME).setEnabled(!mSort);

		return ret;
	}
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = false;
		switch(item.getItemId()){
		case MENU_SEND:
			if(mCurDiff != null){
				sendStat();
			}
			ret = true;
			break;
		case MENU_SORT_PID:
			// Sort by pid means keeping the diff order, so mSort goes false.
			mSort = false;
			saveSettings();
			updateTextView();
			ret = true;
			break;
		case MENU_SORT_TIME:
			mSort = true;
			saveSettings();
			updateTextView();
			ret = true;
			break;
		case MENU_PROC:
			mDispThread = false;
			saveSettings();
			updateTextView();
			ret = true;
			break;
		case MENU_THREAD:
			mDispThread = true;
			saveSettings();
			updateTextView();
			ret = true;
			break;
		case MENU_HIDE_ZERO:
			mHideZero = !mHideZero;
			saveSettings();
			updateTextView();
			ret = true;
			break;
		}
		return ret;
		
	}
	
	/**
	 * Does nothing before the first Update, since mCurDiff is still null; menu handlers call it to
	 * redraw with the new options.
	 */
	private void updateTextView(){
		if(mCurDiff != null){
			setProgressBarIndeterminateVisibility(true);
			mTextView.setText(R.string.txt_prepareing);
			// Building the text walks every thread, so it runs off the UI thread and posts the
			// result back through mHandler. A Reset in between clears mCurDiff and the result is
			// dropped.
			final ArrayList<ProcStatItem> diff = mCurDiff;
			new Thread(new Runnable(){
				public void run(){
					final String str = printResult(diff);
					mHandler.post(new Runnable(){
						public void run(){
							if(mCurDiff != diff) return;
							mTextView.setText(str);
							setProgressBarIndeterminateVisibility(false);
							// Update disabled itself on click, so it is re-enabled only once the
							// report is shown.
							mBtnUpdate.setEnabled(true);				
						}
					});
				}
			}).start();			
		}	
	}
	private void saveSettings(){
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("disp_thread", mDispThread);
		editor.putBoolean("sort_by_time", mSort);
		editor.putBoolean("hide_zero", mHideZero);
		editor.commit();
	}
	private void loadSettings(){
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		mDispThread = settings.getBoolean("disp_thread", false);
		mSort = settings.getBoolean("sort_by_time", true);
		mHideZero = settings.getBoolean("hide_zero", false);
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loadSettings();
        
        // Window features have to be requested before setContentView.
        requestWindowFeature (Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.main);

        mTextView = (TextView)findViewById(R.id.TextView01);
        mBtnStart = (Button)findViewById(R.id.Button_start);
        mBtnUpdate = (Button)findViewById(R.id.Button_update);
        mBtnReset = (Button)findViewById(R.id.Button_reset);
        
        // Start, Update and Reset form a small state machine: only Start works at first, and Start
        // then enables Update and Reset.
        mBtnStart.setEnabled(true);
        mBtnUpdate.setEnabled(false);
        mBtnReset.setEnabled(false);
        
        mBtnStart.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v){                
        		getBattery();
        		mBtnStart.setEnabled(false);
        		setProgressBarIndeterminateVisibility(true);
        		mTextView.setText(R.string.txt_loading);
        		
        		new Thread(new Runnable(){
        			public void run(){
        				// These fields are written on the worker thread and read later on the UI
        				// thread when the report is built.
        				mStartPoint = getProcsStat();
        				mStartTime = new Date();
        				mStartCpu = getCpuInfo();
        				mHandler.post(new Runnable(){
        					public void run(){
        						// The battery is copied at post time, by which point the receiver
        						// has usually delivered the level.
        						mStartBattery = mBattery;
            					mTextView.setText(R.string.txt_update);
        						setProgressBarIndeterminateVisibility(false);
        						mBtnUpdate.setEnabled(true);
        						mBtnReset.setEnabled(true);
        					}
        				});
        			}
        		}).start();
        	}
        });
        mBtnUpdate.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v){
        		getBattery();
        		mBtnUpdate.setEnabled(false);
        		setProgressBarIndeterminateVisibility(true);
        		mTextView.setText(R.string.txt_loading);
        		// The snapshot taken by Start. Update stays disabled until it exists; a Reset
        		// while this update samples drops its result.
        		final ArrayList<ProcStatItem> start = mStartPoint;
        		
        		new Thread(new Runnable(){
        			public void run(){
        				final ArrayList<ProcStatItem> resitem = getProcsStat();
        				mCurTime=new Date();
        				mCurCpu = getCpuInfo();
        				final ArrayList<ProcStatItem> diff = getProcStatDiff(start,resitem);
        				mHandler.post(new Runnable(){
        					public void run(){
        						// Drops the result if Reset or a new Start replaced the snapshot
        						// while this thread was sampling.
        						if(mStartPoint != start) return;
        						mCurDiff = diff;
        						mCurBattery = mBattery;
        						updateTextView();
        					}});
        			}
        		}).start();
        	
        	}
        });
        mBtnReset.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v){
        		mTextView.setText(R.string.txt_start);
        		setProgressBarIndeterminateVisibility(false);
        		// Running worker threads are not stopped; the identity checks in their posted
        		// Runnables discard what they produce.
        		mStartPoint = null;
        		mCurDiff = null;
        		mBtnStart.setEnabled(true);
        		mBtnUpdate.setEnabled(false);
        		mBtnReset.setEnabled(false);
        	}
        });
    }
     
    private void sendStat(){
    	TextView textView = (TextView)findViewById(R.id.TextView01);
    	try{
    		Intent intent = new Intent(Intent.ACTION_SENDTO,
    				Uri.parse("mailto:feedback@app.example"));
    		intent.putExtra(Intent.EXTRA_SUBJECT,"proc stat");
    		// Sends whatever text the view currently shows.
    		intent.putExtra(Intent.EXTRA_TEXT,textView.getText());
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(intent);	                  	
    	}catch(Exception e){
    		Toast.makeText(ListProcStat.this,
    				e.toString(),
    				Toast.LENGTH_LONG).show();
    	}
    }
    /**
     * Expects resitem grouped by proc, as getProcStatDiff returns it. In process mode, consecutive
     * entries with the same proc are summed into one line. For example, threads of proc 10 with 5
     * and 3 ticks followed by proc 12 with 0 give 8 for proc 10, and proc 12 is shown as 0 or
     * hidden when mHideZero is set.
     */
    private String printResult(ArrayList<ProcStatItem> resitem){
    	ArrayList<ProcStateDisp> fordisp = new ArrayList<ProcStateDisp>();
    	
    	if(!mDispThread){
	    	int pproc=0;
			ProcStatItem pp = resitem.get(0);
			long tsum=0;
			
			for(int m=0;m<resitem.size();m++){
				ProcStatItem cp = resitem.get(m);
				
				// A change of proc closes the previous group; pproc 0 means nothing is pending
				// yet, and pp is still the last entry of that group.
				if(cp.proc != pproc){
					if(pproc!=0 && (!mHideZero || tsum!=0)){
						ProcStateDisp sump = new ProcStateDisp();
						sump.name =
							(pp.pname!="" ? pp.pname : pp.tname);
						sump.time=tsum;
						fordisp.add(sump);
					}			 
					tsum=cp.utime+cp.stime;
					pproc = cp.proc;
				}else{
					tsum += cp.utime+cp.stime;
				}
				pp=cp;
			}
			// The loop only flushes a group when the next one starts, so the last group is added
			// here.
			if(!mHideZero || tsum!=0){
	    		ProcStateDisp sump = new ProcStateDisp();
	    		sump.name =
	    			(pp.pname!="" ? pp.pname : pp.tname);
				sump.time=tsum;
				fordisp.add(sump);
			}
    	}else{
    		for(int k=0;k<resitem.size();k++){
    			ProcStatItem psi = resitem.get(k);
    			if(!mHideZero || psi.utime+psi.stime!=0){
	    			ProcStateDisp psd = new ProcStateDisp();
	    			psd.time = psi.utime+psi.stime;
	    			// In thread mode each line shows the process command line followed by the
	    			// thread name in parentheses.
	    			psd.name = psi.pname+psi.tname;
	    			fordisp.add(psd);
    			}
    		}
    	}
    	if(mSort){
    		Collections.sort(fordisp, new Comparator<ProcStateDisp>(){
    			public int compare(ProcStateDisp o1, ProcStateDisp o2){
    				// Descending by ticks, so the busiest entry comes first.
    				return (int)(o2.time-o1.time);
    			}
    		});
    	}
    	String str="";
    	
    	str+="[time] ";
    	// Elapsed time split into minutes and seconds, e.g. 125000 ms gives 2 minutes 5 seconds.
    	long ms = mCurTime.getTime()-mStartTime.getTime();
    	str+=ms/(1000*60)+" "+getString(R.string.txt_minutes)
    		+" "+((ms%(1000*60))/1000)+" "+getString(R.string.txt_seconds)
    		+"\n";
    	str+="  -start: ";
    	str+=DateFormat
    		.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM)
    		.format(mStartTime);
    	str+="\n  -current: ";
    	str+=DateFormat
    		.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM)
    		.format(mCurTime);
    	str+="\n";
    	str+="[battery] "+mStartBattery+"% -> "+mCurBattery+"%\n";

    	// User, nice and system tick deltas count as active time, and the idle delta as idle time.
    	long active = 
    	(mCurCpu[0]-mStartCpu[0])
    	+(mCurCpu[1]-mStartCpu[1])
    	+(mCurCpu[2]-mStartCpu[2]);
    	long idol = (mCurCpu[3]-mStartCpu[3]);

    	str+="[avg. cpu] ";
    	// Share of active ticks, e.g. active 300 and idle 700 give 30%.
    	str+=(100*active/(active+idol))+"% "
    		+"( active: "+active+" , idol: "+idol+" )\n";

    	str+="---\n";	
    	
    	
    	for(int s=0;s<fordisp.size();s++){
    		ProcStateDisp psi = fordisp.get(s);

    		str+=psi.time+"\t"+psi.name+"\n";
    	}
    	return str;
    }
    
	/**
	 * Merges two lists sorted ascending by thread id. Threads found only in p1 have exited and are
	 * dropped, and threads found only in p2 are new and keep their full counts. The result is then
	 * sorted by proc; the sort is stable, so threads stay in id order within each process, and
	 * printResult relies on that grouping.
	 */
	private ArrayList<ProcStatItem> getProcStatDiff(
			ArrayList<ProcStatItem> p1,ArrayList<ProcStatItem> p2){
		ArrayList<ProcStatItem> diff = new ArrayList<ProcStatItem>();
		int pt1 = 0, pt2 = 0;
		int len1 = p1.size(), len2 = p2.size();
		while(pt2 < len2 && pt1 < len1){
			ProcStatItem cp1 = p1.get(pt1);
			ProcStatItem cp2 = p2.get(pt2);
			if(cp1.pid == cp2.pid){
				ProcStatItem tmp = new ProcStatItem();
				tmp.pid=cp2.pid;
				tmp.tname=cp2.tname;
				tmp.proc=cp2.proc;
				tmp.pname=cp2.pname;
				tmp.utime = cp2.utime - cp1.utime;
				tmp.stime = cp2.stime - cp1.stime;
				diff.add(tmp);
				pt1++;pt2++;
			}else if(cp1.pid < cp2.pid){
				pt1++;
			}else if(cp1.pid > cp2.pid){
				ProcStatItem tmp = new ProcStatItem();
				tmp.pid=cp2.pid;
				
				tmp.tname=cp2.tname;
				tmp.proc=cp2.proc;
				tmp.pname=cp2.pname;
				tmp.utime = cp2.utime;
				tmp.stime = cp2.stime;
				diff.add(tmp);
				pt2++;
			}
		}
		// Threads left over in p2 after p1 runs out are new as well.
		while(pt2<len2){
			ProcStatItem cp2 = p2.get(pt2);
			ProcStatItem tmp = new ProcStatItem();
			tmp.pid=cp2.pid;
			tmp.tname=cp2.tname;
			tmp.proc=cp2.proc;
			tmp.pname=cp2.pname;
			tmp.utime = cp2.utime;
			tmp.stime = cp2.stime;
			diff.add(tmp);
			pt2++;
		}
		Collections.sort(diff,new Comparator<ProcStatItem>(){
			public int compare(ProcStatItem o1, ProcStatItem o2){
				return o1.proc - o2.proc;
			}			
		});
		return diff;
	}

    /**
     * Numeric entries under /proc are processes; every thread of each one is collected, then
     * sorted by thread id as getProcStatDiff needs.
     */
    private ArrayList<ProcStatItem> getProcsStat(){
    	int i;
    	ArrayList<ProcStatItem> resitem = new ArrayList<ProcStatItem>();
    	File root = new File("/proc");
    	File procs[] = root.listFiles();
    	
    	for(i=0;i< procs.length;i++){
    		String pidstr = procs[i].getName();
    		if(pidstr.matches("^[0-9]+$")){
    			resitem.addAll(getProc(pidstr));
    		}
    	}
    	Collections.sort(resitem,new Comparator<ProcStatItem>(){
    		public int compare(ProcStatItem o1, ProcStatItem o2){
    			return o1.pid - o2.pid;
    		}
    	});
    	return resitem;
    }
    private ArrayList<ProcStatItem> getProc(String pidstr){
    	int k;
    	ArrayList<ProcStatItem> resitem = new ArrayList<ProcStatItem>();
    	String cmdline="*error";
    	try{
        	FileReader fr = new FileReader("/proc/"+pidstr+"/cmdline");
        	BufferedReader br = new BufferedReader(fr);
        	String tmp = br.readLine();
        	br.close();
        	if(tmp != null){
        		// Command-line arguments are separated by NUL bytes, so removing them joins the
        		// arguments with no separator.
        		cmdline = tmp.replaceAll("\0", "");
        	}else{
        		cmdline = "";
        	}
    	}catch(FileNotFoundException e){
    	}catch(IOException e){
    	}

    	File taskdir = new File("/proc/"+pidstr+"/task");
    	File task[] = taskdir.listFiles();
    	// the process may have exited since /proc was listed
    	if(task == null){
    		return resitem;
    	}
    	for(k=0;k<task.length;k++){
    		String taskstr = task[k].getName();
    		ProcStatItem psi=parseTask(pidstr, taskstr);
    		// Each thread record is tagged with its owning process id and command line, which
    		// drive grouping in printResult.
    		psi.proc = Integer.parseInt(pidstr);
    		psi.pname=cmdline;
    		resitem.add(psi);
    	}
		return resitem;
    	
    }
    private ProcStatItem parseTask(String pidstr, String taskstr){
		ProcStatItem psi = new ProcStatItem();
		psi.pid = Integer.parseInt(taskstr);
		try{
			FileReader fr = new FileReader("/proc/"+pidstr+"/task/"+taskstr+"/stat");
			BufferedReader br = new BufferedReader(fr);
			String tmp = br.readLine();
			br.close();
			// The thread name in parentheses can contain spaces, so it is captured first and then
			// replaced by a single "*" token before splitting. In "123 (my app) S ..." this gives
			// "123 * S ...", keeping the fields at their fixed indexes.
			Pattern p = Pattern.compile("\\([^)]*\\)");
			Matcher m = p.matcher(tmp);
			if(m.find()){
				psi.tname = m.group(); 
				String dat[] = m.replaceFirst("*").split(" ");
				// Zero-based fields 13 to 16 of the stat line are utime, stime, cutime and cstime
				// in clock ticks.
				psi.utime=Long.parseLong(dat[13]);
				psi.stime=Long.parseLong(dat[14]);
				psi.cutime=Long.parseLong(dat[15]);
				psi.cstime=Long.parseLong(dat[16]);
			}else{
				psi.tname="*notfound";
				psi.alldata="*notfound";
			}
			
		}catch(FileNotFoundException e){
			psi.tname="*error";
			psi.alldata="*error";
		}catch(IOException e){
			psi.tname="*error";
			psi.alldata="*error";
		}
		return psi;
	}

    private long[] getCpuInfo(){
    	long cpu[] = new long[4];
    	try{
    		FileReader fr = new FileReader("/proc/stat");
    		BufferedReader br = new BufferedReader(fr);
    		String tmp = br.readLine();
    		br.close();
    		if(tmp != null){
    			// The aggregate line starts with "cpu" followed by two spaces; collapsing them
    			// puts the user count at dat[1].
    			String dat[] = tmp.replaceAll("  "," ").split(" ");
    			if(dat!=null && dat.length > 4){
    				cpu[0] = Long.parseLong(dat[1]);
    				cpu[1] = Long.parseLong(dat[2]);
    				cpu[2] = Long.parseLong(dat[3]);
    				cpu[3] = Long.parseLong(dat[4]);
    			}
    		}
    	}catch(FileNotFoundException e){
    	}catch(IOException e){
    	}catch(Exception e){	
    	}
    	// Any read or parse failure leaves the counters at zero.
    	return cpu;
    }
}
