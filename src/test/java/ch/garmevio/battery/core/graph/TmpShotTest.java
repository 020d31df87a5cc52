package ch.garmevio.battery.core.graph;

import android.graphics.Bitmap;
import android.view.View;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.usage.UsageTesting;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotTest {
    @Test
    public void shot() throws Exception {
        UsageTesting.reset();
        Battery.send(57, 0, 28.5f, 3.9f);
        BatteryGraphActivityTest.fillHours(30);
        BatteryGraphActivity activity = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        activity.findViewById(R.id.mModeVoltage).performClick();
        activity.findViewById(R.id.mModeMore).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("size " + root.getWidth() + "x" + root.getHeight());
        Bitmap b = Tools.captureView(root);
        try (FileOutputStream out = new FileOutputStream("target/graph.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
