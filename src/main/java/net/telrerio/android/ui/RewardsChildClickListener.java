package net.telrerio.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.model.GiftCard;
import net.telrerio.android.model.Reward;

/**
 * Handles a tap on a rewards list child. If the user has enough credits it opens BuyCardActivity
 * with the item's details; otherwise it shows a "not enough Credits" dialog.
 */
class RewardsChildClickListener implements ExpandableListView.OnChildClickListener {
	
	final RewardsFragment fragment;
	
	RewardsChildClickListener(RewardsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		GiftCard g = null;
		Reward r;
		
		// Groups 2 and above are rewards whose children are gift cards, e.g. group 3, child 0
		// gives that card plus its parent reward. In groups 0 and 1 each child is itself a reward.
		if (groupPosition > 1) {
			g = (GiftCard)fragment.rewardsAdapter.getChild(groupPosition, childPosition);
			r = (Reward)fragment.rewardsAdapter.getGroup(groupPosition);
		} else {
			r = (Reward)fragment.rewardsAdapter.getChild(groupPosition, childPosition);
		}
		
		Boolean notEnoughCredits = false;
		
		// gift card
		if (g != null) {					
			// Credits equal to the price are enough, e.g. 100 against a 100-credit card opens the
			// screen.
			if (DroidBountyApplication.getAppUser().getCredits() >= g.getCredits()) {
				Intent intent = new Intent(fragment.getActivity(), BuyCardActivity.class);					
				intent.putExtra("id", g.getId());
				intent.putExtra("name", g.getName());
				intent.putExtra("sold", g.isSold());
				intent.putExtra("credits", g.getCredits());
				intent.putExtra("imageUrl", r.getImageUrl());
				intent.putExtra("disclaimer", r.getLegalDisclaimer());
				// Gift cards are opened with request code 0 so a result comes back to the
				// fragment. Plain rewards below use startActivity and return no result.
				fragment.startActivityForResult(intent, 0);
			} else {
				notEnoughCredits = true;
			}
		}
		// reward without gift card choice 
		else if (r != null) {			
			// The reward's price is a string; Integer.parseInt throws NumberFormatException if it
			// is not a whole number.
			if (DroidBountyApplication.getAppUser().getCredits() >= Integer.parseInt(r.getCredits())) {
				Intent intent = new Intent(fragment.getActivity(), BuyCardActivity.class);					
				intent.putExtra("id", r.getId());
				intent.putExtra("name", r.getName());
				intent.putExtra("sold", false);
				intent.putExtra("credits", Integer.parseInt(r.getCredits()));
				intent.putExtra("imageUrl", r.getImageUrl());
				intent.putExtra("disclaimer", r.getLegalDisclaimer());		
				fragment.startActivity(intent);
			} else {
				notEnoughCredits = true;
			}				
		}		
		
		if (notEnoughCredits) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
	    	builder.setTitle("Sorry, you don't have enough Credits right now.");
	    	builder.setMessage("Complete some offers and come back when you have collected enough Credits");
	    	
			// add a button
			builder.setNegativeButton("Cancel", null);

   			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		// Always returns true, marking the click as handled even when only the dialog was shown.
		return true;
	}

}
