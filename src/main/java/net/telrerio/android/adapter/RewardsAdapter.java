/*
 * Feeds a vertical list of reward sections, where each row is a titled horizontal TwoWayView of
 * gift cards driven by its own GiftCardsAdapter. Rows come from allRewards: the constructor
 * appends topRewards and then rewards as they are, while setRewards folds topRewards into one
 * synthetic section built from GiftCards. Position 0 is always treated as the top-rewards section,
 * both for its title and for the flag passed to GiftCardsAdapter.
 */
package net.telrerio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.telrerio.android.R;
import net.telrerio.android.model.GiftCard;
import net.telrerio.android.model.Reward;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.fragments.RewardsFragment;

import org.lucasr.twowayview.TwoWayView;

public class RewardsAdapter extends BaseAdapter {

	protected ArrayList<Reward> topRewards;
	protected ArrayList<Reward> rewards;
	/**
	 * The backing list for every position; the constructor and setRewards both fill it with top
	 * entries first.
	 */
	private ArrayList<Reward> allRewards;

	protected Context context;
	private GiftCardsAdapter giftCardsAdapter;

	private RewardsFragment rewardsFragment;

	public RewardsAdapter(Context context, ArrayList<Reward> topRewards,
			ArrayList<Reward> rewards, RewardsFragment rewardsFragment) {
		this.context = context;
		this.topRewards = topRewards;
		this.rewards = rewards;
		allRewards = new ArrayList<Reward>();
		if (topRewards != null && topRewards.size() > 0) {
			allRewards.addAll(topRewards);
		}
		if (rewards != null && rewards.size() > 0) {
			allRewards.addAll(rewards);
		}

		this.rewardsFragment = rewardsFragment;
	}

	@Override
	public int getCount() {
		return allRewards.size();
	}

	@Override
	public Reward getItem(int pos) {
		return allRewards.get(pos);
	}

	@Override
	public long getItemId(int id) {
		return allRewards.get(id).getId();
	}

	class ViewHolder {
		public TwoWayView gcList;
		public TextView rewardTitle;

		public void fillHolderWithReward(Reward reward, int position) {
			if (position == 0) {
				rewardTitle.setText(R.string.top_rewards);
			} else {
				rewardTitle.setText(reward.getName());
			}
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final ViewHolder holder;

		Reward rewardData = allRewards.get(position);

		if (view == null) {

			view = LayoutInflater.from(context).inflate(
					R.layout.list_rewards_section, viewGroup, false);

			holder = new ViewHolder();

			holder.rewardTitle = (TextView) view
					.findViewById(R.id.sectionTitleTextView);
			ABOFontText.setRobotoLight(holder.rewardTitle, context);

			holder.gcList = (TwoWayView) view.findViewById(R.id.giftcard_list);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A new GiftCardsAdapter is made on every call, because a recycled row may have held
		// another section's cards.
		boolean isTopRewardSection = (position == 0);

		giftCardsAdapter = new GiftCardsAdapter(context,
				rewardData.getGiftCards(), rewardData, rewardsFragment,
				isTopRewardSection);
		holder.gcList.setAdapter(giftCardsAdapter);

		holder.fillHolderWithReward(rewardData, position);

		return view;
	}

	public void setRewards(ArrayList<Reward> rewards, ArrayList<Reward> topRewards) {
		allRewards.clear();

		this.rewards = rewards;
		
		if (topRewards != null && topRewards.size() > 0) {
			// Turns each top Reward into a GiftCard so the whole group renders as one section. The
			// code field carries the value and currency text; for example, value 10 and currency
			// "EUR" give "10 EUR".
			Reward topRewardSection = new Reward();
			topRewardSection.setName(context.getString(R.string.top_rewards));
			ArrayList<GiftCard> giftCards = new ArrayList<GiftCard>();
			for (Reward reward : topRewards){
				GiftCard gc = new GiftCard();
				gc.setId(reward.getId());
				gc.setName(reward.getName());
				gc.setCredits(reward.getCredits());
				gc.setIconMonochrome(reward.getIconMonochrome());
				gc.setCode(reward.getValue() + " " + reward.getCurrency());
				gc.setSold(reward.getSold());
				gc.setColor(reward.getColor());
				
				giftCards.add(gc); 
			}
			
			topRewardSection.setGiftCards(giftCards);
			allRewards.add(topRewardSection);
			// topRewards is stored only when non-empty, so an empty or null argument leaves the
			// previous field in place.
			this.topRewards = topRewards;
		}

		if (rewards != null && rewards.size() > 0) {
			allRewards.addAll(rewards);
		}
		notifyDataSetChanged();
	}
}
