/*
 * Shows a confirmation screen before a test that needs one; the request code in the intent selects
 * it, and only the mobile-traffic code is handled. The choice goes back to CalibrationCenter as
 * the activity result. Agreeing returns RESULT_OK, while cancelling or touching outside the
 * content returns a cancelled result, so the test does not start.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.activity.BaseActivity;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

public class CalibrationCenterWarning extends BaseActivity{
    
    private View rootLayout;
    private ImageView largeIcon;
    private TextView warningText;
    private Button agreeButton;
    
    private void bindViews(){
        rootLayout = findViewById(R.id.mRootlayout);
        largeIcon = (ImageView) findViewById(R.id.mLargeIcon);
        warningText = (TextView) findViewById(R.id.mText);
        agreeButton = (Button) findViewById(R.id.mAgreeButton);
    }
    
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calibration_center_warning);
        bindViews();
        int request = getIntent().getIntExtra(CalibrationCenter.EXTRA_INT_WARNING_REQUEST_CODE, CalibrationCenter.EXTRA_INT_WARNING_REQUEST_CODE_NONE);
        switch(request){
            case CalibrationCenter.EXTRA_INT_WARNING_REQUEST_CODE_MOBILE_TRAFFIC:
                // While roaming, a fixed message is shown and the agree button is hidden. Only
                // cancel or an outside touch remain, so CalibrationCenter never gets RESULT_OK for
                // this code.
                boolean isRoaming = Tools.isRoaming();
                largeIcon.setImageResource(R.drawable.image_money_warning);
                warningText.setText(isRoaming ? 
                            "This test will consume a lot of mobile traffic. It is forbidden in roaming to avoid big costs."
                        :   getString(R.string.mobile_traffic_warning_text));
                if(!isRoaming)
                    agreeButton.setText(R.string.mobile_traffic_warning_agree);
                else
                    agreeButton.setVisibility(View.GONE);
            break;
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside rootLayout's rectangle, compared in window coordinates, closes the
        // screen without setting a result, which the platform reports as RESULT_CANCELED. The
        // event is still dispatched normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final float eventX = event.getX(), eventY = event.getY();
            int[] location = new int[2];
            rootLayout.getLocationInWindow(location);
            if(eventX < location[0] || eventY < location[1] || 
                    eventX >= location[0]+rootLayout.getWidth() || eventY >= location[1]+rootLayout.getHeight())
                finish();
        }
        return super.dispatchTouchEvent(event);
    }
    
    public void onAgree(View view){
        setResult(RESULT_OK);
        finish();
    }
    
    public void onCancel(View view){
        setResult(RESULT_CANCELED);
        finish();
    }

}
