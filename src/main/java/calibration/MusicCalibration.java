/*
 * Plays a looping bundled track during a calibration run and ties the player's life to the task's
 * stage hooks. Running creates the player on first use and starts it, pause pauses it, and finish
 * stops, releases and drops it so the next run builds a new one. Playback errors are swallowed.
 */
package calibration;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.base.application.AppBase;

import com.bergamot.celltool.R;

public class MusicCalibration extends CalibrationTask
{

private static MusicCalibration instance;
private MediaPlayer player;


private MusicCalibration()
{
    // singleton class
}


public static MusicCalibration getInstance()
{
    if(instance == null) {
        synchronized(MusicCalibration.class) {
            if(instance == null) {
                instance = new MusicCalibration();
            }
        }
    }
    return instance;
}


@Override
public void pause()
{
    super.pause();

    if (player != null)
        try {
            player.pause();
        } catch (Exception e) {
        }
}


@Override
public void markRunning()
{
    super.markRunning();

    // Volume is set right after creation, because adjustVolume returns early while player is null.
    if (player == null) {
        player = MediaPlayer.create(AppBase.getInstance(), R.raw.calibrate_music);
        player.setLooping(true);
        adjustVolume();
    }

    if (player != null)
        try {
            player.start();
        } catch (Exception e) {
        }
}


@Override
public void markFinished()
{
    super.markFinished();

    if (player != null) {
        try {
            player.stop();
        } catch (Exception e) {
        }

        try {
            player.release();
        } catch (Exception e) {
        }

        try {
            player = null;
        } catch (Exception e) {
        }
    }
}


@Override
public void adjustVolume()
{
    if (player == null)
        return;

    AudioManager audio = ((AudioManager)AppBase.getInstance().getSystemService(Context.AUDIO_SERVICE));
    int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Example: max 15 and current 5 give ratio log 10 / log 15 ≈ 0.85, diff ≈ 0.15, volume
    // 0.1/0.15 ≈ 0.67, squared ≈ 0.45. At full system volume log 0 is negative infinity, so volume
    // ends at 0.01; at zero system volume it ends at 1.
    double ratio = Math.log(maxVolume - currentVolume) / Math.log(maxVolume);


    float volume;
    float diff = 1 - (float)ratio;
    if (diff >= 1)
        volume = 0.1f;
    else if (diff <= 0.1f)
        volume = 1;
    else
        volume = 0.1f / diff;

    volume = volume * volume;
    player.setVolume(volume, volume);
}


/**
 * Fraction of the track played, from 0 to 1; it is 0 without a player or on error.
 */
public float getPlaybackProgress()
{
    float ret = 0;
    try {
        if (player != null)
            ret = (float)player.getCurrentPosition() / player.getDuration();
    } catch (Exception e) {
    }
    return ret;
}


@Override
public int getCalibrationId()
{
    return 2;
}


@Override
public int getRecordType()
{
    return 1;
}
}
