/*
 * Static factories that build LightingColorFilters, which multiply each RGB channel by a colour
 * and then add a second colour; alpha in both colours is ignored.
 */
package ch.garmevio.common.heavy;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;

/** Provides useful ColorFilters */
public class ColorFilters {

	public static ColorFilter createBrightnessFilter(float factor){
        // The multiplier is grey at factor times 255. For example, factor 0.5 gives 127 per
        // channel and roughly halves brightness.
        int color = Color.rgb((int)(255*factor), (int)(255*factor), (int)(255*factor));
        return new LightingColorFilter(color, 0);
    }
    public static ColorFilter createDarkenFilter(int color, float factor){
        // Scales each channel of the given colour by factor, and this colour becomes the
        // multiplier.
        int colorRemaining = Color.rgb((int)(factor*Color.red(color)), (int)(factor*Color.green(color)), (int)(factor*Color.blue(color)));
        return new LightingColorFilter(colorRemaining, 0);
    }

    public static ColorFilter createColorFilter(int color){
    	return createLightingFilter(color, false);
    }
    
    public static ColorFilter createLightingFilter(int color, boolean invGreyAdd) {
    	int colorAdd = 0;
    	if (invGreyAdd) {
    		// Shifting right by two and masking each byte with 0x3F gives a quarter of every
    		// channel. Without the mask, bits from the next byte and the sign would leak in. For
    		// example, 0xFF8040C0 becomes 0x3F201030.
    		int gridGreyPart = (color>>2);
    		int gridGrey = gridGreyPart & 0x3F3F3F3F;
    		colorAdd = gridGrey;
    	}
    	return new LightingColorFilter(color, colorAdd);
    }

}
