/*
 * Shows the gift-card rewards offered for one country, lets the user pick another country, and
 * starts card purchases. onCreateView builds the list with a country-picker footer, registers this
 * fragment as the card manager's callback, and asks for cards; the reply arrives in
 * onGetCardsSuccessCallback or onGetCardsFailedCallback, which fill the adapter and clear the
 * inProgress flag that blocks overlapping requests. The chosen country is kept in the activity's
 * private preferences and falls back to the app user's own country code. Purchases go through
 * buyGiftCard, and the server reply is turned into a dialog update, a VIP dialog or a snackbar.
 */
package net.telrerio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.MainActivity;
import net.telrerio.android.R;
import net.telrerio.android.adapter.RewardsAdapter;
import net.telrerio.android.model.Country;
import net.telrerio.android.model.GiftCard;
import net.telrerio.android.model.Reward;
import net.telrerio.android.model.RewardList;
import net.telrerio.android.net.managers.ABOCardManager;
import net.telrerio.android.ui.base.BaseFragment;
import net.telrerio.android.ui.common.ABOFontText;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.dialogs.ABORewardDialog;
import net.telrerio.android.ui.dialogs.ABOVIPDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both card-manager callback interfaces are served by this fragment once onCreateView has
 * registered it, so the callback methods below only receive replies after that point.
 */
public class RewardsFragment extends BaseFragment implements ABOCardManager.GetCardsCallback, ABOCardManager.PostBuyCardCallback
{

    /*
     * Layout Elements
     */
    protected RewardsAdapter rewardsAdapter;

    /**
     * Key under which the chosen country code is stored in the activity's private preferences;
     * onCreateView and getSelectedCountry read it, and setSelectedCountry writes it.
     */
    public static final String PREF_KEY_SELECTED_COUNTRY = "PREF_KEY_SELECTED_COUNTRY";
    private static final String TAG = "RewardsFragment";

