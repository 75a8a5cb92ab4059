/*
 * Returns true with 40 percent odds: nextInt(100) + 1 gives 1 to 100, and only 1 to 40 count as
 * true.
 */
package net.telrerio.android.ui.common;

import java.util.Random;

public class RandomUtils {

    public static boolean probability40Percent(){

        Random r = new Random();
        int chance = r.nextInt(100) + 1;

        if (chance <= 40){
            return true;
        }

        return false;

    }
}
