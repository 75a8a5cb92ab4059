/*
 * Shows a bonus offer's title, required actions, credits and icon in a card that starts at the
 * tapped row's height and slides up to its laid-out place. The offer and the row height travel in
 * the fragment arguments, which withArguments builds for this class and its subclasses. Taking the
 * offer goes through takeOffer, which subclasses override, and dismissing tells a Bonuses parent
 * that the dialog closed.
 */
package net.telrerio.android.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.fragments.bonuses.BonusesFragment;

/**
 * The detail of a bonus offer, opened from its row in the Bonuses section: its card slides up
 * from the row, and taking the offer hands it to the section.
 */
public class ABOBonusDialog extends ABOBaseDialog {

    private static final String ARG_OFFER = "offer";
    private static final String ARG_ROW_Y = "row_y";

    public static ABOBonusDialog newInstance(Offer offer, int rowY) {
        return withArguments(new ABOBonusDialog(), offer, rowY);
    }

    /**
     * Generic so each subclass gets its own type back; the offer is stored as Serializable and
     * rowY as an int, both read back in onCreateView.
     */
    protected static <T extends ABOBonusDialog> T withArguments(T dialog, Offer offer, int rowY) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_OFFER, offer);
        args.putInt(ARG_ROW_Y, rowY);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        defaultDialogSettings();
        // Used without a null check, so the offer must have been supplied through withArguments.
        final Offer offer = (Offer) getArguments().getSerializable(ARG_OFFER);
        View view = inflater.inflate(R.layout.dialog_offer_detail, container, false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(offer.getTitle());
        ((TextView) view.findViewById(R.id.descriptionTextView)).setText(offer.getRequiredActions());
        ((TextView) view.findViewById(R.id.creditsTextView)).setText(String.valueOf(offer.getCredits()));
        // Without an icon, the image view keeps what the layout gives it.
        if (offer.getIcon() != null) {
            Picasso.with(getActivity()).load(offer.getIcon()).into((ImageView) view.findViewById(R.id.imageView));
        }
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        view.findViewById(R.id.take_offer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeOffer(offer);
            }
        });
        View card = view.findViewById(R.id.offer_card);
        // rowY is reduced by statusBarHeight() to give the start offset. With rowY 600 and a 24 px
        // bar, the card starts 576 px below its place and then slides to 0 over 300 ms.
        card.setTranslationY(getArguments().getInt(ARG_ROW_Y) - statusBarHeight());
        card.animate().translationY(0).setDuration(300L);
        return view;
    }

    /**
     * Casts without a check, so this version needs a BonusesFragment parent.
     */
    protected void takeOffer(Offer offer) {
        ((BonusesFragment) getParentFragment()).openOffer(offer);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Checked here, unlike in takeOffer, so dismissing under another parent only skips the
        // notice.
        if (getParentFragment() instanceof BonusesFragment) {
            ((BonusesFragment) getParentFragment()).dialogClosed();
        }
    }
}
