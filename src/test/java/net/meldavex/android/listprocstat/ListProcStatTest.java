/*
 * Robolectric tests that drive the ListProcStat activity through its buttons and options menu
 * against this machine's real /proc, then parse the report in its TextView. Sampling and report
 * building run on background threads and post back to the main looper, so the start, update and
 * choose helpers poll with waitFor and drain the looper until the screen settles. A report is six
 * header lines, then one "ticks<TAB>name" row per thread or process, and helpers split it into
 * names and tick counts. Helper threads made by thread() park on the shared release latch until
 * @After lets them end.
 */
package net.meldavex.android.listprocstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListProcStatTest {
	// The activity's menu item ids.
	static final int SORT_PID = 0, SORT_TIME = 1, SEND = 2, PROC = 3, THREAD = 4, HIDE_ZERO = 5;

	/**
	 * JUnit makes a new instance for each test, so each test starts from a freshly set-up
	 * activity; viewSettings_comeBackWithNewActivity replaces it.
	 */
	ListProcStat activity = Robolectric.buildActivity(ListProcStat.class).setup().get();
	final CountDownLatch release = new CountDownLatch(1);

	@After
	public void releaseThreads() {
		// Lets the parked helper threads from thread() finish so they don't pile up across tests.
		release.countDown();
		// Removes the crash collector that one test installs, so later tests' uncaught exceptions
		// are not swallowed into its list.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void opens_withOnlyStartEnabled() {
		assertButtons(true, false, false);
		assertEquals(activity.getString(R.string.txt_start), text());
	}

	@Test
	public void start_samplesThreadsTimeCpuAndBattery() {
		battery(80);
		start();
		assertButtons(false, true, true);
		assertEquals(activity.getString(R.string.txt_update), text());
		assertEquals(80, activity.mStartBattery);
		assertNotNull(activity.mStartTime);
		assertTrue(activity.mStartCpu[3] > 0);
		int self = (int)ProcessHandle.current().pid();
		// On Linux the main thread's task id equals its process id, so this finds this JVM's main
		// thread among the start samples.
		assertTrue(activity.mStartPoint.stream().anyMatch(p -> p.pid == self && p.proc == self));
		// Counts any /proc/<pid>/task/<tid>/stat still open after sampling; each one read must
		// have been closed.
		assertEquals("stat files left open", 0, openTaskStatFiles());
	}

	@Test
	public void update_showsReportWithRowsLargestFirst() {
		battery(80);
		start();
		battery(75);
		update();
		String[] lines = text().split("\n");
		assertTrue(lines[0], lines[0].matches("\\[time\\] \\d+ minutes \\d+ seconds"));
		assertTrue(lines[1].startsWith("  -start: "));
		assertTrue(lines[2].startsWith("  -current: "));
		assertEquals("[battery] 80% -> 75%", lines[3]);
		assertTrue(lines[4], lines[4].matches("\\[avg\\. cpu\\] \\d+% \\( active: \\d+ , idol: \\d+ \\)"));
		assertEquals("---", lines[5]);
		List<Long> ticks = ticks(text());
		// After the six header lines, every remaining line is one row, so rows and ticks must
		// match in count.
		assertEquals(lines.length - 6, ticks.size());
		// Rows are sorted by ticks by default, so each count is at most the one before it.
		for(int i = 1; i < ticks.size(); i++){
			assertTrue(ticks.get(i - 1) >= ticks.get(i));
		}
		assertTrue(rows().contains(cmdline()));
	}

	@Test
	public void noBatteryBroadcast_showsMinus99() {
		start();
		update();
		// No battery broadcast was sent in this test, so both readings fall back to -99.
		assertTrue(text().contains("\n[battery] -99% -> -99%\n"));
	}

	@Test
	public void reset_clearsBackToStart() {
		start();
		update();
		activity.findViewById(R.id.Button_reset).performClick();
		assertButtons(true, false, false);
		assertEquals(activity.getString(R.string.txt_start), text());
		assertFalse(menu().findItem(SEND).isEnabled());
	}

	@Test
	public void reset_whileUpdateSamplesOrBuildsText_dropsItsResult() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// Collects exceptions thrown on the activity's worker threads, which would otherwise be
		// lost off the test thread.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		start();
		// Update is clicked without waiting, so Reset lands while the worker is still sampling.
		activity.findViewById(R.id.Button_update).performClick();
		activity.findViewById(R.id.Button_reset).performClick();
		joinWorkers();
		// Runs whatever the worker posted after Reset; the screen must still show the start state.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(crashes.toString(), crashes.isEmpty());
		assertButtons(true, false, false);
		assertEquals(activity.getString(R.string.txt_start), text());

		start();
		update();
		// Rebuilding the report for hide-zero runs in the background; it is joined before Reset
		// but its result stays queued until the idle below.
		assertTrue(menu().performIdentifierAction(HIDE_ZERO, 0));
		joinWorkers();
		activity.findViewById(R.id.Button_reset).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertButtons(true, false, false);
		assertEquals(activity.getString(R.string.txt_start), text());
	}

	@Test
	public void threadAndProcessView_processRowIsSumOfItsThreads() {
		thread("lpsWorker", 0);
		start();
		update();
		String self = cmdline();
		assertFalse(text().contains("(lpsWorker)"));
		// In the process view this process's threads fold into one row named by its command line.
		assertEquals(1, rows().stream().filter(self::equals).count());
		long processTicks = ticksOf(self);

		choose(THREAD);
		assertTrue(rows().contains(self + "(lpsWorker)"));
		List<String> names = rows();
		List<Long> ticks = ticks(text());
		long threadTicks = 0;
		for(int i = 0; i < names.size(); i++){
			// Thread rows are the command line followed by "(name)"; Pattern.quote keeps
			// characters of the command line from acting as regex syntax.
			if(names.get(i).matches(Pattern.quote(self) + "\\(.*\\)")){
				threadTicks += ticks.get(i);
			}
		}
		assertEquals(processTicks, threadTicks);
		assertTrue(menu().findItem(PROC).isEnabled());
		assertFalse(menu().findItem(THREAD).isEnabled());

		choose(PROC);
		assertFalse(text().contains("(lpsWorker)"));
		assertEquals(processTicks, ticksOf(self));
	}

	@Test
	public void diff_keepsNewThreadsWholeAndDropsEndedOnes() throws Exception {
		CountDownLatch end = new CountDownLatch(1);
		Thread gone = new Thread(() -> await(end), "lpsGone");
		gone.start();
		// The thread must exist and be parked before Start so it is in the start sample.
		waitFor(() -> gone.getState() == Thread.State.WAITING);
		choose(THREAD);
		start();
		assertTrue(activity.mStartPoint.stream().anyMatch(p -> "(lpsGone)".equals(p.tname)));
		end.countDown();
		gone.join();
		// Born after Start, this thread burns 300 ms of CPU and so has no start sample to subtract
		// from.
		thread("lpsBorn", 300);
		update();
		assertFalse(text().contains("(lpsGone)"));
		// A new thread's row shows its whole counters; it is parked, so /proc read now gives the
		// same value.
		assertEquals(ticksOfThread("lpsBorn"), ticksOf(cmdline() + "(lpsBorn)"));
		assertTrue(ticksOfThread("lpsBorn") > 0);
	}

	@Test
	public void hideZero_dropsZeroRowsAndFlipsTitle() {
		start();
		update();
		assertTrue(ticks(text()).contains(0L));
		assertEquals(activity.getString(R.string.menu_hide_zero), menu().findItem(HIDE_ZERO).getTitle());

		choose(HIDE_ZERO);
		assertFalse(ticks(text()).contains(0L));
		assertEquals(activity.getString(R.string.menu_disp_zero), menu().findItem(HIDE_ZERO).getTitle());

		choose(HIDE_ZERO);
		assertTrue(ticks(text()).contains(0L));
		assertEquals(activity.getString(R.string.menu_hide_zero), menu().findItem(HIDE_ZERO).getTitle());
	}

	@Test
	public void sortByPidOrTime() {
		choose(THREAD);
		start();
		// Both threads start after Start; lpsFirst burns nothing and lpsSecond 300 ms, and
		// lpsFirst, created first, is expected to have the lower thread id.
		thread("lpsFirst", 0);
		thread("lpsSecond", 300);
		update();
		String self = cmdline();
		assertTrue(rows().indexOf(self + "(lpsSecond)") < rows().indexOf(self + "(lpsFirst)"));
		// The menu item for the sort in use is disabled.
		assertFalse(menu().findItem(SORT_TIME).isEnabled());

		choose(SORT_PID);
		assertTrue(rows().indexOf(self + "(lpsFirst)") < rows().indexOf(self + "(lpsSecond)"));
		assertFalse(menu().findItem(SORT_PID).isEnabled());

		choose(SORT_TIME);
		assertTrue(rows().indexOf(self + "(lpsSecond)") < rows().indexOf(self + "(lpsFirst)"));
	}

	@Test
	public void send_mailsShownTextAfterUpdate_orToastsError() {
		// Send is refused before any update has produced a report.
		assertFalse(menu().performIdentifierAction(SEND, 0));
		start();
		update();
		choose(SEND);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto", sent.getData().getScheme());
		assertEquals("proc stat", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text(), sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// With this set, Robolectric throws ActivityNotFoundException for an intent no activity
		// handles, and the activity shows it in a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		choose(SEND);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ActivityNotFoundException"));
	}

	@Test
	public void viewSettings_comeBackWithNewActivity() {
		choose(THREAD);
		choose(SORT_PID);
		choose(HIDE_ZERO);
		// The view settings chosen on the first activity must reach a new one.
		activity = Robolectric.buildActivity(ListProcStat.class).setup().get();
		Menu menu = menu();
		assertTrue(menu.findItem(PROC).isEnabled());
		assertFalse(menu.findItem(THREAD).isEnabled());
		assertTrue(menu.findItem(SORT_TIME).isEnabled());
		assertFalse(menu.findItem(SORT_PID).isEnabled());
		assertEquals(activity.getString(R.string.menu_disp_zero), menu.findItem(HIDE_ZERO).getTitle());
	}

	private void battery(int level) {
		// A sticky broadcast reaches receivers registered later too; with scale 100, level 80
		// reads as 80%.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra("level", level).putExtra("scale", 100));
	}

	private void start() {
		activity.findViewById(R.id.Button_start).performClick();
		// Start leaves Update disabled until sampling is done, so its enabled state marks the end
		// of the background work.
		waitFor(() -> activity.findViewById(R.id.Button_update).isEnabled());
	}

	private void update() {
		activity.findViewById(R.id.Button_update).performClick();
		waitFor(() -> activity.findViewById(R.id.Button_update).isEnabled());
	}

	/** Chooses a menu item and waits for the report that it builds. */
	private void choose(int item) {
		assertTrue(menu().performIdentifierAction(item, 0));
		// While a report is being built the screen shows txt_prepareing.
		waitFor(() -> !text().equals(activity.getString(R.string.txt_prepareing)));
	}

	private Menu menu() {
		// Closing and reopening re-prepares the menu, so enabled states and titles match the
		// current settings.
		activity.closeOptionsMenu();
		activity.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	private void waitFor(BooleanSupplier done) {
		// Gives up after 30 seconds; each round sleeps 10 ms, then runs what workers posted to the
		// main looper.
		for(long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ){
			assertTrue("timed out", System.currentTimeMillis() < end);
			try{
				Thread.sleep(10);
			}catch(InterruptedException e){
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the activity's background threads; what they posted is still queued. */
	private static void joinWorkers() throws InterruptedException {
		for(Thread t : Thread.getAllStackTraces().keySet()){
			// The activity's workers are unnamed and get the default "Thread-N" names; this test's
			// own named threads are left alone, since joining them would block on the release
			// latch.
			if(t.getName().startsWith("Thread-")){
				t.join();
			}
		}
	}

	/** Thread stat files under /proc that this process holds open. */
	private static int openTaskStatFiles() {
		int n = 0;
		// Each entry is a symbolic link to the file held open under that descriptor.
		for(File fd : new File("/proc/self/fd").listFiles()){
			try{
				if(Files.readSymbolicLink(fd.toPath()).toString().matches("/proc/\\d+/task/\\d+/stat")){
					n++;
				}
			}catch(IOException e){
				// closed since the listing
			}
		}
		return n;
	}

	private void assertButtons(boolean start, boolean update, boolean reset) {
		assertEquals(start, activity.findViewById(R.id.Button_start).isEnabled());
		assertEquals(update, activity.findViewById(R.id.Button_update).isEnabled());
		assertEquals(reset, activity.findViewById(R.id.Button_reset).isEnabled());
	}

	private String text() {
		return ((TextView)activity.findViewById(R.id.TextView01)).getText().toString();
	}

	/** The report's rows after "---", each "ticks<TAB>name". */
	private static String[] rowLines(String report) {
		// Adding 4 skips "---" and its newline.
		return report.substring(report.indexOf("---\n") + 4).split("\n");
	}

	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		for(String line : rowLines(text())){
			names.add(line.substring(line.indexOf('\t') + 1));
		}
		return names;
	}

	private static List<Long> ticks(String report) {
		List<Long> ticks = new ArrayList<Long>();
		for(String line : rowLines(report)){
			ticks.add(Long.parseLong(line.substring(0, line.indexOf('\t'))));
		}
		return ticks;
	}

	private long ticksOf(String row) {
		List<String> names = rows();
		assertTrue(row, names.contains(row));
		// Looks up the ticks at the first row with that name.
		return ticks(text()).get(names.indexOf(row));
	}

	/** A thread of this test that burns the given milliseconds of CPU, then waits for the test's end. */
	private void thread(String name, long millis) {
		// Once WAITING, the thread has finished spinning, so its CPU counters stop changing.
		Thread t = new Thread(() -> { spin(millis); await(release); }, name);
		t.start();
		waitFor(() -> t.getState() == Thread.State.WAITING);
	}

	private static void spin(long millis) {
		// Milliseconds to nanoseconds: 300 becomes 300,000,000.
		long end = System.nanoTime() + millis * 1000000;
		while(System.nanoTime() < end){
		}
	}

	private static void await(CountDownLatch latch) {
		try{
			latch.await();
		}catch(InterruptedException e){
		}
	}

	/** The /proc counters utime+stime of this process's thread with the given name. */
	private static long ticksOfThread(String name) {
		for(File task : new File("/proc/self/task").listFiles()){
			String stat = read(new File(task, "stat"));
			if(stat.contains("(" + name + ")")){
				// Cutting after the last ')' and its space copes with names holding ')'; dat[0] is
				// the state, field 3, so dat[11] and dat[12] are fields 14 and 15, utime and
				// stime.
				String[] dat = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
				return Long.parseLong(dat[11]) + Long.parseLong(dat[12]);
			}
		}
		throw new AssertionError(name);
	}

	/** This process's command line as the activity names it: its arguments joined. */
	private static String cmdline() {
		// Arguments are NUL-separated; dropping the NULs joins them with nothing between, so
		// "java\0-cp\0x" becomes "java-cpx".
		return read(new File("/proc/self/cmdline")).replace("\0", "");
	}

	private static String read(File file) {
		try(BufferedReader br = new BufferedReader(new FileReader(file))){
			// Only the first line is read, which holds all of a stat file.
			return br.readLine();
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}
}
