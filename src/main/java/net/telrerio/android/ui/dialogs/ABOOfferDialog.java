package net.telrerio.android.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.telrerio.android.model.Offer;
import net.telrerio.android.ui.fragments.targets.DownloadsFragment;

/**
 * The detail of an offer of the Offers and Videos pages: its card takes the place of the tapped
 * row, which hides until the dialog closes, and taking the offer hands it to the page.
 */
public class ABOOfferDialog extends ABOBonusDialog {

    private View rowView;

    /**
     * rowY is the row's top on the screen, and labelHeight the height of a promoted row's label
     * above its card.
     */
    public static ABOOfferDialog newInstance(Offer offer, int rowY, int labelHeight, View rowView) {
        ABOOfferDialog dialog = withArguments(new ABOOfferDialog(), offer, rowY + labelHeight);
        dialog.rowView = rowView;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rowView != null) {
            rowView.setVisibility(View.INVISIBLE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void takeOffer(Offer offer) {
        ((DownloadsFragment) getParentFragment()).openOffer(offer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getParentFragment() instanceof DownloadsFragment) {
            ((DownloadsFragment) getParentFragment()).dialogClosed();
        }
    }
}
