/*
 * Binds gift cards to list rows for a ListView, with a redeem button for accepted cards. Rows are
 * inflated once, their child views are cached in a GiftCardViewHolder stored as the row tag, and
 * they are re-filled from the giftCards list on every getView call. The list passed to the
 * constructor is shared with the ArrayAdapter superclass. reset clears that list and posts a
 * refresh to the UI thread, while setGiftCards swaps in another list without notifying.
 */
package net.telrerio.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

import net.telrerio.android.R;
import net.telrerio.android.model.GiftCard;

public class MyGiftCardsAdapter extends ArrayAdapter<GiftCard> {

	/**
	 * Child views looked up once when a row is inflated; the holder rides on the row's tag so
	 * recycled rows skip findViewById.
	 */
	static class GiftCardViewHolder {
		public TextView title;
		public TextView description;
		public ImageButton redeemButton;
		public SmartImageView imageView;
	}

	static final String TAG = "MyGiftCardsListAdapter";

	protected Context context;
	/**
	 * The constructor sets this to the same instance the superclass holds, so clearing it in reset
	 * empties the superclass data too.
	 */
	protected ArrayList<GiftCard> giftCards = new ArrayList<GiftCard>();

	/**
	 * Layout inflated for each new row; the constructor's textViewResourceId is used as a whole
	 * row layout, not a TextView id.
	 */
	protected int itemResourceId;

	public MyGiftCardsAdapter(Context context, int textViewResourceId,
			ArrayList<GiftCard> objects) {
		super(context, textViewResourceId, objects);
		this.giftCards = objects;

		this.context = context;
		this.itemResourceId = textViewResourceId;
	}

	/**
	 * The context must be an Activity, because reset casts it to post the refresh; any other
	 * Context throws ClassCastException.
	 */
	public void reset() {

		this.giftCards.clear();

		// Update ListAdapter on the main thread
		((Activity) this.context).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				notifyDataSetChanged();

			}
		});
	}

	@Override
	public GiftCard getItem(int i) {
	    // An index at or past the end returns null instead of throwing.
	    if(giftCards != null && i < giftCards.size()) {  
	        return giftCards.get(i);
	    } else {
	        return null;    
	    }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final GiftCard card = this.giftCards.get(position);
		View rowView = convertView;
		// A recycled view without a tag cannot supply a holder, so it is replaced by a freshly
		// inflated row.
		if (rowView == null || rowView.getTag() == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(itemResourceId, parent, false);
			GiftCardViewHolder viewHolder = new GiftCardViewHolder();
			viewHolder.title = (TextView) rowView
					.findViewById(R.id.titleTextView);
			viewHolder.description = (TextView) rowView
					.findViewById(R.id.descriptionTextView);
			viewHolder.redeemButton = (ImageButton) rowView
					.findViewById(R.id.redeemButton);
			viewHolder.imageView = (SmartImageView) rowView
					.findViewById(R.id.imageView);

			rowView.setTag(viewHolder);

		}
		LinearLayout myLinearLayout = (LinearLayout) rowView
				.findViewById(R.id.item_offer_view);

		// First and last cases
		if (myLinearLayout != null) {
			// Background follows position: with three cards, 0 gets the first-item drawable, 1 the
			// middle one and 2 the last; with one card, position 0 fails size > 1 and takes the
			// banner drawable.
			if (position == 0) {
				if (this.giftCards.size() > 1) {
					myLinearLayout
							.setBackgroundResource(R.drawable.background_first_list_item);
				} else {

					// this is the case where the list has a single item
					myLinearLayout
							.setBackgroundResource(R.drawable.background_offers_banner);
				}
			} else if (position == this.giftCards.size() - 1) {
				myLinearLayout
						.setBackgroundResource(R.drawable.background_rewards_last_item);
			} else {
				myLinearLayout
						.setBackgroundResource(R.drawable.background_rewards_item);
			}
		}

		// Fill the view
		GiftCardViewHolder holder = (GiftCardViewHolder) rowView.getTag();
		if (this.giftCards.size() > position) {

			final GiftCard giftCard = this.giftCards.get(position);
			// Any failure while filling is printed and the row is still returned partly filled. A
			// card without a state is shown as not accepted.
			try {
				holder.title.setText(giftCard.getName());
				if ("accepted".equalsIgnoreCase(giftCard.getState())) {
					holder.description.setText("Code: " + giftCard.getCode());
					holder.redeemButton.setVisibility(View.VISIBLE);
					// The listener is set again on every bind so the captured card matches the
					// row's current card after recycling.
					holder.redeemButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Log.d(TAG, "open redeem url: "
										+ giftCard.getRedeemLink());
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(giftCard.getRedeemLink()));
								// Opens the redeem link with ACTION_VIEW; if no installed app
								// handles it, the catch shows a dialog with only a Cancel button.
								context.startActivity(browserIntent);
							} catch (ActivityNotFoundException e) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setTitle("Error: invalid URL");
								builder.setMessage("Unable to open this URL: "
										+ giftCard.getRedeemLink());
								builder.setNegativeButton("Cancel", null);
								builder.show();
							}

						}
					});

				} else {
					holder.description.setText("State: " + giftCard.getState());
					// INVISIBLE keeps the button's space, so rows with and without the button
					// share one layout.
					holder.redeemButton.setVisibility(View.INVISIBLE);
				}

				if (giftCard.getIcon() != null) {
					holder.imageView.setImageUrl(giftCard.getIcon());
				} else {
					// Clears the image so a recycled row does not keep the previous card's icon.
					holder.imageView.setImageDrawable(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return rowView;

	}

	/**
	 * Only the reference read by getView and getCount changes; nothing is notified, so the caller
	 * must call notifyDataSetChanged.
	 */
	public void setGiftCards(ArrayList<GiftCard> giftCards) {
		this.giftCards = giftCards;
	}

	@Override
	public int getCount() {
		// The count comes from this field, so it follows any list set through setGiftCards.
		return this.giftCards.size();
	}

}
