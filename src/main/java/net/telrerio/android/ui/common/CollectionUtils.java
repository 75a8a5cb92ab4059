/*
 * Returns one cheer phrase picked at random from a fixed list. Each call builds the list and a new
 * Random from scratch, so it keeps no state between calls and each phrase is equally likely.
 */
package net.telrerio.android.ui.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CollectionUtils {

    public static String getRandomCollectString() {

        List<String> texts = new ArrayList<>();

        texts.add("You rock!");
        texts.add("Sayyy whaaaat?");
        texts.add("Boomshakalaka");
        texts.add("Stay classy");
        texts.add("Suzanna Banana!");
        texts.add("Top Cheese!");
        texts.add("Wheehee!!");
        texts.add("Mmm Tasty!");
        texts.add("Chuck Norris");
        texts.add("Dude!!!");
        texts.add("Wunderbar!");
        texts.add("Ka Ching!");
        texts.add("Pay Day!");
        texts.add("No Way!!");
        texts.add("Parmigianno!");
        texts.add("Boomchickawahwah");

        // nextInt(size) yields indices 0 to size-1. With 16 entries, that is 0..15.
        int index = new Random().nextInt(texts.size());

        // The index is drawn from the list's size, so adding or removing phrases needs no other
        // change.
        return texts.get(index);

    }

}
