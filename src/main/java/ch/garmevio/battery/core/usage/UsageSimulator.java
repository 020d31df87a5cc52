/*
 * Produces a synthetic list of usage records between two times by stepping a battery level toward
 * a cycling series of target levels. Each step picks a charge or discharge speed from the current
 * mode, advances time and level, and derives voltage, temperature and connection flags from the
 * new level. When a target is reached, the next target is taken and a mode heading toward it is
 * drawn at random.
 */
package ch.garmevio.battery.core.usage;

import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Generates random usage data.
 */
public class UsageSimulator {
	
	/**
	 * Speeds are changes in level per hour, and negative values discharge.
	 */
	private static final float[] dischargeSmall = {-0.001f, -0.002f, -0.003f, -0.004f, -0.005f, -0.006f};
	private static final float[] dischargeLarge = {-0.01f, -0.02f, -0.03f, -0.04f};
	private static final float[] chargeLarge = {0.2f, 0.25f, 0.3f};
	private static final float[] chargeSmall = {0.1f, 0.15f};
	private static final float[] levelSteps = {0.2f, 0.75f, 0.1f, 0.9f, 0.55f, 0.8f, 0.3f, 0.95f};
	
	private static Random random = new Random();
	
	public static List<UsageRecord> generateUsage( long start, long end, long timePerStep ) {
		List<UsageRecord> addRecords = new ArrayList<UsageRecord>(1000);
		
		float level = levelSteps[0];
		float chargeSpeed = 0;
		float targetLevel = levelSteps[1];
		int mode = 3;
		int levelStepIndex = 1;
		long time = start;
		
		while( time < end ) {
			// Only the two discharge modes switch between each other at random, about one step in
			// ten. Charge modes hold until a target is reached.
			if( (mode == 0 || mode == 1) && random.nextInt(10) == 0)
				mode = random.nextInt(2);
			
			// +1 when charging, -1 when discharging
			float direction = 1;
			int plugged;
			switch(mode) {
			case 0: // slow discharge
				chargeSpeed = dischargeSmall[random.nextInt(dischargeSmall.length)];
				direction = -1;
				plugged = 0;
				break;
			case 1: // fast discharge, screen on
				chargeSpeed = dischargeLarge[random.nextInt(dischargeLarge.length)];
				direction = -1;
				plugged = 0;
				break;
			case 2: // fast charge
				chargeSpeed = chargeLarge[random.nextInt(chargeLarge.length)];
				plugged = BatteryManager.BATTERY_PLUGGED_AC;
				break;
			case 3: // slow charge
				chargeSpeed = chargeSmall[random.nextInt(chargeSmall.length)];
				plugged = BatteryManager.BATTERY_PLUGGED_USB;
				break;
			default:
				chargeSpeed = 0;
				direction = 0;
				plugged = 0;
			}
			
			float chargeStep;
			long timeDelta;
			if(timePerStep == -1) {
				chargeStep = direction*0.01f;
				// With -1, each record moves the level by 0.01 and the time is derived, e.g. 0.01
				// / 0.1 per hour gives 360000 ms. Otherwise the time is fixed, e.g. 60000 ms at
				// 0.2 per hour adds about 0.0033.
				timeDelta = (long)(chargeStep/chargeSpeed*3600000);
			} else {
				timeDelta = timePerStep;
				chargeStep = chargeSpeed*(timePerStep/3600000f);
			}
			time += timeDelta;
			level += chargeStep;
			
			boolean screenOn = mode == 1;
			boolean wifiOn = level > 0.6f && level < 0.9f;
			boolean mobileOn = level > 0.4f && level < 0.6f;
			boolean bluetoothOn = level > 0.8f;
			addRecords.add(new UsageRecord( time, level, 3.3f+level, 25+30*level, plugged, BatteryManager.BATTERY_STATUS_UNKNOWN, screenOn, wifiOn, mobileOn, bluetoothOn ));
			
			// The level can pass the target by part of a step before this check sees it.
			if( chargeStep > 0 && level >= targetLevel || chargeStep < 0 && level <= targetLevel ) {
				levelStepIndex++;
				if(levelStepIndex >= levelSteps.length)
					levelStepIndex = 0;
				targetLevel = levelSteps[levelStepIndex];
				
				// random mode heading towards the new target level
				if( targetLevel < level ) {
					mode = random.nextInt(2);
				} else {
					mode = random.nextInt(2) + 2;
				}
			}
		}
		
		return addRecords;
	}
}
