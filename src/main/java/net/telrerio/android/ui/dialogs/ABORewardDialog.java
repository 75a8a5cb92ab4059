/*
 * Builds the gift-card reward dialog and animates it onto the screen. newInstance puts the gift
 * card, reward and list position into static fields. onCreateView reads those fields to fill texts
 * and colours, and parks the icon at the list position with the icon layout, footer and dialog
 * body off screen. On the first layout pass of rewardImage, its screen location is passed to
 * animateRewardPos, which moves the icon there and slides the other parts in. Purchase and
 * Facebook clicks go to the parent fragment, cast to RewardsFragment, and the public methods let
 * that parent change the dialog's state afterwards.
 */
package net.telrerio.android.ui.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.GiftCard;
import net.telrerio.android.model.Reward;
import net.telrerio.android.ui.animations.ResizeAnimation;
import net.telrerio.android.ui.base.ABOBaseActivity;
import net.telrerio.android.ui.base.ABOBaseDialog;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.fragments.RewardsFragment;

public class ABORewardDialog extends ABOBaseDialog {
    private static final String TAG = "ABORewardDialog";
    /**
     * Set true on the first layout callback of rewardImage so animateRewardPos runs once; the next
     * layout pass sees it set and removes the listener.
     */
    private boolean animated = false;
    private RelativeLayout boughtLayout;
    private ImageButton closeButton;
    private TextView creditsTextView;
    private LinearLayout detailLayout1;
    private TextView detailTitle;
    private RelativeLayout dialogLayout;
    /**
     * These three are static, not per instance, so every dialog reads whatever the latest
     * newInstance call stored.
     */
    private static GiftCard currentGiftCard;
    private static Reward currentReward;
    /**
     * Screen coordinates of the icon in the list; onCreateView places rewardIcon there, adding
     * statusBarHeight to y.
     */
    private static Point currentPosition;
    private LinearLayout downloadButton;
    private LinearLayout facebookLayout;
    private RelativeLayout footerLayout;
    private ImageView iconBg;
    private RelativeLayout iconLayout;
    private TextView loginFailedText;
    private TextView loginText;
    private View overlay;
    private LinearLayout purchaseLayout;
    private ImageView rewardIcon;
    private ImageView rewardImage;
    private TextView title;
    
    /**
     * Returns a dialog with no arguments of its own; the values go only to the static fields, and
     * a null gift card or reward makes onCreateView dismiss it.
     */
    public static ABORewardDialog newInstance(final GiftCard currentGiftCard, final Reward currentReward, final Point currentPosition) {
        final ABORewardDialog aboRewardDialog = new ABORewardDialog();
        ABORewardDialog.currentGiftCard = currentGiftCard;
        ABORewardDialog.currentReward = currentReward;
        ABORewardDialog.currentPosition = currentPosition;
        return aboRewardDialog;
    }
    
    /**
     * Picasso loads the monochrome icon into the view without blocking, so the image may arrive
     * after layout; with no gift card or icon the view keeps what it had.
     */
    private void loadIconImg(final ImageView imageView) {
        if (ABORewardDialog.currentGiftCard != null && ABORewardDialog.currentGiftCard.getIconMonochrome() != null) {
            Picasso.with(this.getActivity()).load(ABORewardDialog.currentGiftCard.getIconMonochrome()).into(imageView);
        }
    }
    
