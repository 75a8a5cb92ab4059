/*
 * Drives an invite screen's RecyclerView whose rows are chosen by a list of view-type codes.
 * ENTER_CODE_TYPE rows let the user type a code and submit it, and INVITE_TYPE rows show the
 * user's own code with copy and share actions. onCreateViewHolder inflates one layout per code and
 * builds a holder that wires its listeners once, while onBindViewHolder only fills icons, texts
 * and the code. The holders are inner classes so their listeners can reach the adapter's context
 * and the InviteFragment, which receives each submitted code through sendInviteCode.
 */
package net.telrerio.android.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.ABOShareActions;
import net.telrerio.android.ui.fragments.account.InviteFragment;

public class InviteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	static final String TAG = "InviteListAdapter";
	protected Context context;
	
	/**
	 * Holds one entry per row, each being the view type (ENTER_CODE_TYPE or INVITE_TYPE) that row
	 * shows; it is never null after construction.
	 */
	private ArrayList<Integer> mItems;
	public static final int ENTER_CODE_TYPE = 1;
	public static final int INVITE_TYPE = 2;
	
	protected InviteFragment currentFragment;


	public InviteListAdapter(Context context, ArrayList<Integer> items, InviteFragment fragment){
		this.context = context;
		setItems(items);
		currentFragment = fragment;
	}

	/**
	 * Copies into a fresh list so later edits to the caller's list do not change the rows; a null
	 * or empty input gives an adapter with no rows.
	 */
	private void setItems(ArrayList<Integer> items) {
		mItems = new ArrayList<Integer>();
		if (items != null && !items.isEmpty()) {
			mItems.addAll(items);
		}
	}
	
	/**
	 * Submits the code when the text ends in a newline: every newline is stripped, the cleaned
	 * text is written back into the field, and the field is handed to the fragment's
	 * sendInviteCode. Text of length 1 is never checked, so a lone newline in an empty field does
	 * not submit. Example: "AB12\n" becomes "AB12" and is sent.
	 */
	private void checkForNewLine(CharSequence s, EditText codeText){
		//check if the last char is a new Line;
		boolean isENTERPressed = false;
		if (s.length() > 1){
			char lastChar = s.charAt(s.length() - 1); 
			isENTERPressed = (lastChar == '\n');
		}
		if (isENTERPressed){
			String text = codeText.getText().toString().replace("\n", "");
			codeText.setText(text);
			currentFragment.sendInviteCode(codeText);
		}
	}
	
	@Override
	public int getItemCount() {
		return (mItems == null) ? 0 : mItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Returns the stored type code for the row; for example, items [1, 2] give ENTER_CODE_TYPE
		// at position 0 and INVITE_TYPE at position 1.
		if (mItems != null && mItems.size() >= position) {
			return mItems.get(position);
		} else {
			return INVITE_TYPE;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

		View view;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RecyclerView.ViewHolder vch = null;

		// Only the two known type codes get a holder; any other code leaves vch null.
		switch (type) {
		case ENTER_CODE_TYPE:
			view = inflater.inflate(R.layout.card_enter_code, parent, false);
			vch = new CodeViewHolder(view);
			break;
		case INVITE_TYPE:
			view = inflater.inflate(R.layout.card_invite_friend, parent, false);
			vch = new InviteViewHolder(view);
			break;

		}
		return vch;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		// Dispatches on the holder's own type rather than re-reading mItems, so the cast matches
		// the class that onCreateViewHolder built for that type.
		switch (vh.getItemViewType()) {
		case ENTER_CODE_TYPE:
			CodeViewHolder codeHolder = (CodeViewHolder) vh;
			configureCodeView(codeHolder);
			break;
		case INVITE_TYPE:
			InviteViewHolder inviteHolder = (InviteViewHolder) vh;
			configureInviteView(inviteHolder);
			break;
		}
	}


	/**
	 * Fills the two detail rows of the enter-code card by looking up the same ids, detail_icon and
	 * detail_text, inside each row's own container.
	 */
	private void configureCodeView(CodeViewHolder holder) {



		ImageView detail1Icon;
		TextView detail1Text;
		ImageView detail2Icon;
		TextView detail2Text;
		// first row
		detail1Icon = (ImageView) holder.detailLayout1.findViewById(R.id.detail_icon);
		detail1Icon.setImageResource(R.drawable.icn_info_small_white);

		detail1Text = (TextView) holder.detailLayout1.findViewById(R.id.detail_text);
		detail1Text.setText(R.string.invite_click);

		// second row
		detail2Icon = (ImageView) holder.detailLayout2.findViewById(R.id.detail_icon);
		detail2Icon.setImageResource(R.drawable.icn_star_small_white);

		detail2Text = (TextView) holder.detailLayout2.findViewById(R.id.detail_text);
		detail2Text.setText(R.string.invite_credits);
	}

	/**
	 * Fills the same two detail rows as configureCodeView, then sets the title, the credit figure
	 * and the user's own invite code.
	 */
	private void configureInviteView(InviteViewHolder holder) {
		ImageView detail1Icon;
		TextView detail1Text;
		ImageView detail2Icon;
		TextView detail2Text;
		// first row
		detail1Icon = (ImageView) holder.detailLayout1.findViewById(R.id.detail_icon);
		detail1Icon.setImageResource(R.drawable.icn_info_small_white);

		detail1Text = (TextView) holder.detailLayout1.findViewById(R.id.detail_text);
		detail1Text.setText(R.string.invite_click);

		// second row
		detail2Icon = (ImageView) holder.detailLayout2.findViewById(R.id.detail_icon);
		detail2Icon.setImageResource(R.drawable.icn_star_small_white);

		detail2Text = (TextView) holder.detailLayout2.findViewById(R.id.detail_text);
		detail2Text.setText(R.string.invite_credits);



		TextView titleTextView = (TextView) holder.itemCodeLayout.findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.invite_title);

		TextView creditsTextView = (TextView) holder.itemCodeLayout.findViewById(R.id.creditsTextView);
		// The credit figure is the fixed text "250", not a value read from the user or any model.
		creditsTextView.setText("250");
		
		//set invite code
		if (DroidBountyApplication.getAppUser() != null){
			holder.codeEditText.setText(DroidBountyApplication.getAppUser().getInviteCode());
		}else{
			holder.codeEditText.setText("");
		}
	}

	/**
	 * Holds the enter-code card's views; its listeners are attached once here and submit whatever
	 * the field holds at the moment they fire.
	 */
	public class CodeViewHolder extends RecyclerView.ViewHolder {

		private EditText codeEditText;
		private Button goButton;
		private RelativeLayout itemCodeLayout;
		private LinearLayout detailLayout1;
		private LinearLayout detailLayout2;

		public CodeViewHolder(View itemView) {
			super(itemView);

			codeEditText = (EditText) itemView.findViewById(R.id.inviteCodeTextContent);
			
			// Enter in the field acts as a submit: onTextChanged sends the code through
			// checkForNewLine, and afterTextChanged removes a trailing newline from the editable.
			codeEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkForNewLine(s, codeEditText);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Uses the same length-above-1 rule as checkForNewLine. Deleting the newline
					// makes the watcher run again, and that pass stops because the last character
					// is no longer a newline.
					if (s.length() > 1){
						char lastChar = s.charAt(s.length() - 1); 
						boolean isENTERPressed = (lastChar == '\n');

						if (isENTERPressed){
							s.delete(s.length() - 1, s.length());
						}
					}
				}
			});
			itemCodeLayout = (RelativeLayout) itemView.findViewById(R.id.item_code);
			ABOFontText.setRobotoLight((TextView) itemCodeLayout.findViewById(R.id.descriptionTextView),context);

			detailLayout1 = (LinearLayout) itemView.findViewById(R.id.detail1);
			detailLayout2 = (LinearLayout) itemView.findViewById(R.id.detail2);

			goButton = (Button) itemView.findViewById(R.id.inviteGoButton);
			goButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The Go button submits the field as it is, without the newline stripping done
					// on Enter.
					currentFragment.sendInviteCode(codeEditText);
				}
			});
		}
	}

	/**
	 * Holds the invite card's views: the code field acts as a tap target for copying, and four
	 * buttons each open one share channel.
	 */
	public class InviteViewHolder extends RecyclerView.ViewHolder {

		private EditText codeEditText;
		private ImageButton facebookButton;
		private ImageButton twitterButton;
		private ImageButton whatsappButton;
		private ImageButton mailButton;
		private RelativeLayout itemCodeLayout;
		private LinearLayout detailLayout1;
		private LinearLayout detailLayout2;


		public InviteViewHolder(View itemView) {
			super(itemView);
			
			codeEditText = (EditText) itemView.findViewById(R.id.invite_code);
			ABOFontText.setRobotoMedium(codeEditText,context);
			
			// A tap copies the invite URL from ABOShareActions.getMyInviteUrl, not the text shown
			// in the field, and then confirms with a dialog.
			codeEditText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String codeToCopy = ABOShareActions.getMyInviteUrl();

					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("TelreRio invite", codeToCopy);

					if (clip != null && clipboard != null){
						clipboard.setPrimaryClip(clip);

						// notify user
						AlertDialog.Builder dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);

						dialog.setTitle("Success");
						dialog.setMessage("Your invite code has been copied to your clipboard!");

						dialog.setNegativeButton("OK", null);

						dialog.show();
					}

				}
			});

			itemCodeLayout = (RelativeLayout) itemView.findViewById(R.id.item_code);

			ABOFontText.setRobotoLight((TextView) itemCodeLayout.findViewById(R.id.descriptionTextView),context);

			detailLayout1 = (LinearLayout) itemView.findViewById(R.id.detail1);
			detailLayout2 = (LinearLayout) itemView.findViewById(R.id.detail2);

			facebookButton = (ImageButton) itemView.findViewById(R.id.facebook_button);
			
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each share button builds a fresh ABOShareActions on the fragment's activity
					// at click time instead of keeping one from construction.
					ABOShareActions shareActions = new ABOShareActions(currentFragment.getActivity());
					shareActions.shareFacebook();
				}
			});
			twitterButton = (ImageButton) itemView.findViewById(R.id.twitter_button);
			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ABOShareActions shareActions = new ABOShareActions(currentFragment.getActivity());
					shareActions.shareTwitter();
				}
			});
			
			whatsappButton = (ImageButton) itemView.findViewById(R.id.whatsapp_button);
			whatsappButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ABOShareActions shareActions = new ABOShareActions(currentFragment.getActivity());
					shareActions.shareWhatsApp();
				}
			});
			
			mailButton = (ImageButton) itemView.findViewById(R.id.mail_button);
			mailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ABOShareActions shareActions = new ABOShareActions(currentFragment.getActivity());
					shareActions.shareMail();
				}
			});

		}
	}

}
