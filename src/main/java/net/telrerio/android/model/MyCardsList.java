/*
 * A named ArrayList of GiftCard that adds no members of its own.
 */
package net.telrerio.android.model;

import java.util.ArrayList;

public class MyCardsList extends ArrayList<GiftCard> {
}
