package net.telrerio.android.ui.dialogs;

import net.telrerio.android.MainActivity;
import net.telrerio.android.model.Offer;

/**
 * The detail of the Bonuses section's invite row: taking it leads to the Invite section.
 */
public class ABOInviteDialog extends ABOBonusDialog {

    public static ABOInviteDialog newInstance(Offer offer, int rowY) {
        return withArguments(new ABOInviteDialog(), offer, rowY);
    }

    @Override
    protected void takeOffer(Offer offer) {
        closeDialog();
        ((MainActivity) getActivity()).showInviteFragment();
    }
}