    private View rootView;
    private ListView rewardsListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Most recently shown buy dialog, null until showBuyDialog runs; the login callbacks and the
     * purchase-result handling all act on this instance.
     */
    private ABORewardDialog dialog;
    private ABOCardManager cardManager;
    /**
     * Set to true just before the picker is shown and back to false by an item click or a cancel,
     * so repeated taps open only one picker.
     */
    private Boolean isCountryDialogVisible = false;
    /**
     * True from the start of a card request until either cards callback runs; while true,
     * requestGiftCards ignores new requests such as a pull-to-refresh during the first load.
     */
    private boolean inProgress = false;
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_rewards, container, false);
        // The tracker comes from the application object, which must be a DroidBountyApplication;
        // it is used only for the country-change event.
        mTracker = ((DroidBountyApplication) getActivity().getApplication()).getDefaultTracker();


        rewardsListView = (ListView) rootView.findViewById(R.id.rewardsView);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_rewards);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark,
            android.R.color.black, R.color.actionbar_gradient_light);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh uses the same request path, so a refresh started while a request
                // is running is dropped, and the spinner is stopped by that running request's
                // callback.
                requestGiftCards();
            }
        });

        // The fragment registers for both callbacks before the first request below, so the reply
        // to that request reaches it.
        cardManager = ABOCardManager.getInstance(getActivity());
        cardManager.setCardsCallback(this);
        cardManager.setPostBuyCardCallback(this);
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // "de" is kept only when there is no app user or reading the preference throws; otherwise
        // the stored choice wins, else the user's own code, e.g. nothing stored and a user code
        // "us" gives "us".
        String countryCode = "de";
        try
        {
            if (DroidBountyApplication.getAppUser() != null)
            {
                countryCode =  prefs.getString(PREF_KEY_SELECTED_COUNTRY, DroidBountyApplication.getAppUser().getCountryCode());
            }
        }
        catch (Exception e)
        {
            // The exception is swallowed and countryCode keeps the value it had before the failing
            // call.
            e.printStackTrace();
        }

        // The adapter starts with no rewards and is filled later by setRewards in the success
        // callback; it receives this fragment as its last argument.
        rewardsAdapter = new RewardsAdapter(getActivity(), null, null, this);
        rewardsListView.setAdapter(rewardsAdapter);

        // The footer holds the country label, flag and picker button and scrolls at the end of the
        // list.
        final View footerViewRewards = inflater.inflate(R.layout.rewards_list_footer, null);
        // Now Add the footer view to ListView
        rewardsListView.addFooterView(footerViewRewards);


        ABOFontText.setRobotoLight((TextView) footerViewRewards.findViewById(R.id.country_purchase), getActivity());
        LinearLayout countryButton = (LinearLayout) footerViewRewards.findViewById(R.id.spinner);
        final TextView text = (TextView) footerViewRewards.findViewById(R.id.country_name);
        // The label's name comes from the resource arrays, while the picker's names come from the
        // application's country list.
        text.setText(getCountryName(countryCode));

        final ImageView countryImage = (ImageView) footerViewRewards.findViewById(R.id.country_flag);
        setCountryFlagImage(countryCode, countryImage);
        countryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The footer's label and flag are passed along so the picker can update them after
                // a choice.
                onCountryButtonPressed(text, countryImage);

            }
        });

        // First fetch for the current country; it does nothing except log when there is no app
        // user.
        requestGiftCards();

        return rootView;
    }

    private String getCountryName(String countryCode)//finds the country name for the given country code, falling back to the first entry
    {
        //list of country names by country id
        String[] countriesNames = getResources().getStringArray(R.array.country_names);
        // The matching index is applied to the names array, so both arrays must be in the same
        // order; e.g. "GB" matching "gb" at index 3 returns names[3], and an unknown code such as
        // "zz" leaves position at 0.
        String[] countriesCodes = getResources().getStringArray(R.array.country_codes);
        int position = 0;
        for (int i = 0; i < countriesCodes.length; i++)
        {
            if (countriesCodes[i].toLowerCase(Locale.getDefault()).equalsIgnoreCase(countryCode.toLowerCase(Locale.getDefault())))
            {
                position = i;
                break;
            }
        }
        return countriesNames[position];

    }

    /*
     * Shows the buy dialog for a gift card
     */

    public void showBuyDialog(GiftCard giftcard, Reward reward, Point point)
    {

        // The dialog is shown through the child fragment manager, and each call replaces the
        // dialog field with the new instance.
        FragmentManager fm = getChildFragmentManager();
        dialog = ABORewardDialog.newInstance(giftcard, reward, point);
        dialog.show(fm, "fragment_buy_reward");
    }

    /*
     * Starts the Facebook login
     */

    public void connectWithFacebook()
    {
        ((MainActivity) getActivity()).facebookLoginClicked();
    }

    /*
     * Buy Gift Card function (Server)
     */

    public void buyGiftCard(GiftCard giftCard)
    {
        // The reply arrives later in onPostBuyCardSuccessCallback or onPostBuyCardFailedCallback.
        cardManager.postBuyCard(giftCard.getId());
    }

    /**
     * Switches the host activity to its my-rewards screen; the host must be a MainActivity or the
     * cast throws.
     */
    public void giftCardBought()
    {
        ((MainActivity) getActivity()).showMyRewardsFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with request code 0 is forwarded to the activity's fbLoginSuccess whatever the
        // result code is, provided the fragment is still attached.
        if (requestCode == 0)
        {
            if(getActivity() != null)
            {
                ((MainActivity) getActivity()).fbLoginSuccess();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /*
     * Request gift cards based in the country
     */

    private void requestGiftCards()
    {

        if (DroidBountyApplication.getAppUser() != null)
        {
            if (!inProgress)
            {
                inProgress = true;
                // The country is read fresh from preferences on every request, so a choice saved
                // by the picker just before its own call here is used.
                String countryCode = getSelectedCountry();
                cardManager.getGiftCards(countryCode);
            }
        }
        else
        {
            ABOLog.d(TAG, "WARNING, no user object!");
        }
    }

    /*
     * Set country dialog painter
     */

    public void onCountryButtonPressed(final TextView tv, final ImageView flagImage)
    {
        //needs to block that because user can press so fast and the dialog opens too many times.
        //With this flag we avoid that error.
        if (this.isCountryDialogVisible)
        {
            return;
        }

        // The picker builds its dialog on the activity, so nothing happens while the fragment is
        // not attached.
        if (isAdded())
        {
            // When the application has no country list, no dialog opens and the visibility flag
            // stays false.
            final ArrayList<Country> countriesList = DroidBountyApplication.getCountries();
            HashMap<String, String> mapCountry = new HashMap<>();
            ArrayList<String> listCountry = new ArrayList<>();

            if (countriesList != null)
            {

                //the dialog shows only the country names, so map each name back to its country code.
                for (int i = 0; i < countriesList.size(); i++)
                {
                    // If two entries share a name, the later code overwrites the earlier one in
                    // the map while both names stay in the list, so picking either gives the later
                    // code.
                    mapCountry.put(countriesList.get(i).getName(), countriesList.get(i).getCode());
                    listCountry.add(countriesList.get(i).getName());
                }

                final String[] countryNames = listCountry.toArray(new String[listCountry.size()]);
                final HashMap<String, String> countryMap = mapCountry;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
                builder.setTitle("Your Country");
                builder.setItems(countryNames, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        isCountryDialogVisible = false;
                        // which indexes countryNames, which has the same order as countriesList.
                        String name = countryNames[which];
                        String code = countryMap.get(name);

                        // The analytics event records the chosen name as action and its code as
                        // label before any other step runs.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Rewards_ChangeCountrySuccess").setAction(name)
                                .setLabel(code)
                                .build());

                        if (which >= countryNames.length || which >= countryNames.length)
                        {

                            return;
                        }

                        // The choice is saved before requestGiftCards runs, because that method
                        // reads the country back from preferences.
                        setSelectedCountry(code);

                        tv.setText(name);

                        tv.invalidate();
                        setCountryFlagImage(code, flagImage);

                        // The new country is requested only if no request is running; otherwise
                        // this call is ignored.
                        requestGiftCards();

                    }
                });
                // Dismissing with back or an outside tap must also clear the flag, or the picker
                // could never open again.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        isCountryDialogVisible = false;
                    }
                });
                // Set only when a dialog opens, so a tap that shows none does not block later ones.
                this.isCountryDialogVisible = true;
                builder.show();
            }
        }
    }

    /**
     * Maps a two-letter code, ignoring case, to a flag drawable, e.g. "DE" gives the Germany flag
     * and "gb" the UK flag; any code not listed keeps the default US flag.
     */
    public void setCountryFlagImage(String countryCode, ImageView countryImage)
    {
        /*
         * Country Flag for each country based in the country code.
		 */
        int resFlag = R.drawable.icn_flag_us;

        if (countryCode.equalsIgnoreCase("us"))
        {
            resFlag = R.drawable.icn_flag_us;
        }
        else if (countryCode.equalsIgnoreCase("gb"))
        {
            resFlag = R.drawable.icn_flag_uk;
        }
        else if (countryCode.equalsIgnoreCase("de"))
        {
            resFlag = R.drawable.icn_flag_germany;
        }
        else if (countryCode.equalsIgnoreCase("fr"))
        {
            resFlag = R.drawable.icn_flag_france;
        }
        else if (countryCode.equalsIgnoreCase("ca"))
        {
            resFlag = R.drawable.icn_flag_canada;
        }
        else if (countryCode.equalsIgnoreCase("it"))
        {
            resFlag = R.drawable.icn_flag_italy;
        }
        else if (countryCode.equalsIgnoreCase("se"))
        {
            resFlag = R.drawable.icn_flag_sweden;
        }
        else if (countryCode.equalsIgnoreCase("nl"))
        {
            resFlag = R.drawable.icn_flag_netherlands;
        }
        else if (countryCode.equalsIgnoreCase("no"))
        {
            resFlag = R.drawable.icn_flag_norway;
        }
        else if (countryCode.equalsIgnoreCase("au"))
        {
            resFlag = R.drawable.icn_flag_australia;
        }
        else if (countryCode.equalsIgnoreCase("at"))
        {
            resFlag = R.drawable.icn_flag_austria;
        }
        else if (countryCode.equalsIgnoreCase("ch"))
        {
            resFlag = R.drawable.icn_flag_switzerland;
        }
        else if (countryCode.equalsIgnoreCase("be"))
        {
            resFlag = R.drawable.icn_flag_belgium;
        }
        else if (countryCode.equalsIgnoreCase("dk"))
        {
            resFlag = R.drawable.icn_flag_denmark;
        }
        else if (countryCode.equalsIgnoreCase("fi"))
        {
            resFlag = R.drawable.icn_flag_finland;
        }
        else if (countryCode.equalsIgnoreCase("hu"))
        {
            resFlag = R.drawable.icn_flag_hungary;
        }
        else if (countryCode.equalsIgnoreCase("in"))
        {
            resFlag = R.drawable.icn_flag_india;
        }
        else if (countryCode.equalsIgnoreCase("ie"))
        {
            resFlag = R.drawable.icn_flag_ireland;
        }
        else if (countryCode.equalsIgnoreCase("mx"))
        {
            resFlag = R.drawable.icn_flag_mexico;
        }
        else if (countryCode.equalsIgnoreCase("es"))
        {
            resFlag = R.drawable.icn_flag_spain;
        }
        else if (countryCode.equalsIgnoreCase("tr"))
        {
            resFlag = R.drawable.icn_flag_turkey;
        }
        else if (countryCode.equalsIgnoreCase("bg"))
        {
            resFlag = R.drawable.icn_flag_bulgaria;
        }
        else if (countryCode.equalsIgnoreCase("hr"))
        {
            resFlag = R.drawable.icn_flag_croatia;
        }
        else if (countryCode.equalsIgnoreCase("cy"))
        {
            resFlag = R.drawable.icn_flag_cyprus;
        }
        else if (countryCode.equalsIgnoreCase("cz"))
        {
            resFlag = R.drawable.icn_flag_czechrepublic;
        }
        else if (countryCode.equalsIgnoreCase("ee"))
        {
            resFlag = R.drawable.icn_flag_estonia;
        }
        else if (countryCode.equalsIgnoreCase("gr"))
        {
            resFlag = R.drawable.icn_flag_greece;
        }
        else if (countryCode.equalsIgnoreCase("lv"))
        {
            resFlag = R.drawable.icn_flag_latvia;
        }
        else if (countryCode.equalsIgnoreCase("lt"))
        {
            resFlag = R.drawable.icn_flag_lithuania;
        }
        else if (countryCode.equalsIgnoreCase("lu"))
        {
            resFlag = R.drawable.icn_flag_luxemburg;
        }
        else if (countryCode.equalsIgnoreCase("mt"))
        {
            resFlag = R.drawable.icn_flag_malta;
        }
        else if (countryCode.equalsIgnoreCase("pl"))
        {
            resFlag = R.drawable.icn_flag_poland;
        }
        else if (countryCode.equalsIgnoreCase("pt"))
        {
            resFlag = R.drawable.icn_flag_portugal;
        }
        else if (countryCode.equalsIgnoreCase("ro"))
        {
            resFlag = R.drawable.icn_flag_romania;
        }
        else if (countryCode.equalsIgnoreCase("sk"))
        {
            resFlag = R.drawable.icn_flag_slovakia;
        }
        else if (countryCode.equalsIgnoreCase("si"))
        {
            resFlag = R.drawable.icn_flag_slovenia;
        }
        // The chosen drawable replaces the image on the given view, which is the footer's flag
        // image.
        countryImage.setImageResource(resFlag);
    }

    //show fb login status
    public void fbLoginFailed(boolean error)
    {
        // Nothing is shown unless the fragment is attached and the buy dialog is visible; then the
        // toast always appears and errorLoggedUser runs only when error is true.
        if (getActivity() != null)
        {
            if (dialog != null && dialog.isVisible())
            {
                Toast.makeText(getActivity(), R.string.card_error, Toast.LENGTH_LONG).show();

                if (error)
                {
                    dialog.errorLoggedUser();
                }
            }
        }
    }

    public void fbLoginSuccess()
    {
        if (getActivity() != null)
        {
            // Only a visible buy dialog is told about the successful login.
            if (dialog != null && dialog.isVisible())
            {
                //tell the dialog that the user is logged in to Facebook
                dialog.hideFacebookCard();
            }
        }
    }

    public void updateRewards()
    {
        if (getActivity() != null)
        {
            // The adapter refresh and the spinner stop run through runOnUiThread, so callers need
            // not be on the UI thread; nothing runs once the fragment is detached.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    rewardsAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                }

            });
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void setSelectedCountry(String country)
    {
        if (getActivity() != null)
        {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            // commit writes the value before returning, and the result is not checked.
            prefs.edit().putString(PREF_KEY_SELECTED_COUNTRY, country).commit();
        }
    }

    private String getSelectedCountry()
    {
        // When detached this returns an empty code, which requestGiftCards still passes to the
        // card manager.
        if (getActivity() != null)
        {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            String countryCode = prefs.getString(PREF_KEY_SELECTED_COUNTRY, DroidBountyApplication.getAppUser().getCountryCode());
            return countryCode;
        }
        else
        {
            return "";
        }
    }

    @Override
    public void onGetCardsSuccessCallback(RewardList rewardList)
    {
        // A null list is treated as an empty result, so the adapter is cleared rather than keeping
        // the previous country's cards.
        if (rewardList != null)
        {
            ABOLog.d(TAG, "onGetCardsSuccessCallback(), rewards: " + (rewardList.getRewards() != null ? rewardList.getRewards().size() : 0) + ", top: " + (rewardList.getTopRewards() != null ? rewardList.getTopRewards().size() : 0));
            rewardsAdapter.setRewards(rewardList.getRewards(), rewardList.getTopRewards());
        }
        else
        {
            rewardsAdapter.setRewards(new ArrayList<Reward>(), new ArrayList<Reward>());
        }
        // inProgress is cleared only after the refresh is scheduled, and from then on the next
        // request is allowed.
        updateRewards();
        inProgress = false;
    }

    @Override
    public void onGetCardsFailedCallback()
    {
        ABOLog.d(TAG, "onGetCardsFailedCallback()");
        // On failure the list keeps its previous contents and only the spinner and the flag are
        // reset.
        swipeRefreshLayout.setRefreshing(false);
        inProgress = false;
    }

    @Override
    public void onPostBuyCardSuccessCallback(JSONObject response)
    {
        ABOLog.d(TAG, "onRequestSuccess()");

        // User data is refreshed on every reply, before its status is looked at.
        if (getActivity() != null)
        {
            ((MainActivity) getActivity()).updateUserData();
        }
        if (response != null)
        {
            // A status of "error" with an "error" field shows that text, "pending" fetches the
            // user's card and updates the dialog, and any other status does nothing more, e.g.
            // {"status":"error"} alone has no visible effect.
            if (response.has("status"))
            {
                try
                {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("error") && response.has("error"))
                    {
                        String error = response.getString("error");
                        errorBuyAlert(error);
                    }
                    else if (status.equalsIgnoreCase("pending"))
                    {
                        // The user's card list is requested again, and the dialog is told the
                        // offer was bought without passing an offer object.
                        cardManager.getMyGiftCard();
                        dialog.offerBought(null);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A status or error field that cannot be read as a string falls back to the
                    // generic card error.
                    errorBuyAlert(null);
                }
            }
            else
            {
                errorBuyAlert(null);
            }
        }
        else
        {
            errorBuyAlert(null);
        }
    }

    @Override
    public void onPostBuyCardFailedCallback()
    {
        ABOLog.w(TAG, "onPostBuyCardFailedCallback()");
        // A failed purchase request shows the generic card error through errorBuyAlert.
        errorBuyAlert(null);
    }

    private void errorBuyAlert(String error)
    {
        // A reply that arrives after the user has left the screen shows nothing.
        if (!isAdded() || getView() == null)
        {
            return;
        }
        // The buy dialog is closed before any message, so the VIP dialog or the snackbar is what
        // remains on screen.
        dialog.closeDialog();
        if (error == null)
        {
            // A null error means no server text, so the generic card_error string is shown.
            error = getString(R.string.card_error);
        }

        // A server text containing "cash out more than" opens the VIP dialog instead of a
        // snackbar; any other text is shown as it is.
        if (error.contains("cash out more than"))
        {
            FragmentManager fm = getChildFragmentManager();
            // This local dialog shadows the field, so the stored buy dialog reference is left
            // unchanged.
            ABOVIPDialog dialog = ABOVIPDialog.newInstance();
            dialog.show(fm, "fragment_vip");
        }
        else
        {
            Snackbar
                    .make(getView(), error, Snackbar.LENGTH_LONG)
                    .show();
        }
    }
}
