/*
 * Holds one shared instance of each of the three themes, created when the class loads, and looks
 * them up by the value their getName returns.
 */
package app.theme;

import java.util.ArrayList;
import java.util.List;

public class Themes {
    private static Theme classicTheme = new ClassicTheme();
    private static Theme turquoiseTheme = new TurquoiseTheme();
    private static Theme winterTheme = new WinterTheme();

    /**
     * Unknown names return null. A null name throws NullPointerException from the string switch.
     */
    public static Theme getThemeByName(String name) {
        switch (name) {
            case "Classic":
                return classicTheme;
            case "Winter":
                return winterTheme;
            case "Turquoise":
                return turquoiseTheme;
            default:
                return null;
        }
    }

    /**
     * Each call builds a new list, in the order Classic, Turquoise, Winter, holding the shared
     * instances.
     */
    public static List<Theme> getAllThemes(){
        List<Theme> list = new ArrayList<>(3);
        list.add(classicTheme);
        list.add(turquoiseTheme);
        list.add(winterTheme);
        return list;
    }

    public static Theme getDefaultTheme(){
        return classicTheme;
    }
}
