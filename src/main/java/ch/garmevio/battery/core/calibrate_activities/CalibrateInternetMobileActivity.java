/*
 * Web calibration screen for mobile data: it runs the mobile calibration task under its own title
 * and enables web content only while mobile data is connected.
 */
package ch.garmevio.battery.core.calibrate_activities;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import calibration.CalibrationTask;
import calibration.MobileCalibration;

public class CalibrateInternetMobileActivity extends WebCalibrateActivity {
  @Override
  protected boolean isWebContentEnabled() {
    return Tools.isMobileDataConnected();
  }

  @Override
  protected CalibrationTask getTest() {
    return MobileCalibration.getInstance();
  }

  @Override
  protected String getTitleText() {
    return getString(R.string.calibration_internet_mobile);
  }
}
