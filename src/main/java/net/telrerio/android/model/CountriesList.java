/*
 * An ArrayList of GiftCard objects, adding nothing to the base list.
 */
package net.telrerio.android.model;

import java.util.ArrayList;

public class CountriesList extends ArrayList<GiftCard> {

}
