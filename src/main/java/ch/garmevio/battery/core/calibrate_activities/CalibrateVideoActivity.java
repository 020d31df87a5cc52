/*
 * Video calibration screen that plays a bundled raw video in a looping VideoView inside a
 * full-size frame. createContentView hands the view to the video calibration task and loads the
 * clip, but playback starts only in switchWindow, after the base class has switched. Dimming is
 * off and automatic switching is on.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import calibration.CalibrationTask;
import calibration.VideoCalibration;

import com.bergamot.celltool.R;

public class CalibrateVideoActivity extends BaseCalibrateActivity {

  private VideoView videoView;
  private FrameLayout container;

  @Override
  protected View createContentView() {
    container = new FrameLayout(this);
    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    videoView = new VideoView(this);
    videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    ((VideoCalibration) getTest()).setVideoView(videoView);

    // Points at raw/calibrate_video inside this app's own package.
    Uri video = Uri.parse("android.resource://" + getPackageName() + "/raw/" + "calibrate_video");
    videoView.setVideoURI(video);

    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Looping keeps the video running for the whole test instead of stopping after one pass.
        mp.setLooping(true);
      }
    });

    container.addView(videoView);

    return container;
  }

  @Override
  protected CalibrationTask getTest() {
    return VideoCalibration.getInstance();
  }

  @Override
  protected String getTitleText() {
    return getString(R.string.calibration_video);
  }

  @Override
  protected boolean isDimmingAllowed() {
    return false;
  }

  @Override
  protected boolean isAutoSwitchEnabled() {
    return true;
  }

  @Override
  protected void switchWindow(int windowID) {
    super.switchWindow(windowID);
    // videoView is set in createContentView, so this depends on the content view having been
    // created first.
    videoView.start();
  }

  @Override
  protected void onTick() {
  }
}
