/*
 * Blends two packed ARGB colour integers for an animation. If an ArgbEvaluator is present, the
 * work is passed to it. Otherwise each of the four 8-bit channels is interpolated linearly and on
 * its own, then the channels are packed back into one int.
 */
package ch.garmevio.common.heavy;

import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;

public class ColorEvaluator implements TypeEvaluator {

    private ArgbEvaluator argbEvaluator;

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        if (argbEvaluator != null) {
            return argbEvaluator.evaluate(fraction, startValue, endValue);
        }
        else {
            // Each channel is shifted down and masked to 0..255, so the sign bit of an opaque
            // colour does not leak into alpha.
            int startA = (((int) startValue) >> 24) & 0xff;
            int startR = (((int) startValue) >> 16) & 0xff;
            int startG = (((int) startValue) >> 8) & 0xff;
            int startB = ((int) startValue) & 0xff;

            int endA = (((int) endValue) >> 24) & 0xff;
            int endR = (((int) endValue) >> 16) & 0xff;
            int endG = (((int) endValue) >> 8) & 0xff;
            int endB = ((int) endValue) & 0xff;

            // Each channel is start plus the difference times fraction, truncated. For example, at
            // fraction 0.5 from 0xFF000000 to 0xFFFFFFFF, alpha stays 255 and each colour channel
            // becomes 127, giving 0xFF7F7F7F.
            return ((startA + (int)(fraction * (endA - startA))) << 24) |
                          ((startR + (int)(fraction * (endR - startR))) << 16) |
                          ((startG + (int)(fraction * (endG - startG))) << 8) |
                          (startB + (int)(fraction * (endB - startB)));
        }
    }
}
