/*
 * A card view that inflates a login layout into itself and switches between a login-button state
 * and an error state whose text can be tapped to open an email chooser. All three constructors
 * store the context and call init, so every field is set before any other method runs. Callers
 * take the button from getFbLoginButton to attach the login action, call fbLoginFailed on failure
 * and reset to return to the button state.
 */
package net.telrerio.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.telrerio.android.R;

public class fbLoginCard extends FrameLayout {

    private FrameLayout viewContainer;
    private LinearLayout notLogedInView;
    private LinearLayout fbLoginButton;
    private LinearLayout fbErrorViewsContainer;
    private LinearLayout fbLoginViewsContainer;
    private TextView tvHeader;
    private TextView tvMessage;

    /**
     * Used to load the error strings and to start the email chooser.
     */
    private Context mContext;

    public fbLoginCard(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public fbLoginCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public fbLoginCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    public void init(){

        // Inflated with no parent and then added as this card's only child, so setLogedIn can hide
        // it while the card itself stays attached.
        viewContainer = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.fb_login_card, null);
        notLogedInView = (LinearLayout) viewContainer.findViewById(R.id.fb_login_card_not_logged_ll);
        fbLoginButton = (LinearLayout) viewContainer.findViewById(R.id.fb_login_button);
        fbErrorViewsContainer = (LinearLayout) viewContainer.findViewById(R.id.fb_error_images_container);
        fbLoginViewsContainer = (LinearLayout) viewContainer.findViewById(R.id.fb_button_container);
        tvHeader = (TextView) viewContainer.findViewById(R.id.fb_login_card_header_tv);
        tvMessage = (TextView) viewContainer.findViewById(R.id.fb_login_card_message_tv);

        // The footer opens the email chooser in every state.
        TextView footerText = (TextView) viewContainer.findViewById(R.id.fb_login_card_footer_text);
        footerText.setOnClickListener(new emailListener());

        // Starting state: the login button shows and the error images stay hidden.
        notLogedInView.setVisibility(View.VISIBLE);

        fbLoginViewsContainer.setVisibility(View.VISIBLE);
        fbErrorViewsContainer.setVisibility(View.GONE);

        addView(viewContainer);

    }

    public void setMessage(String message){
        this.tvMessage.setText(message);
    }

    public void setHeaderText(String herderText){
        this.tvHeader.setText(herderText);
    }

    /**
     * Only the inner container's visibility changes; with GONE the card keeps its place in the
     * parent but shows nothing.
     */
    public void setLogedIn(boolean isLogedIn){

        if(isLogedIn){
            viewContainer.setVisibility(View.GONE);
        }
        else{
            viewContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Swaps the button for the error images, puts the error header and message from resources in
     * place, and makes the message open the email chooser.
     */
    public void fbLoginFailed(){
        fbLoginViewsContainer.setVisibility(View.GONE);
        fbErrorViewsContainer.setVisibility(View.VISIBLE);
        tvHeader.setText(mContext.getString(R.string.fb_login_card_error_header_text));
        tvMessage.setText(mContext.getString(R.string.fb_login_card_error_message_rewards));
        tvMessage.setOnClickListener(new emailListener());
    }

    /**
     * Restores the button state and leaves the message with no click listener; header and message
     * text stay as last set.
     */
    public void reset(){
        fbLoginViewsContainer.setVisibility(View.VISIBLE);
        fbErrorViewsContainer.setVisibility(View.GONE);
        tvMessage.setOnClickListener(new emailListener());
        tvMessage.setOnClickListener(null);
    }

    public LinearLayout getFbLoginButton(){
        return fbLoginButton;
    }

    /**
     * Builds a mailto ACTION_SENDTO intent with a fixed subject and shows it through a chooser.
     */
    private class emailListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Facebook Login Support");
            mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }
}
