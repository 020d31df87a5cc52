package app.chart.estimate;

import android.content.Context;

import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecentEstimate
{
	
	/**
	 * Only records of the last hour count, so a rate from an older plug state does not mix in.
	 */
	private static final long windowMillis = TimeUnit.HOURS.toMillis(1);
	private static final long minSpanMillis = TimeUnit.MINUTES.toMillis(15);
	
	// Time left (to empty, or to full while plugged) at the charge rate of the last hour
	public static long getRecentMillis(Context context) throws EstimateException
	{
		long now = System.currentTimeMillis();
		List<List<UsageRecord>> sessions = UsageDatabase.getInstance(context).getRecordsBetween(now - windowMillis, now).getSessions();
		if (sessions.isEmpty() || sessions.get(sessions.size() - 1).isEmpty())
			throw new EstimateException();
		
		// Only the latest session is used; earlier sessions in the window are ignored.
		List<UsageRecord> session = sessions.get(sessions.size() - 1);
		UsageRecord last = session.get(session.size() - 1);
		UsageRecord first = last;
		// a session may start with the record of the previous plug state
		for (UsageRecord record : session)
			if (record.plugged == last.plugged)
			{
				first = record;
				break;
			}
		
		long timeElapsed = last.timestamp - first.timestamp;
		// Charge rises while plugged and falls otherwise, so movement the wrong way gives a
		// negative difference and fails the 0.01 check below.
		float chargeDifference = last.plugged != 0 ? last.charge - first.charge : first.charge - last.charge;
		if (timeElapsed < minSpanMillis || chargeDifference < 0.01f)
			throw new EstimateException();
		
		float remaining = last.plugged != 0 ? 1 - last.charge : last.charge;
		// Example: unplugged, 0.80 to 0.70 in 30 minutes leaves 0.70 / 0.10 × 30 = 210 minutes.
		return (long) (remaining * timeElapsed / chargeDifference);
	}
	
}
