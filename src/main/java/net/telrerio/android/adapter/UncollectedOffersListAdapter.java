/*
 * Shows uncollected offers as cards, each with a collect button that hands the row's offer to
 * OfferListFragment.collectOffer. A ViewHolder is built once per inflated row and set as the tag
 * on both the row and its button. The button's single listener therefore reads the holder's
 * current offer at click time, and fillHolderWithOffer replaces that offer each time the row is
 * bound.
 */
package net.telrerio.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.ui.OfferListFragment;

public class UncollectedOffersListAdapter extends BaseAdapter {

	private final Context mContext;
	ArrayList<Offer> uncollectedOffers;
	/**
	 * Replaces the list without notifying observers; the caller has to trigger the refresh.
	 */
	public void setUncollectedOffers(ArrayList<Offer> uncollectedOffers) {
		this.uncollectedOffers = uncollectedOffers;
	}


	OfferListFragment mOffersFragment;
	public UncollectedOffersListAdapter(Context context,
			ArrayList<Offer> uncollectedOffers, OfferListFragment mOfferFagment) {
		this.mContext = context;
		this.uncollectedOffers = uncollectedOffers;
		this.mOffersFragment = mOfferFagment;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks for no rows.
		return this.uncollectedOffers !=null ? this.uncollectedOffers.size() : 0;
	}

	@Override
	public Offer getItem(int position) {
		// Unlike getCount, this does not guard against a null list.
		return this.uncollectedOffers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// view holder pattern
		ViewHolder holder = null;
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.uncollected_offer_card,
					parent, false);
			holder = new ViewHolder();
			holder.offerTitle = (TextView) convertView
					.findViewById(R.id.offerTitle);
			holder.offerDescription = (TextView) convertView
					.findViewById(R.id.offerDescription);
			holder.offerIcon = (SmartImageView) convertView
					.findViewById(R.id.offerIcon);
			holder.collectButton = (Button) convertView.findViewById(R.id.collectButton);
			
			// Created once per inflated row; it finds the offer through the holder tagged on the
			// button, not through a captured position.
			holder.collectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder mH = (ViewHolder)v.getTag();
					if(mH != null) {
						mOffersFragment.collectOffer(mH.offer);
					}
				}
			});

			convertView.setTag(holder);
			// Tagging the button with the holder is what lets the click listener reach the current
			// offer.
			holder.collectButton.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.fillHolderWithOffer(this.uncollectedOffers.get(position));
		return convertView;
	}

	class ViewHolder {
		public Offer offer;
		public TextView offerTitle;
		public TextView offerDescription;
		public SmartImageView offerIcon;
		public Button collectButton;

		
		
		public void fillHolderWithOffer(Offer offer) {
			
			// Set before the null check, so for a null offer the row keeps its old texts and icon
			// while a click passes null to collectOffer.
			this.offer = offer;
			
			// null check!
			if (offer != null) {
				offerTitle.setText(offer.getTitle());
				offerTitle.setTypeface(null,Typeface.BOLD);

				// Credits are shown with a leading plus sign, e.g. 50 becomes "+50".
				offerDescription.setText("+"+offer.getCredits());
				offerIcon.setImageUrl(offer.getIconUrl());
				
			}
		}

	}
}
