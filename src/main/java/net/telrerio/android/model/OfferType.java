package net.telrerio.android.model;

import java.io.Serializable;

/**
 * A kind of offer that the offer wall's meta data lists.
 */
public class OfferType implements Serializable {
}