    // Moves the reward icon from its list position onto the dialog image and slides the dialog parts in
    private void animateRewardPos(final int[] array) {
        // The same fade-out runs on all five views, and fillAfter holds them at alpha 0 while the
        // icon moves.
        final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(100L);
        animation.setFillAfter(true);
        this.title.startAnimation(animation);
        this.creditsTextView.startAnimation(animation);
        this.detailTitle.startAnimation(animation);
        this.detailLayout1.startAnimation(animation);
        this.downloadButton.startAnimation(animation);
        // The target is rewardImage's screen y plus the status bar height, e.g. 400 + 24 gives
        // translationY 424, reached in 300 ms.
        final ObjectAnimator iconMoveY = ObjectAnimator.ofFloat(this.rewardIcon, "translationY", array[1] + this.statusBarHeight());
        iconMoveY.setDuration(300L);
        iconMoveY.start();
        // The listener is added after start() but still gets onAnimationEnd, because the move
        // finishes on later frames; only that callback does work, fading the texts back in over
        // 600 ms.
        iconMoveY.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(final Animator animator) {
            }
            
            public void onAnimationEnd(final Animator animator) {
                final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(600L);
                animation.setFillAfter(true);
                ABORewardDialog.this.title.startAnimation(animation);
                ABORewardDialog.this.creditsTextView.startAnimation(animation);
                ABORewardDialog.this.detailTitle.startAnimation(animation);
                ABORewardDialog.this.detailLayout1.startAnimation(animation);
                ABORewardDialog.this.downloadButton.startAnimation(animation);
            }
            
            public void onAnimationRepeat(final Animator animator) {
            }
            
            public void onAnimationStart(final Animator animator) {
            }
        });
        // X takes 100 ms against Y's 300 ms, so the icon reaches the image's column before its
        // row.
        final ObjectAnimator iconMoveX = ObjectAnimator.ofFloat(this.rewardIcon, "translationX", array[0]);
        iconMoveX.setDuration(100L);
        iconMoveX.start();
        // The sizes are read here, inside a layout callback, so both views are already measured;
        // setAnimation lets the resize start when rewardIcon is next drawn.
        final ResizeAnimation resizeAnimation = new ResizeAnimation(this.rewardIcon, this.rewardImage.getHeight(), this.rewardIcon.getHeight(), this.rewardImage.getWidth(), this.rewardIcon.getWidth());
        resizeAnimation.setDuration(300L);
        this.rewardIcon.setAnimation(resizeAnimation);
        // onCreateView set y to -2000 and the footer to screen height; animating translationY to 0
        // brings each back to its layout position over 600 ms.
        final ObjectAnimator iconLayoutSlide = ObjectAnimator.ofFloat(this.iconLayout, "translationY", 0.0f);
        iconLayoutSlide.setDuration(600L);
        iconLayoutSlide.start();
        final ObjectAnimator footerSlide = ObjectAnimator.ofFloat(this.footerLayout, "translationY", 0.0f);
        footerSlide.setDuration(600L);
        footerSlide.start();
        // Starts the dialog body one screen height down so the slide to translation 0 comes up
        // from the bottom edge.
        this.dialogLayout.setY(this.getScreenHeight());
        // onCreateView left it INVISIBLE so it cannot show at its layout position before the
        // slide.
        this.dialogLayout.setVisibility(View.VISIBLE);
        final ObjectAnimator dialogSlide = ObjectAnimator.ofFloat(this.dialogLayout, "translationY", 0.0f);
        dialogSlide.setDuration(600L);
        dialogSlide.start();
    }
    
    /**
     * dismissAllowingStateLoss does not throw when the host state is already saved, so callers may
     * close the dialog at any time.
     */
    public void closeDialog() {
        this.dismissAllowingStateLoss();
    }
    
    /**
     * Swaps the login prompt for the failure text that onCreateView hid with GONE.
     */
    public void errorLoggedUser() {
        this.loginFailedText.setVisibility(View.VISIBLE);
        this.loginText.setVisibility(View.GONE);
    }
    
    /**
     * Undoes the disabled state that onCreateView sets when no Facebook link is found, re-enabling
     * purchase and restoring full alpha.
     */
    public void hideFacebookCard() {
        this.facebookLayout.setVisibility(View.GONE);
        this.purchaseLayout.setClickable(true);
        this.downloadButton.setAlpha(1.0f);
        this.downloadButton.setEnabled(true);
        this.purchaseLayout.setAlpha(1.0f);
    }
    
    /**
     * A null text keeps the message the layout already has; each call sets a new keep_hunting
     * listener in place of the last one.
     */
    public void offerBought(final String text) {
        this.boughtLayout.setVisibility(View.VISIBLE);
        if (text != null) {
            ((TextView)this.boughtLayout.findViewById(R.id.reward_message)).setText(text);
        }
        ((Button)this.boughtLayout.findViewById(R.id.keep_hunting)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Dismisses before telling the parent, and a parent that is not a RewardsFragment
                // makes the cast throw ClassCastException.
                ABORewardDialog.this.dismissAllowingStateLoss();
                if (ABORewardDialog.this.getParentFragment() != null) {
                    ((RewardsFragment)ABORewardDialog.this.getParentFragment()).giftCardBought();
                }
            }
        });
    }
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Runs before the null check, so it applies even when the dialog dismisses itself at once.
        this.defaultDialogSettings();
        if (ABORewardDialog.currentReward == null || ABORewardDialog.currentGiftCard == null) {
            // With no reward or gift card there is nothing to show, so the dialog closes and
            // returns no view.
            this.dismiss();
            return null;
        }
        final View rootView = layoutInflater.inflate(R.layout.buy_reward, viewGroup);
        (this.closeButton = (ImageButton)rootView.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                ABORewardDialog.this.dismissAllowingStateLoss();
            }
        });
        this.rewardImage = (ImageView)rootView.findViewById(R.id.imageView);
        this.loadIconImg(this.rewardImage);
        // The cast needs background_dialog_rounded to inflate as a GradientDrawable;
        // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException on
        // others.
        if (ABORewardDialog.currentGiftCard != null && ABORewardDialog.currentGiftCard.getColor() != null) {
            this.rewardImage.setBackgroundResource(R.drawable.background_dialog_rounded);
            ((GradientDrawable)this.rewardImage.getBackground()).setColor(Color.parseColor(ABORewardDialog.currentGiftCard.getColor()));
        }
        // Fires on every layout pass: the first records rewardImage's screen position and starts
        // the animation, and the second removes the listener.
        this.rewardImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (ABORewardDialog.this.animated) {
                    ABORewardDialog.this.rewardImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else {
                    ABORewardDialog.this.animated = true;
                    final int[] array = new int[2];
                    ABORewardDialog.this.rewardImage.getLocationOnScreen(array);
                    ABORewardDialog.this.animateRewardPos(array);
                }
            }
        });
        (this.title = (TextView)rootView.findViewById(R.id.nameTextView)).setText(ABORewardDialog.currentReward.getName());
        (this.creditsTextView = (TextView)rootView.findViewById(R.id.creditsTextView)).setText(ABORewardDialog.currentGiftCard.getName());
        ABOFontText.setRobotoMedium(this.creditsTextView, this.getActivity());
        this.detailTitle = (TextView)rootView.findViewById(R.id.detailTitle);
        ABOFontText.setRobotoLight(this.detailTitle, this.getActivity());
        final TextView creditsButtonText = (TextView)rootView.findViewById(R.id.creditsButtonText);
        creditsButtonText.setText(String.valueOf(ABORewardDialog.currentGiftCard.getCredits()));
        ABOFontText.setRobotoMedium(creditsButtonText, this.getActivity());
        (this.footerLayout = (RelativeLayout)rootView.findViewById(R.id.footer)).setY(this.getScreenHeight());
        if (this.footerLayout != null) {
            final TextView versionText = (TextView)this.footerLayout.findViewById(R.id.abo_text);
            try {
                // footer_text is filled with versionName and versionCode; if the package is not
                // found the error is logged and the text stays as laid out.
                final PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
                versionText.setText(this.getString(R.string.footer_text, packageInfo.versionName, String.valueOf(packageInfo.versionCode)));
            }
            catch (PackageManager.NameNotFoundException ex) {
                ABOLog.e(TAG, "Error obtaining version name");
            }
        }
        this.iconBg = (ImageView)rootView.findViewById(R.id.icon_bg);
        this.iconLayout = (RelativeLayout)rootView.findViewById(R.id.icon_layout);
        this.overlay = rootView.findViewById(R.id.overlay);
        this.loadIconImg(this.iconBg);
        if (ABORewardDialog.currentGiftCard != null && ABORewardDialog.currentGiftCard.getColor() != null) {
            this.iconBg.setBackgroundResource(R.drawable.background_dialog_rounded);
            ((GradientDrawable)this.iconBg.getBackground()).setColor(Color.parseColor(ABORewardDialog.currentGiftCard.getColor()));
        }
        // Stays registered until iconBg has a drawable, which Picasso may set only after several
        // layout passes, and then makes the overlay as tall as iconBg.
        this.iconBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // size the overlay to the icon background once its image is loaded
                if (ABORewardDialog.this.iconBg.getDrawable() != null) {
                    ABORewardDialog.this.iconBg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)ABORewardDialog.this.overlay.getLayoutParams();
                    layoutParams.height = ABORewardDialog.this.iconBg.getMeasuredHeight();
                    ABORewardDialog.this.overlay.setLayoutParams(layoutParams);
                }
            }
        });
        // kept off screen until animateRewardPos slides it in
        this.iconLayout.setY(-2000.0f);
        (this.dialogLayout = (RelativeLayout)rootView.findViewById(R.id.dialog_layout)).setVisibility(View.INVISIBLE);
        this.rewardIcon = (ImageView)rootView.findViewById(R.id.reward_icon);
        if (ABORewardDialog.currentGiftCard != null && ABORewardDialog.currentGiftCard.getColor() != null) {
            this.rewardIcon.setBackgroundResource(R.drawable.background_dialog_rounded);
            ((GradientDrawable)this.rewardIcon.getBackground()).setColor(Color.parseColor(ABORewardDialog.currentGiftCard.getColor()));
        }
        this.loadIconImg(this.rewardIcon);
        // currentPosition is read without a null check, so newInstance must get a Point; x and y
        // use setX/setY, which act through translation.
        this.rewardIcon.setY(ABORewardDialog.currentPosition.y + this.statusBarHeight());
        this.rewardIcon.setX(ABORewardDialog.currentPosition.x);
        // The first detail row gets a small info icon and the approval text.
        this.detailLayout1 = (LinearLayout)rootView.findViewById(R.id.detail1);
        ((ImageView)this.detailLayout1.findViewById(R.id.detail_icon)).setImageResource(R.drawable.icn_info_small_white);
        ((TextView)this.detailLayout1.findViewById(R.id.detail_text)).setText(R.string.approval_reward);
        this.downloadButton = (LinearLayout)rootView.findViewById(R.id.downloadAppButton);
        // Passes the static gift card to the parent's buyGiftCard; with no parent fragment the
        // click does nothing.
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (ABORewardDialog.this.getParentFragment() != null) {
                    ((RewardsFragment)ABORewardDialog.this.getParentFragment()).buyGiftCard(ABORewardDialog.currentGiftCard);
                }
            }
        });
        this.facebookLayout = (LinearLayout)rootView.findViewById(R.id.facebook_login);
        ((RelativeLayout)rootView.findViewById(R.id.facebook_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (ABORewardDialog.this.getParentFragment() != null) {
                    ((RewardsFragment)ABORewardDialog.this.getParentFragment()).connectWithFacebook();
                }
            }
        });
        this.loginText = (TextView)rootView.findViewById(R.id.login_text);
        this.loginFailedText = (TextView)rootView.findViewById(R.id.login_failed_text);
        // GONE, so the failure text takes no space until errorLoggedUser shows it.
        this.loginFailedText.setVisibility(View.GONE);
        this.purchaseLayout = (LinearLayout)rootView.findViewById(R.id.purchase_layout);
        // Purchase is allowed if either the app user's flag or the host activity, which must be an
        // ABOBaseActivity, reports a Facebook link; otherwise the purchase area is dimmed to 0.5,
        // made unclickable and the download button disabled, while the Facebook card stays.
        if (!DroidBountyApplication.getAppUser().getConnectedWithFacebook() && !((ABOBaseActivity)this.getActivity()).isFacebookConnected()) {
            this.purchaseLayout.setClickable(false);
            this.purchaseLayout.setAlpha(0.5f);
            this.downloadButton.setEnabled(false);
        }
        else {
            this.purchaseLayout.setAlpha(1.0f);
            this.facebookLayout.setVisibility(View.GONE);
        }
        // Kept as the layout defines it until offerBought makes it visible.
        this.boughtLayout = (RelativeLayout)rootView.findViewById(R.id.reward_bought);
        return rootView;
    }
}
