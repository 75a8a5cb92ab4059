/*
 * Sorts offers by ascending position using the position value's own compareTo; a null position on
 * the first offer throws.
 */
package net.telrerio.android.ui.common;

import java.util.Comparator;

import net.telrerio.android.model.Offer;

public class OfferPositionComparator implements Comparator<Offer> {
    @Override
    public int compare(Offer offerOne, Offer offerTwo) {
        return offerOne.getPosition().compareTo(offerTwo.getPosition());
    }
}
