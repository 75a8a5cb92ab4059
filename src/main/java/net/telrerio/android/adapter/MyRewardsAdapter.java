/*
 * Binds each GiftCard the user owns to a row card showing credits, name, state, an optional redeem
 * code, the reservation date and a tinted icon. The fragment supplies the list through the
 * constructor or setMyRewards, and rejected cards link back to it for the FAQ. Every row uses the
 * one view type, so onBindViewHolder always takes the MYREWARD_TYPE branch. configureMyReward
 * rebuilds all per-row state, including listeners and visibility, because holders are reused
 * across positions.
 */
package net.telrerio.android.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.telrerio.android.R;
import net.telrerio.android.model.GiftCard;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.fragments.account.MyRewardsFragment;

public class MyRewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	static final String TAG = "MyRewardsAdapter";

	/**
	 * Shared with the caller rather than copied; getItemCount reads it live, and a null list gives
	 * zero rows.
	 */
	protected ArrayList<GiftCard> myRewards;
	protected Context context;
	private MyRewardsFragment myRewardsFragment;
	private static final int MYREWARD_TYPE = 0;

	public MyRewardsAdapter(Context context, ArrayList<GiftCard> myRewards,
			MyRewardsFragment myRewardsFragment) {
		this.myRewards = myRewards;
		this.context = context;
		this.myRewardsFragment = myRewardsFragment;
	}

	@Override
	public int getItemCount() {
		return ((myRewards == null ) || (myRewards.size() <= 0)) ? 0 : myRewards.size();
	}

	@Override
	public int getItemViewType(int position) {
		return MYREWARD_TYPE;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View view;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RecyclerView.ViewHolder vch = null;

		view = inflater.inflate(R.layout.list_item_myreward, parent, false);
		vch = new MyRewardsViewHolder(view);
		return vch;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		switch (vh.getItemViewType()) {
		case MYREWARD_TYPE:
			MyRewardsViewHolder holder = (MyRewardsViewHolder) vh;
			configureMyReward(holder, position);
			break;
		}
	}

	/**
	 * Swaps the list without notifying, so the caller must call notifyDataSetChanged for the rows
	 * to refresh.
	 */
	public void setMyRewards(ArrayList<GiftCard> myRewards){
		this.myRewards = myRewards;
	}

	private void configureMyReward(MyRewardsViewHolder holder, int position) {

		GiftCard reward = myRewards.get(position);
		holder.amount.setText(String.valueOf(reward.getCredits()));
		holder.name.setText(reward.getName());
		// A card without a state shows as rejected.
		holder.state.setText(String.valueOf(reward.getState()).toUpperCase(Locale.getDefault()));

		// States are matched case-insensitively. Each branch sets the click listener and clears it
		// for pending and accepted cards, so a recycled row that last showed a rejected card does
		// not keep its FAQ link.
		if ("pending".equalsIgnoreCase(reward.getState())){
			holder.stateImage.setImageResource(R.drawable.icn_reserved_grey);
			holder.stateText.setText(R.string.state_reserved);
			holder.stateText.setOnClickListener(null);
		}
		else if ("accepted".equalsIgnoreCase(reward.getState())){
			holder.stateImage.setImageResource(R.drawable.icn_successful_green);
			holder.stateText.setText(R.string.state_successful);
			holder.stateText.setOnClickListener(null);
		}
		else{
			holder.stateImage.setImageResource(R.drawable.icn_rejected_grey);
			holder.stateText.setText(Html.fromHtml("Your gift card was rejected.<br/>Visit the <font color=\"#3599dc\">FAQ</font> page for more info."));
			holder.stateText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					myRewardsFragment.showFAQRejectedCard();

				}
			});
		}


		// A null code hides the whole code block; otherwise the code is shown and becomes the
		// tap-to-copy target.
		if (reward.getCode() != null){
			holder.code.setText(reward.getCode());
			holder.codeLayout.setVisibility(View.VISIBLE);
		}
		else{
			holder.codeLayout.setVisibility(View.GONE);
		}

		// drop the "+hh:mm" offset before parsing
		String stringDate = reward.getReservedAt();
		try{
			// Cuts the text at the first '+': replacing '+' with 'L' and splitting on 'L' keeps
			// element 0, so a value of the form yyyy-MM-ddThh:mm:ss+hh:mm is parsed without its
			// offset.
			String[] splitDate = stringDate.replaceAll("\\+", "L").split("L");
			SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss",Locale.getDefault());
			Date date = formatFrom.parse(splitDate[0]);
			SimpleDateFormat formatTo = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
			
			String purchaseDateString = context.getString(R.string.purchase_date);
			holder.date.setText(purchaseDateString + " " + formatTo.format(date));
		}catch (ParseException e){
			ABOLog.d(TAG,"ParseException" + e.getLocalizedMessage());
		}

		// Picasso loads the monochrome icon asynchronously into the row's image view.
		Picasso.with(context)
		.load(reward.getIconMonochrome())
		.into(holder.imageView);

		// Replaces the background with a rounded shape and tints it. The color must be a string
		// Color.parseColor accepts, such as "#3599dc". When it is null the background is removed.
		if (reward.getColor() != null){
			// The drawable is mutated before tinting so this row gets its own copy of the shape
			// state, and the colour does not spread to other views using the same resource.
			holder.imageView.setBackgroundResource(R.drawable.background_dialog_rounded);

			((GradientDrawable)holder.imageView.getBackground().mutate()).setColor(Color.parseColor(reward.getColor()));
		}
		else{
			holder.imageView.setBackground(null);
		}

	}


	/**
	 * Keeps view references for one row, looked up once. Only the code view gets a listener here,
	 * because the state text's listener depends on the bound card.
	 */
	public class MyRewardsViewHolder extends RecyclerView.ViewHolder{
		public TextView amount;
		public TextView name;
		public ImageView imageView;
		public ImageView stateImage;
		public TextView state;

		public RelativeLayout codeLayout;
		public TextView code;
		public TextView date;
		public TextView stateText;

		public MyRewardsViewHolder(View view){
			super(view);

			amount = (TextView) view.findViewById(R.id.amount);

			name = (TextView) view.findViewById(R.id.titleTextView);
			ABOFontText.setRobotoLight(name,context);

			date = (TextView) view.findViewById(R.id.dateText); 


			imageView = (ImageView) view.findViewById(R.id.imageView);
			stateImage = (ImageView) view.findViewById(R.id.state_image);
			state = (TextView) view.findViewById(R.id.state);

			codeLayout = (RelativeLayout) view.findViewById(R.id.code_layout);
			code = (TextView) view.findViewById(R.id.code);

			code.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Copies the text currently shown in the code view, so it follows whichever
					// card the holder was last bound to.
					if (code.getText() != null){
						String codeToCopy = code.getText().toString();

						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("TelreRio invite", codeToCopy);

						if (clip != null && clipboard != null){
							clipboard.setPrimaryClip(clip);

							// notify user
							AlertDialog.Builder dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);

							dialog.setTitle("Success");
							dialog.setMessage("Your code has been copied to your clipboard!");

							dialog.setNegativeButton("OK", null);

							dialog.show();
						}
					}
				}
			});
			
			ABOFontText.setRobotoMedium(code,context);
			stateText = (TextView) view.findViewById(R.id.state_text);

		}
	}
}
