package net.meldavex.android.listprocstat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app, not a test: Robolectric hosts the activity as the launcher would open it,
 * on this machine's real /proc. With -Dbattery=N a sticky battery broadcast (level N of scale 100)
 * stands in for the device's battery service. It presses Start, waits -Dseconds (default 2),
 * presses Update and prints the text that the screen shows.
 * Run: mvn -q test -Dtest=StartApp [-Dbattery=45] [-Dseconds=2]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws InterruptedException {
		ListProcStat activity = Robolectric.buildActivity(ListProcStat.class).setup().get();
		String battery = System.getProperty("battery");
		if(battery != null){
			activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", Integer.parseInt(battery)).putExtra("scale", 100));
		}
		Button update = (Button)activity.findViewById(R.id.Button_update);
		TextView text = (TextView)activity.findViewById(R.id.TextView01);
		activity.findViewById(R.id.Button_start).performClick();
		while(!update.isEnabled()){
			idle();
		}
		Thread.sleep(1000L * Integer.getInteger("seconds", 2));
		update.performClick();
		while(!update.isEnabled()){
			idle();
		}
		System.out.print(text.getText());
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
