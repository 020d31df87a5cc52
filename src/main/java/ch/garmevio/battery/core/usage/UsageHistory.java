package ch.garmevio.battery.core.usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Contains the usage history.
 * Includes a list of sessions, gaps between sessions and selected points.
 */
public class UsageHistory {
	
	private List<List<UsageRecord>> sessions = new ArrayList<>();
	private List<TimeSpan> gaps = new ArrayList<>();
	private List<UsageRecord> selectedPoints = new ArrayList<>();
	private HashMap<Integer, List<List<UsageRecord>>> sessionsByPlugged = new HashMap<>();
	private long start;
	private long end;
	private long dataStart;
	private long dataEnd;
	
	/**
	 * Points chosen by selectPoints must lie at least this far apart in time; exactly 15 minutes
	 * apart still counts as separated.
	 */
	private static final long minSeparation = TimeUnit.MINUTES.toMillis(15);
	/**
	 * Charge per millisecond: 0.01 / 300,000 ms is about 3.3e-8. Curvatures at or below this score
	 * 0.
	 */
	private static double slopeThreshold = 0.01/TimeUnit.MINUTES.toMillis(5); // 0.01 charge per 5 minutes
	private static double windowMillis = TimeUnit.MINUTES.toMillis(10); // slope window 10 minutes
	
	public static class TimeSpan {
		public long start;
		public long end;
		
