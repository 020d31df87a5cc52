/*
 * Singleton mobile-data web search calibration with id 5 and record type 4, created lazily under a
 * class lock; volume adjustment does nothing.
 */
package calibration;

public class MobileCalibration extends WebSearchTask
{

private static MobileCalibration instance;


private MobileCalibration()
{
    // singleton class
}


public static MobileCalibration getInstance()
{
    if(instance == null) {
        synchronized(MobileCalibration.class) {
            if(instance == null) {
                instance = new MobileCalibration();
            }
        }
    }
    return instance;
}


@Override
public int getCalibrationId()
{
    return 5;
}


@Override
public int getRecordType()
{
    return 4;
}


@Override
public void adjustVolume() {}
}
