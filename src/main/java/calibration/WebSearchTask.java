/*
 * Base for calibrations that produce random web search URLs, leaving id, record type and volume to
 * subclasses.
 */
package calibration;

import ch.garmevio.common.tools.Tools;

/**
 * Calibration task that generates random web search URLs.
 */
public abstract class WebSearchTask extends CalibrationTask {


    private static final String[] words = ("name,very,through,just,form,much,great,think,say,help,line,turn,differ"
            + ",move,right,too,does,tell,sentence,set,three,air,well,also,play,small,end,put,home,read"
            + ",hand,seaport,spell,add,even,land,here,must,big,high,such").split(",");
    private static final String[] subjects = ("calibration,phone,tablet,android,iphone,windows,linux,computer"
            + ",plane,jet,flower,road,water,stone,sunset,bike,car,truck,ship,transport,red,yellow,orangle,green,cyan")
            .split(",");
    private static final String[][] wordLists = new String[][]{words, subjects};
    private static final String[] searchPrefixes = new String[]{
            "http://www.google.com/search?q=",
            "http://images.google.com/search?tbm=isch&q="
    };

    protected WebSearchTask()
    {
        super();
    }


    public String buildSearchUrl()
    {

        // One random index picks both the prefix and its word list: 0 pairs plain search with
        // words, 1 pairs image search with subjects, so both arrays must keep the same length and
        // order.
        final int index = Tools.random.nextInt(searchPrefixes.length);
        // One to three words joined by '+', e.g. an image search with two words ends in q=car+red.
        final int length = Tools.random.nextInt(3) + 1;
        String query = "";
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                query += "+";
            }
            query += wordLists[index][Tools.random.nextInt(wordLists[index].length)];
         }
        return searchPrefixes[index] + query;
    }


}
