/*
 * Singleton Wi-Fi web search calibration with id 4 and record type 3, created lazily under a class
 * lock; volume adjustment does nothing.
 */
package calibration;

public class WifiCalibration extends WebSearchTask
{

private static WifiCalibration instance;


private WifiCalibration()
{
    // singleton class
}


public static WifiCalibration getInstance()
{
    if(instance == null) {
        synchronized(WifiCalibration.class) {
            if(instance == null) {
                instance = new WifiCalibration();
            }
        }
    }
    return instance;
}


@Override
public int getCalibrationId()
{
    return 4;
}


@Override
public int getRecordType()
{
    return 3;
}


@Override
public void adjustVolume() {}
}
