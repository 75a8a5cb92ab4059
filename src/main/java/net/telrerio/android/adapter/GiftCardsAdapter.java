/*
 * Supplies gift card cells for an AdapterView, each showing a card's name, icon, tinted icon
 * background, credit price and sold marker. getView inflates a cell once and stores its views in a
 * ViewHolder set as the tag. It then refills the cell for each position through fillHolderWithGC.
 * A card counts as affordable when the app user's credits reach its price and it is not sold. The
 * same test styles the cell and gates the click, which passes the card, this adapter's Reward and
 * the icon's screen position to RewardsFragment.showBuyDialog.
 */
package net.telrerio.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.GiftCard;
import net.telrerio.android.model.Reward;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.fragments.RewardsFragment;

public class GiftCardsAdapter extends BaseAdapter {
    private final Context mContext;
    ArrayList<GiftCard> giftCards;
    Reward currentReward;

    RewardsFragment mRewardsFragment;

    /**
     * When false, each card's title is hidden and only the prize text shows its name.
     */
    boolean topReward;

    public GiftCardsAdapter(Context context,  ArrayList<GiftCard> giftCards, Reward currentReward, RewardsFragment rewardsFragment, boolean topReward) {
        mContext = context;
        this.giftCards = giftCards;
        this.currentReward = currentReward;
        this.mRewardsFragment = rewardsFragment;
        this.topReward = topReward;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no cells are requested.
        if(giftCards != null) {
            return giftCards.size();
        }
        return 0;
    }

    @Override
    public GiftCard getItem(int position) {
        return giftCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow a card when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        // Only a fresh cell is inflated, wired and given a click listener; a recycled cell reuses
        // the holder from its tag.
        if(view == null){

            view = LayoutInflater.from(mContext).inflate(R.layout.giftcards_card, parent, false);
            holder = new ViewHolder();
            holder.view = (RelativeLayout) view;
            holder.cardLayout = (RelativeLayout) view.findViewById(R.id.card_layout);

            holder.giftCardTitle = (TextView) view.findViewById(R.id.gcTitle);
            holder.giftCardDescription = (TextView) view.findViewById(R.id.gcDescription);
            ABOFontText.setRobotoLight(holder.giftCardDescription, mContext);
            holder.giftCardIcon = (ImageView) view.findViewById(R.id.gcIcon);
            holder.giftCardCredits = (TextView) view.findViewById(R.id.gcCredits);
            ABOFontText.setRobotoMedium(holder.giftCardCredits, mContext);
            holder.giftCardPrize = (TextView) view.findViewById(R.id.gcPrize);
            ABOFontText.setRobotoMedium(holder.giftCardPrize, mContext);
            holder.giftCardState = (ImageView) view.findViewById(R.id.state_image);



            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    // Reads the holder from the tag, so a recycled cell acts on the card it shows
                    // now. A null sold flag counts as unsold: 500 credits buy an unsold 500-credit
                    // card, while 499 do not. Taps on sold or unaffordable cards are ignored.
                    if(viewHolder != null && DroidBountyApplication.getAppUser().getCredits() >= viewHolder.giftCard.getCredits() && (viewHolder.giftCard.isSold() == null || !viewHolder.giftCard.isSold())){
                        int [] originaCoords = new int[2];

                        viewHolder.giftCardIcon.getLocationOnScreen(originaCoords);
                        Point point = new Point(originaCoords[0], originaCoords[1]);

                        mRewardsFragment.showBuyDialog(viewHolder.giftCard, currentReward, point);

                    }
                }
            });

            view.setTag(holder);
            holder.view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        holder.fillHolderWithGC(getItem(position));
        return  view;
    }

    class ViewHolder {
        public RelativeLayout view;
        public TextView giftCardTitle;
        public TextView giftCardDescription;
        public TextView giftCardCredits;
        public TextView giftCardPrize;
        public ImageView giftCardIcon;
        public ImageView giftCardState;
        public GiftCard giftCard;
        public RelativeLayout cardLayout;

        public void fillHolderWithGC(GiftCard giftCard){
            this.giftCard = giftCard;
            // A null card only clears the stored card, and the views keep their earlier content.
            if(giftCard != null) {

                this.giftCardTitle.setText(giftCard.getName());
                this.giftCardDescription.setVisibility(View.GONE);
                if(!topReward){
                    this.giftCardTitle.setVisibility(View.GONE);
                }else {
                    this.giftCardTitle.setVisibility(View.VISIBLE);
                }
                if(giftCard.getIconMonochrome() != null) {
                    Picasso.with(mContext).load(giftCard.getIconMonochrome()).into(this.giftCardIcon);
                } else {
                    // Cancelling matters for recycled cells: a pending load for an earlier card
                    // could finish later and overwrite the cleared image.
                    Picasso.with(mContext).cancelRequest(this.giftCardIcon);
                    this.giftCardIcon.setImageDrawable(null);
                }
                // The drawable is mutated before tinting so the color stays on this view's
                // background only. Color.parseColor accepts forms such as #RRGGBB and throws
                // IllegalArgumentException on anything it cannot parse.
                if(giftCard.getColor() != null){
                    this.giftCardIcon.setBackgroundResource(R.drawable.background_dialog_rounded);
                    ((GradientDrawable) this.giftCardIcon.getBackground().mutate()).setColor(Color.parseColor(giftCard.getColor()));

                } else {
                    this.giftCardIcon.setBackground(null);
                }
                this.giftCardPrize.setText(giftCard.getName());
                this.giftCardCredits.setText(String.valueOf(giftCard.getCredits()));
                // Same affordability test as the click handler, so highlighted cells are exactly
                // the ones that open the buy dialog.
                if(DroidBountyApplication.getAppUser().getCredits() >= giftCard.getCredits() && (giftCard.isSold() == null || !giftCard.isSold())){
                    this.giftCardCredits.setTextColor( mContext.getResources().getColor(R.color.points_color));
                    ABOFontText.setRobotoMedium(this.giftCardCredits, mContext);
                    this.cardLayout.setBackgroundResource(R.drawable.background_offers_banner);
                }else {
                    this.giftCardCredits.setTextColor(mContext.getResources().getColor(R.color.subtab_unselect_text_color));
                    ABOFontText.setRoboto(this.giftCardCredits, mContext);
                    this.cardLayout.setBackgroundResource(R.drawable.background_white_rounded);
                }

                // A null sold flag hides the sold marker, as for an unsold card.
                if(giftCard.isSold() != null && giftCard.isSold()){
                    this.giftCardState.setVisibility(View.VISIBLE);
                }else{
                    this.giftCardState.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Scales by the screen's physical horizontal dpi against the 160 dpi baseline; with xdpi
        // 320, 10 dp gives 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / 160.0F));
        return px;
    }
}
