/*
 * Supplies a pager with one ColorSchemeFragment per theme from ColorSchemes.getAllSchemes(),
 * building each fragment on its first request and caching it in a list that runs parallel to the
 * theme list. The theme reaches its fragment through the arguments bundle under the key "scheme",
 * and indexOfScheme maps a theme name back to a page position.
 */
package ch.garmevio.battery.core.color_schemes_preference;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.chart.colors.ColorSchemes;
import app.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BatterySchemePagerAdapter extends FragmentStatePagerAdapter {

    private List<Theme> schemes = ColorSchemes.getAllSchemes();
    /**
     * Pre-filled with nulls to the theme count so that set and get work at every page index; a
     * null marks a fragment that has not been built yet.
     */
    private List<Fragment> fragments = new ArrayList<>(Collections.nCopies(schemes.size(), null));

    public BatterySchemePagerAdapter(FragmentManager fragmentManager) {

        super(fragmentManager);
    }

    @Override
    public int getCount() {

        return schemes.size();
    }

    @Override
    public Fragment getItem(int index) {
        
        if(fragments.get(index) == null) {
            // Inject scheme in arguments

            Bundle args = new Bundle();
            args.putParcelable("scheme", schemes.get(index));
    
            Fragment fragment = new ColorSchemeFragment();
            fragment.setArguments(args);
            
            fragments.set(index, fragment);
        }
        
        return fragments.get(index);
    }
    
    public int indexOfScheme(String name) {
        for(int i = 0; i < schemes.size(); i++) {
            // The first matching name wins, and -1 is returned when none match.
            if(schemes.get(i).getName().equals(name)) {
                return i;
            }
        }
        
        return -1;
    }
}
