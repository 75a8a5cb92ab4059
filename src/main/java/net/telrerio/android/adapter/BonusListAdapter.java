/*
 * Feeds a RecyclerView of bonus offers in which each row is an Offer, and the Offer id picks one
 * of three row kinds: a contest banner, a conditional-bonus banner or an ordinary offer card.
 * setOffers and addBannerContestItem add synthetic Offers that carry only a marker id. They change
 * the supplied list in place, and getItemViewType maps those ids back to row kinds. Tapping the
 * contest banner either opens its link or asks the user to join. Joining registers this adapter as
 * the contest manager's callback and shows a progress dialog. The success or failure callback then
 * reports back to the owning BonusesFragment.
 */
package net.telrerio.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.Contest;
import net.telrerio.android.model.Message;
import net.telrerio.android.model.Offer;
import net.telrerio.android.net.managers.ABOContestManager;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.ConditionalBonusUtils;
import net.telrerio.android.ui.common.RifficTextView;
import net.telrerio.android.ui.common.RoundedTransformation;
import net.telrerio.android.ui.common.SwipeDismissTouchListener;
import net.telrerio.android.ui.dialogs.ABOBonusDialog;
import net.telrerio.android.ui.dialogs.ABOInviteDialog;
import net.telrerio.android.ui.dialogs.MyProgressDialog;
import net.telrerio.android.ui.fragments.bonuses.BonusesFragment;
import net.telrerio.android.ui.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ABOContestManager.PostContestCallback {
    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder and onBindViewHolder switch on the
     * same values, so the three must stay distinct.
     */
    private static final int HEADER_TYPE = 0;
    private static final int OFFER_TYPE = 1;
    private static final int SPECIAL_MISSION_TYPE = 2;

    static final String TAG = "BonusListAdapter";
    /**
     * JSON keys and the expected status value read from the contest join reply in
     * onPostContestSuccessCallback.
     */
    private static final String STATUS_TAG = "status";
    private static final String OK_TAG = "ok";
    private static final String ERROR_TAG = "error";
    /**
     * OFFERS
     */
    protected ArrayList<Offer> offers;
    protected Context context;
    /**
     * CONTEST
     */
    private Contest contest = null;
    private ABOContestManager contestManager;
    /**
     * Created in joinContest on the first join and reused on later joins; both contest callbacks
     * dismiss it if it is showing.
     */
    private MyProgressDialog mProgressDialog;

    private BonusesFragment currentFragment;
    /**
     * The offer row last tapped; the click handler hides it before opening its dialog, and this
     * adapter never shows it again, so it is handed out through getCurrentView.
     */
    private View currentView;
    /**
     * Set by every HeaderViewHolder constructor, so it holds the most recently created banner
     * view; onPostContestSuccessCallback attaches a swipe-to-dismiss listener to it.
     */
    private View bannerView;

    public BonusListAdapter(BonusesFragment aboOffersFragment, Context context, ArrayList<Offer> offers) {
        this.currentFragment = aboOffersFragment;
        this.offers = offers;
        this.context = context;

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are requested before a list exists; the bind
        // methods index offers directly and only see positions below this count.
        if(offers != null && offers.size() > 0){
            return this.offers.size();
        }else{
            return  0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row kind comes from the id alone: the two banner ids are the ones given to the synthetic
        // rows from addBannerContestItem and setOffers, and every other id, including the invite
        // row's "-1", becomes an offer card.
        Offer  offer = offers.get(position);

        if (offer.getId().equals(Constants.ID_BONUSES_CONTEST_BANNER)) {
            return HEADER_TYPE;
        } else if (offer.getId().equals(Constants.ID_BONUSES_BANNER)){
            return SPECIAL_MISSION_TYPE;
        } else {
            return OFFER_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == HEADER_TYPE) {
            View v1 = inflater.inflate(R.layout.list_item_banner, parent, false);
            viewHolder = new HeaderViewHolder(v1);
        } else if (viewType == SPECIAL_MISSION_TYPE) {
            View v1 = inflater.inflate(R.layout.list_item_banner_conditional_bonus, parent, false);
            viewHolder = new SpecialMissionViewHolder(v1);
        } else {
            View v = inflater.inflate(R.layout.list_item_offer, parent, false);
            viewHolder = new OfferViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder's own view type, which matches getItemViewType for this
        // position; only offer cards need the position, while both banners read application-wide
        // state.
        switch (viewHolder.getItemViewType()) {
            case HEADER_TYPE:
                configureHeaderView((HeaderViewHolder) viewHolder);
                break;
            case OFFER_TYPE:
                configureOfferView((OfferViewHolder) viewHolder, position);
                break;
            case SPECIAL_MISSION_TYPE:
                configureSpecialMissionView((SpecialMissionViewHolder) viewHolder);
            default:
                break;
        }
    }


    private void configureOfferView(OfferViewHolder offerViewHolder, int position) {
        int creditsValue;
        // Backgrounds depend on place in the list: position 0 gets the first-item drawable, or the
        // single-card drawable when it is the only row; the last row gets the last-item drawable;
        // the rest get the middle drawable. With 3 rows, positions 0, 1 and 2 get first, middle
        // and last.
        Offer offer = offers.get(position);
        RelativeLayout relativeLayout = offerViewHolder.parentLayout;
        offerViewHolder.offer = offer;


        if (relativeLayout != null) {
            if (position == 0) {
                if(offers.size() > 1){
                    relativeLayout.setBackgroundResource(R.drawable.background_first_list_item);
                }else{
                    relativeLayout.setBackgroundResource(R.drawable.background_offers_banner);
                }
            }
            else if (position == offers.size() - 1) {
                relativeLayout.setBackgroundResource(R.drawable.background_rewards_last_item);
            }
            else {
                relativeLayout.setBackgroundResource(R.drawable.background_rewards_item);
            }
        }

        if(offers.size() > position){
            offerViewHolder.title.setText(offer.getTitle());
            offerViewHolder.description.setText(offer.getRequiredActions());
            ABOFontText.setRobotoLight(offerViewHolder.description, context);

            // Shown credits take the first positive value in this order: boosted credits, only for
            // an offer that is not promoted, then user credits, then base credits. For example,
            // boosted 0, user 120 and base 100 shows 120; boosted 200 on a promoted offer falls
            // through to user credits.
            if (offer.getBoostedCredits() > 0 && !offer.getPromoted()) {
                creditsValue = offer.getBoostedCredits();
            }
            else if (offer.getUserCredits() > 0){
                creditsValue = offer.getUserCredits();
            }
            else {
                creditsValue = offer.getCredits();
            }

            offerViewHolder.credits.setText(String.valueOf(creditsValue));
            ABOFontText.setRobotoMedium(offerViewHolder.credits, context);

            // The "-1" id marks the invite row built in setOffers, which is given no icon URL, so
            // a bundled drawable is loaded instead; both paths apply the same rounding and fit to
            // the view size.
            if (offer.getId().equalsIgnoreCase("-1")) {
                Picasso.with(context).load(R.drawable.btn_invite_bonus).transform(new RoundedTransformation(25)).fit().into(offerViewHolder.imageView);
            } else {
                Picasso.with(context).load(offer.getIcon()).transform(new RoundedTransformation(25)).fit().into(offerViewHolder.imageView);
            }

            // Reset on each bind because holders are recycled between rows.
            offerViewHolder.freeTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void configureHeaderView(HeaderViewHolder headerViewHolder) {
        // Adopts the application's stored contest only when it has a link or an image, replacing
        // any contest given to setContest; without an image nothing is loaded, so a recycled
        // banner keeps its earlier picture.
        Contest prevContest = DroidBountyApplication.getContest();
        if(prevContest != null && (prevContest.getLink() != null || prevContest.getImage() != null)) {
            contest = prevContest;
            if(contest.getImage() != null) {
                Picasso.with(context).load(contest.getImage()).into(headerViewHolder.bannerImageView);
            }
        }
    }

    private void configureSpecialMissionView(SpecialMissionViewHolder specialMissionViewHolder) {
        // Looks up the banner message again at bind time; setOffers adds this row only when such a
        // message existed, so both lookups are expected to agree.
        Message specialMessage = ConditionalBonusUtils.checkThereIsBannerMessage(DroidBountyApplication.getCurrentMessages());
        specialMissionViewHolder.rtvTitle.setText(String.valueOf(specialMessage.getContent().getTitle()));
        specialMissionViewHolder.rtvCredits.setText(String.valueOf(String.valueOf(specialMessage.getContent().getCredits())));
    }

    private void onContestBannerClick() {
        if ("api".equals(contest.getLinkType())) {
            getJoinDialog().show();
        } else if ("external".equals(contest.getLinkType())) {
            String link = contest.getLink();
            if(link != null) {
                if (!link.startsWith("https://") && !link.startsWith("http://")) {
                    link = "http://" + link;
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(i);
            }
        }
    }

    /**
     * Builds a fresh dialog on each call; only the positive button leads to joinContest, and the
     * negative button just closes it.
     */
    public AlertDialog getJoinDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setTitle(R.string.join_contest);
        builder.setMessage(R.string.join_contest_text);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                joinContest();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    private void joinContest(){
        // Registers this adapter as the shared manager's callback before posting, so the reply
        // arrives in onPostContestSuccessCallback or onPostContestFailedCallback.
        contestManager = ABOContestManager.getInstance(context);
        contestManager.setPostContestCallback(BonusListAdapter.this);

        if(contest.getLink() != null){
            // A hidden existing dialog is shown again; otherwise a new one is created only while
            // the fragment's activity is alive and not finishing. An already-showing dialog is
            // left as it is.
            if(mProgressDialog != null && !mProgressDialog.isShowing()){
                mProgressDialog.show();
            }else if((mProgressDialog == null || !mProgressDialog.isShowing()) && currentFragment.getActivity() != null && !currentFragment.getActivity().isFinishing()) {
                mProgressDialog = MyProgressDialog.show(currentFragment.getActivity(), "", "");
            }

            contestManager.postContest(contest.getLink());
        }
    }

    public void setOffers(ArrayList<Offer> offers) {

        // Keeps the given list and appends to it directly. The caller's list gains the
        // conditional-bonus row, only when a banner message exists, and then the invite row as the
        // last row. For example, 4 fetched offers become 6 rows with a message and 5 without.
        // Passing the same list again appends the extras again.
        this.offers = offers;

        Offer inviteOffer = new Offer("-1", null,
                context.getString(R.string.invite_title),
                250,
                0,
                context.getString(R.string.invite_description),
                null,
                null,
                false);
        Message specialMessage = ConditionalBonusUtils.checkThereIsBannerMessage(DroidBountyApplication.getCurrentMessages());
        if (specialMessage != null) {
            Offer specialOffer = new Offer();
            specialOffer.setId(Constants.ID_BONUSES_BANNER);
            this.offers.add(specialOffer);
        }
        this.offers.add(inviteOffer);
        notifyDataSetChanged();
    }

    public void setContest(Contest contest){
        this.contest = contest;
    }

    public View getCurrentView() {
        return currentView;
    }

    @Override
    public void onPostContestSuccessCallback(JSONObject o) {
        // The dialog is closed first, then the whole banner becomes swipe-dismissable and hides
        // itself when swiped away.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        bannerView.setOnTouchListener(new SwipeDismissTouchListener(bannerView, null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        bannerView.setVisibility(View.GONE);
                    }
                }));

        // Only index 0 is checked, because addBannerContestItem inserts the contest banner there;
        // removing it shifts every offer up one position before the refresh.
        if(offers.get(0) != null && offers.get(0).getId() != null && offers.get(0).getId().equals(Constants.ID_BONUSES_CONTEST_BANNER)){
            offers.remove(0);
        }
        notifyDataSetChanged();


        // Status and error stay null when missing, and a parse error is printed and then ignored.
        // An "ok" status asks the fragment to request bonuses again; otherwise a non-empty error
        // is shown, and a reply with neither does nothing more.
        String status = null;
        String errorMsg = null;
        try {
            if (o.has(STATUS_TAG)) {
                status = o.getString(STATUS_TAG);
            }
            if (o.has(ERROR_TAG)) {
                errorMsg = o.getString(ERROR_TAG);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (OK_TAG.equals(status)) {
            currentFragment.requestBonus(false);
        }
        else if (!TextUtils.isEmpty(errorMsg)) {
            currentFragment.showErrorMessage(errorMsg);
        }
    }

    @Override
    public void onPostContestFailedCallback() {
        // A failed request shows a fixed message instead of any server text.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        currentFragment.showErrorMessage(R.string.cant_join_contest);
    }

    public void addBannerContestItem(){
        // Inserts the banner marker at the top, shifting every offer down one position; each call
        // inserts another banner row.
        Offer bannerItem = new Offer();
        bannerItem.setId(Constants.ID_BONUSES_CONTEST_BANNER);
        offers.add(0, bannerItem);
        notifyDataSetChanged();
    }

    /**
     * Keeps the Offer bound last, which the click handler reads, so a recycled holder opens the
     * offer it currently shows.
     */
    public class OfferViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout parentLayout;
        private TextView title;
        private TextView description;
        private TextView credits;
        private ImageView imageView;
        private TextView freeTextView;
        private Offer offer;


        public OfferViewHolder(View itemView) {
            super(itemView);
            title = ((TextView)itemView.findViewById(R.id.titleTextView));
            description = ((TextView)itemView.findViewById(R.id.descriptionTextView));
            ABOFontText.setRobotoLight(description, context);
            credits = ((TextView)itemView.findViewById(R.id.creditsTextView));
            ABOFontText.setRobotoMedium(credits, context);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);

            freeTextView = (TextView)itemView.findViewById(R.id.freeTextView);
            freeTextView.setVisibility(View.INVISIBLE);
            parentLayout = (RelativeLayout) itemView.findViewById(R.id.list_item_offer_view);

            // Both branches record the row's screen position, hide the row and show a dialog in
            // the fragment's child fragment manager under the same tag. The invite row opens the
            // invite dialog, and any other offer opens the bonus dialog; only the vertical
            // coordinate is passed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(offer != null){
                        if(offer.getId().equalsIgnoreCase("-1")){
                            FragmentManager fm = currentFragment.getChildFragmentManager();
                            int[] coord = new int[2];
                            view.getLocationOnScreen(coord);

                            currentView = view;
                            currentView.setVisibility(View.INVISIBLE);

                            ABOInviteDialog.newInstance(offer, coord[1]).show(fm, "fragment_bonus_detail");
                        }
                        else {
                            FragmentManager fm = currentFragment.getChildFragmentManager();
                            int[] coord = new int[2];
                            view.getLocationOnScreen(coord);

                            currentView = view;
                            currentView.setVisibility(View.INVISIBLE);

                            ABOBonusDialog.newInstance(offer, coord[1]).show(fm, "fragment_bonus_detail");
                        }
                    }

                }
            });
        }
    }


    public class HeaderViewHolder extends RecyclerView.ViewHolder{
        private ImageView bannerImageView;

        public HeaderViewHolder(View headerView) {
            super(headerView);
            bannerImageView = (ImageView) headerView.findViewById(R.id.bannerImageView);


            // canDismiss returns false, so swipes on the image never dismiss the banner; after a
            // successful join, onPostContestSuccessCallback adds a dismissable listener on the
            // whole banner view.
            bannerImageView.setOnTouchListener(new SwipeDismissTouchListener(headerView, null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            return false;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            notifyDataSetChanged();
                        }
                    }));

            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContestBannerClick();
                }
            });


            // Each new header holder overwrites this field, so later callbacks act on the latest
            // banner created.
            bannerView = headerView;


        }
    }

    /**
     * Its two texts are filled from the current banner message in configureSpecialMissionView; the
     * holder itself attaches no listeners.
     */
    public class SpecialMissionViewHolder extends RecyclerView.ViewHolder{
        private RifficTextView rtvCredits;
        private RifficTextView rtvTitle;
        public SpecialMissionViewHolder(final View itemView) {
            super(itemView);
            rtvTitle = (RifficTextView) itemView.findViewById(R.id.rtv_bonus_banner_title);
            rtvCredits = (RifficTextView) itemView.findViewById(R.id.rtv_bonus_banner_credits);

        }
    }
}
