/*
 * Accepts an invitation code on the server by sending a POST to a path built from that code.
 * postInvitation puts the user token, API key and a timestamp in seconds into the body, together
 * with a signature over those three values stored under "vkey". The result reaches the
 * PostInviteCallback set with setInviteCallback, which must be set before the response arrives. A
 * 409 reply maps to one message string, and every other error maps to the invalid-code message.
 */
package net.telrerio.android.net.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONObject;

public class ABOInviteManager {

    private final static String TAG = "ABOInviteManager";

    private static ABOInviteManager mInstance;
    private Context mContext;

    private ABOInviteManager(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates one shared instance; later contexts are ignored.
     */
    public static ABOInviteManager getInstance(Context context) {
        if(mInstance == null)
            mInstance = new ABOInviteManager(context);

        return mInstance;
    }

    private PostInviteCallback inviteCallback;
    public void setInviteCallback(PostInviteCallback listener) {
        inviteCallback = listener;
    }

    public interface PostInviteCallback {
        void onPostInviteSuccessCallback();
        void onPostInviteFailedCallback(String message);
    }

    /**
     * The code is placed between these two parts unchanged; for example, "ABC123" gives
     * "api/v2/invitations/accept/ABC123.json".
     */
    private final static String POST_INVITATION_1 = "api/v2/invitations/accept/";
    private final static String POST_INVITATION_2 = ".json";

    public void postInvitation(String invitationCode) {
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        Map<String, String> params = new HashMap<>();

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String api_key = mContext.getResources().getString(R.string.api_key);
        String userAuthToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        long timestamp = System.currentTimeMillis()/1000;
        String hmac_req_secret = mContext.getString(R.string.hmac_request_secret);

        params.put("u",userAuthToken);
        params.put("a",api_key);
        params.put("timestamp",timestamp+"");

        // Computed before "vkey" is added, so the signature covers only the token, key and
        // timestamp entries.
        String vkey = HMACHelper.getHMACMapString(hmac_req_secret, params, true);
        // The body now has four entries: u, a, timestamp and vkey.
        params.put("vkey",vkey);

        VolleyHelper.getInstance(mContext, baseUrl).post(
                POST_INVITATION_1 + invitationCode + POST_INVITATION_2,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + response.toString());
                        // Any successful response counts as acceptance; its content is only
                        // logged.
                        inviteCallback.onPostInviteSuccessCallback();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error..." + error.getMessage());
                        // 409 Conflict: the invitation can no longer be accepted
                        if (error.networkResponse != null && error.networkResponse.statusCode == 409)
                            inviteCallback.onPostInviteFailedCallback(mContext.getString(R.string.invite_unavailable));
                        else inviteCallback.onPostInviteFailedCallback(mContext.getString(R.string.invalid_code));
                    }
                }
        );
    }

}