		public TimeSpan(long start, long end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Fields are assigned first because splitSessions reads start, end and the dataStart/dataEnd
	 * fields. The sessions must exist before they are grouped or points are picked from them.
	 */
	public UsageHistory( long start, long end, long dataStart, long dataEnd, List<UsageRecord> records ) {
		this.start = start;
		this.end = end;
		this.dataStart = dataStart;
		this.dataEnd = dataEnd;
		splitSessions( records, sessions, gaps );
		groupByPlugged( sessions, sessionsByPlugged );
		selectPoints( sessions );
	}
	
	/**
	 * Returns true for an empty list, so the first candidate is always accepted.
	 */
	private boolean isSeparated( List<UsageRecord> seekAreaRecords, UsageRecord point ) {
		for(UsageRecord selected : seekAreaRecords ) {
			if( Math.abs(point.timestamp - selected.timestamp) < minSeparation )
				return false;
		}
		return true;
	}
	
	private void selectPoints( List<List<UsageRecord>> sessions ) {
		selectedPoints.clear();
		
		// Endpoints are picked before any peaks, so they win whenever a peak falls within
		// minSeparation of them.
		for( List<UsageRecord> session : sessions ) {
			if( session.size() > 0 ) {
				// no matter what, make sure we have the first and last point
				trySelect( session.get(0) );
				trySelect( session.get(session.size()-1) );
			}
		}
		
		for( List<UsageRecord> session : sessions ) {
			pickPeaks( session );
		}
	}
	
	// finds points with the highest curvature (second derivative), try select them one by one
	private void pickPeaks( List<UsageRecord> session ) {
		double[] score = new double[session.size()];
		for( int i=0;i<session.size();i++) {
			score[i] = curvature(session, i);
		}
		// Up to five peaks per session. A score of 0 is never picked because the comparison is
		// strict, so a flat session adds nothing. A rejected candidate clears only its own score.
		for( int i=0;i<5;i++) {
			int best = -1;
			double bestScore = 0;
			for( int j=0;j<score.length;j++) {
				if( score[j] > bestScore ) {
					best = j;
					bestScore = score[j];
				}
			}
			if( best >= 0 ) {
				score[best] = 0;
				if( trySelect( session.get(best) ) ) {
					// remove other candidates nearby to avoid cluttering
					for( int j=0;j<session.size();j++) {
						if( Math.abs(session.get(j).timestamp - session.get(best).timestamp) < minSeparation )
							score[j] = 0;
					}
				}
			}
		}
	}
	
	// calculates the curvature comparing slopes before and after the given point. Only consider the window size set in windowMillis.
	private double curvature(List<UsageRecord> session, int i) {
		// get base point
		UsageRecord basePoint = session.get(i);
		
		// get point before
		UsageRecord before = null;
		// Scans backwards for the nearest point more than windowMillis earlier. A point in the
		// first 10 minutes of a session has none and scores 0, as does one in the last 10 minutes.
		for( int j=i;j>=0;j--) {
			if( basePoint.timestamp - session.get(j).timestamp > windowMillis ) {
				before = session.get(j);
				break;
			}
		}
		
		// get point after
		UsageRecord after = null;
		for( int j=i;j<session.size();j++) {
			if( session.get(j).timestamp - basePoint.timestamp > windowMillis ) {
				after = session.get(j);
				break;
			}
		}
		
		// calculate
		if( before != null && after != null ) {
			// Both time spans exceed windowMillis, so neither divisor is 0. Example: 0.02 over 20
			// min before is 1.7e-8, 0.10 over 20 min after is 8.3e-8, giving a curvature of
			// 6.7e-8, which is above the threshold.
			double slopeBefore = Math.abs(basePoint.charge - before.charge) / Math.abs(basePoint.timestamp - before.timestamp);
			double slopeAfter = Math.abs(after.charge - basePoint.charge) / Math.abs(after.timestamp - basePoint.timestamp);
			double curvature = Math.abs(slopeBefore - slopeAfter);
			return curvature > slopeThreshold ? curvature : 0;
		}
		
		return 0;
	}
	
	/**
	 * Existing keys are kept and their lists emptied, so a key can map to an empty list. A session
	 * is grouped by its first record's plugged value.
	 */
	private void groupByPlugged( List<List<UsageRecord>> sessions, HashMap<Integer, List<List<UsageRecord>>> groups ) {
		for( List<List<UsageRecord>> group : groups.values() ) {
			group.clear();
		}
		for( List<UsageRecord> session : sessions ) {
			if( !session.isEmpty() ) {
				int plugged = session.get(0).plugged;
				List<List<UsageRecord>> group = groups.get(plugged);
				if( group == null ) {
					group = new ArrayList<>(20);
					groups.put(plugged, group);
				}
				group.add(session);
			}
		}
	}
	

	/**
	 * Sessions are subList views backed by records, so records must not be structurally changed
	 * afterwards.
	 */
	private void splitSessions( List<UsageRecord> records, List<List<UsageRecord>> plugSessionLists, List<TimeSpan> gaps ) {
		plugSessionLists.clear();
		gaps.clear();
		
		// Only do if list is not empty, since the first record is read below.
		if ( records.size() > 0 ) {			
						
			// Get first record values
			long recordTime = records.get(0).timestamp;					
			int currPlugged = records.get(0).plugged;
			int currStatus = records.get(0).status;
			
			// Do the collecting
			long timeOfLastRecord = recordTime;
			int plugSessionStartIndex = 0;
			for ( int i=0; i<records.size(); ++i ) {
				UsageRecord record = records.get(i);
				
				// Test for 
				// - time gap between this and previous record  
				// - different plugged value
				// - different status value 
				if ( ( record.timestamp - timeOfLastRecord > 3600 * 16 * 1000) ) {
					
					plugSessionLists.add( records.subList(plugSessionStartIndex, i) );
					gaps.add( new TimeSpan(timeOfLastRecord, record.timestamp) );
					plugSessionStartIndex = i;
					
				} else if ( record.plugged != currPlugged
							|| record.status != currStatus ){
					
					plugSessionLists.add( records.subList(plugSessionStartIndex, i+1) ); // +1 to have the connecting record in both sessions
					plugSessionStartIndex = i;
				}
				
				timeOfLastRecord = record.timestamp;
				currPlugged = record.plugged;
				currStatus = record.status;
			}
			
			if( plugSessionStartIndex < records.size() ) {
				plugSessionLists.add( records.subList(plugSessionStartIndex, records.size()) );
			}
		
			// If there's data to evaluate:
			// Now check if end of data coincides with start or end of history. If not, add a gap.
			if ( (plugSessionLists.size() > 0) || (gaps.size() > 0 ) ) {
				
				// Compute start and end of data
				long dataStart = 0;
				long dataEnd = 0;
				for ( List<UsageRecord> dataList : plugSessionLists ) {
					if ( dataList.size() > 0 ) {
						if (( dataStart == 0 ) || (dataList.get(0).timestamp < dataStart ) ) 
							dataStart = dataList.get(0).timestamp;
						if (( dataEnd == 0 ) || (dataList.get(dataList.size()-1).timestamp > dataEnd ) )
							dataEnd = dataList.get(dataList.size()-1).timestamp;
					}
				}
				for ( TimeSpan gap : gaps ) {
					if ( ( dataStart == 0 ) || (gap.start < dataStart ) )
						dataStart = gap.start;
					if ( ( dataEnd == 0 ) || (gap.end > dataEnd ) )
						dataEnd = gap.end;
				}
				
				// Now add gaps
				if ( ((start < dataStart) && (dataStart != this.dataStart))) 
					gaps.add(new TimeSpan(start, dataStart));				
				if ( ((end > dataEnd) && (dataEnd != this.dataEnd))) 
					gaps.add(new TimeSpan(dataEnd, end));
				
			}
			
		}
	
	}
	
	
	private boolean trySelect( UsageRecord point ) {
		if(isSeparated(selectedPoints, point)) {
			selectedPoints.add(point);
			return true;
		}
		return false;
	}

	public long getDataStart() {
		return dataStart;
	}


	public long getDataEnd() {
		return dataEnd;
	}


	public HashMap<Integer, List<List<UsageRecord>>> getSessionsByPlugged() {
		return sessionsByPlugged;
	}


	public List<List<UsageRecord>> getSessions() {
		return sessions;
	}


	public List<UsageRecord> getSelectedPoints() {
		return selectedPoints;
	}


	public List<TimeSpan> getGaps() {
		return gaps;
	}


	public long getStart() {
		return start;
	}


	public long getEnd() {
		return end;
	}


	/**
	 * A non-empty record list always yields at least one session, so this is true only for empty
	 * input.
	 */
	public boolean isEmpty() {
		return sessions.isEmpty() && gaps.isEmpty();
	}

}
