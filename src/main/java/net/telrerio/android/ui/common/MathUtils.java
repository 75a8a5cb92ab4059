/*
 * Clamps a value into low to high: below low yields low, above high yields high, and anything else
 * is returned unchanged; for example, 7 with 0 and 5 gives 5.
 */
package net.telrerio.android.ui.common;

class MathUtils {
    static float constrain(float amount, float low, float high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    static int constrain(int amount, int low, int high) {
        return amount < low ? low : (amount > high ? high : amount);
    }
}
