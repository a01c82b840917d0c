/*
 * Runs the system ping command against host on a two-second Timer and reports parsed results as
 * PingEvents. Each tick runs ping with pingCount probes, reads its output line by line, fills a
 * PingLogInfo with sent and received counts, loss and min/avg/max times, and sends it to the
 * listener when the summary arrives. After maxRounds ticks, or once stopThread clears running, a
 * tick cancels the timer.
 */
package app.network2;

import android.content.Context;
import android.util.Log;

import com.telnelix.mobiqos.data.model.PingLogInfo;

import app.util.DoubleUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class PingTask implements Runnable {
	final String tag = PingTask.class.getSimpleName();
	Timer timer;
	boolean running = true;
	PingEventListener listener;
	String host;
	/**
	 * Ticks completed since run(), reset there.
	 */
	int count;
	int pingCount;
	/**
	 * Ticks before the task stops itself.
	 */
	int maxRounds;
	String ipAddress;

	public PingTask(Context context, String ipAddress, String host,
			int pingCount, int maxRounds) {
		this.host = host;
		this.pingCount = pingCount;
		this.maxRounds = maxRounds;
		this.ipAddress = ipAddress;
	}

	public void setListener(PingEventListener listener) {
		this.listener = listener;
	}

	public void stopThread() {
		Log.e(tag, "stopThread");
		running = false;
		try {
			timer.cancel();
			timer.purge();
		} catch (Exception e) {
			Log.e(tag, e.toString());
		}
	}

	@Override
	public void run() {

		if (!running) {
			return;
		}
		count = 0;
		// A periodic schedule is fixed-delay, so a slow ping postpones the next tick rather than
		// overlapping it.
		timer = new Timer();

		// start timer
		timer.schedule(new PingTimerTask(), 0, 2000);
	}

	class PingTimerTask extends TimerTask {
		@Override
		public void run() {

			try {
				PingLogInfo ploginfo = new PingLogInfo();
				ploginfo.IpAddress = ipAddress;
				StringBuffer echo = new StringBuffer();
				String cmd = "ping -c " + pingCount + " " + host;
				Process process = Runtime.getRuntime().exec(cmd);

				InputStreamReader r = new InputStreamReader(
						process.getInputStream());
				BufferedReader in = new BufferedReader(r);
				String line;
				while ((line = in.readLine()) != null) {
					echo.append(line + "\n\r");
					String trimline = line.trim();
					if (trimline.contains("bytes from")) {
						// the reply time is parsed but not used
						String time = trimline
								.substring(trimline.indexOf("time="));
						time.substring(5, time.indexOf(" "));
					} else if (trimline.contains("packets transmitted")) {
						// A summary such as 4 packets transmitted, 3 received gives sent 4 and
						// received 3, so PingLoss is 25.0.
						String[] pinglines = trimline.split(",");
						pinglines[0] = pinglines[0].trim();
						pinglines[1] = pinglines[1].trim();
						ploginfo.PingNumSent = Integer
								.parseInt(pinglines[0]
										.substring(0, pinglines[0].indexOf(" ")));
						ploginfo.PingNumReceived = Integer
								.parseInt(pinglines[1]
										.substring(0, pinglines[1].indexOf(" ")));
						ploginfo.PingLoss = DoubleUtils.roundDouble(
								(ploginfo.PingNumSent - ploginfo.PingNumReceived)
										* 100.0 / ploginfo.PingNumSent, 1);
					} else if (trimline.contains("min/avg")) {
						// For min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms the text after the equals
						// sign and space splits into 10.1, 12.3 and 15.0 for min, avg and max.
						String stats = trimline.substring(trimline
								.indexOf("min/avg"));
						String[] avgs = stats.substring(stats
								.lastIndexOf("=") + 2).split("/");
						ploginfo.PingMin = DoubleUtils.parseRounded(avgs[0], 1);
						ploginfo.PingAvg = DoubleUtils.parseRounded(avgs[1], 1);
						ploginfo.PingMax = DoubleUtils.parseRounded(avgs[2], 1);

						// An event goes out only with the timing summary line, after loss was
						// filled from the preceding line.
						if (listener != null) {
							PingEvent ev = new PingEvent(this);
							ev.pingLog = ploginfo;
							listener.onPingEvent(ev);
						}
					}
				}
				in.close();
				r.close();
			} catch (Exception ex) {
				Log.e("UpdateTimerTask", ex.toString());
			}

			// Advances even when ping failed, so maxRounds bounds attempts, not successes.
			count++;
			if (count >= maxRounds) {
				running = false;
			}
			if (!running) {
				stopThread();
			}

		}
	}
}
