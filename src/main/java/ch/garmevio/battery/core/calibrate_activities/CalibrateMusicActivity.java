/*
 * Music calibration screen that fills the screen with a waveform and moves its playback marker on
 * each tick from the music task's progress. createContentView must run before onTick, since onTick
 * uses the view it creates. Dimming is allowed and automatic switching is off.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.view.View;
import android.widget.LinearLayout;

import ch.garmevio.battery.core.components.WaveformView;

import calibration.CalibrationTask;
import calibration.MusicCalibration;

import com.bergamot.celltool.R;

public class CalibrateMusicActivity extends BaseCalibrateActivity {
  private WaveformView calibrationView;

  @Override
  protected void onTick() {
    // Progress is read from the shared task each tick, so the view follows playback without a
    // timer of its own.
    float progress = MusicCalibration.getInstance().getPlaybackProgress();
    calibrationView.setPosition(progress);
  }

  @Override
  protected View createContentView() {
    calibrationView = new WaveformView(this);
    calibrationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    return calibrationView;
  }

  @Override
  protected CalibrationTask getTest() {
    return MusicCalibration.getInstance();
  }

  @Override
  protected String getTitleText() {
    return getString(R.string.calibration_music);
  }

  @Override
  protected boolean isDimmingAllowed() {
    return true;
  }

  @Override
  protected boolean isAutoSwitchEnabled() {
    return false;
  }
}
