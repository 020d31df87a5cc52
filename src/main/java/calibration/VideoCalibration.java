/*
 * Video playback calibration with id 3 and record type 2, driving a VideoView supplied through
 * setVideoView from its stage hooks. Running starts the view, pause pauses it, and finish pauses
 * it and rewinds to the start. Errors from the view are swallowed, and with no view the hooks only
 * change the stage.
 */
package calibration;

import android.widget.VideoView;

public class VideoCalibration extends CalibrationTask
{

private static VideoCalibration instance;
private VideoView videoView;


private VideoCalibration()
{
    // singleton class
}


public static VideoCalibration getInstance()
{
    if(instance == null) {
        synchronized(VideoCalibration.class) {
            if(instance == null) {
                instance = new VideoCalibration();
            }
        }
    }
    return instance;
}

/**
 * Playback starts only if the view is set before markRunning; it is not started here.
 */
public void setVideoView(VideoView newVV)
{
	this.videoView = newVV;
}

@Override
public void pause()
{
    super.pause();

    if (videoView != null)
		try {
			videoView.pause();
		} catch (Exception e) {
		}

}


@Override
public void markRunning()
{
    super.markRunning();

	if (videoView != null)
		try {
			videoView.start();
		} catch (Exception e) {
		}
}


@Override
public void start()
{
    super.start();
}


@Override
public void markFinished()
{
    super.markFinished();

    if (videoView != null)
		try {
			videoView.pause();
			videoView.seekTo(0);
		} catch (Exception e) {
		}
}


@Override
public void adjustVolume()
{
}


@Override
public int getCalibrationId()
{
    return 3;
}


@Override
public int getRecordType()
{
    return 2;
}
}
