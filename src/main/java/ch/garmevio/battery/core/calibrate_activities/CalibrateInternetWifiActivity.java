/*
 * Web calibration screen for Wi-Fi: it runs the Wi-Fi calibration task under its own title and
 * enables web content only while Wi-Fi is connected.
 */
package ch.garmevio.battery.core.calibrate_activities;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import calibration.CalibrationTask;
import calibration.WifiCalibration;

public class CalibrateInternetWifiActivity extends WebCalibrateActivity {
  @Override
  protected boolean isWebContentEnabled() {
    return Tools.isWifiConnected();
  }

  @Override
  protected CalibrationTask getTest() {
    return WifiCalibration.getInstance();
  }

  @Override
  protected String getTitleText() {
    return getString(R.string.calibration_internet_wifi);
  }
}
