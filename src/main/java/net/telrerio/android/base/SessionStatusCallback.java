/*
 * Handles Facebook session changes for ABOBaseActivity. When the session is OPENED, it keeps the
 * access token on the activity and in the private shared preferences. It then requests the user's
 * Graph profile asynchronously, stores the user id, and registers the user with putUser(true) if a
 * user auth token is already saved, or postUser() if not. When the login fails, it logs any
 * exception and dismisses the activity's progress dialog if it is showing. All other states are
 * only logged.
 */
package net.telrerio.android.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import net.telrerio.android.R;

/*
 * Callback for session changes.
 */
class SessionStatusCallback implements Session.StatusCallback {

	final ABOBaseActivity activity;

	SessionStatusCallback(ABOBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {

		Log.d("SPLASH_DEBUG", "Session STATE " + session.getState());
		// The state is read from the session itself, not from the state argument.
		if (session.getState() == SessionState.OPENED) {
			((ABOBaseActivity)activity).mFbAccessToken = session.getAccessToken();
			SharedPreferences sharedPref = activity.getSharedPreferences(
					activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();  
			editor.putString(activity.getString(R.string.fb_token_key), ((ABOBaseActivity)activity).mFbAccessToken);
			// commit writes synchronously, so the token is saved before the profile request
			// starts.
			editor.commit();//commit the values to device  
			Log.d("BASE_DEBUG", "Session TOKEN received");

			Request.newMeRequest(session, new Request.GraphUserCallback() {

				// callback after Graph API response with user object
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// A null user, as when the request fails, leaves the token stored but
					// registers no user and leaves any progress dialog showing.
					if (user != null) {

						((ABOBaseActivity)activity).mFbId = user.getId();
						Log.d("BASE_DEBUG", "User ID "
								+ ((ABOBaseActivity)activity).mFbId);

						SharedPreferences sharedPref = activity.getSharedPreferences(
								activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
						// Is there a lazy user already?
						String userAuthToken = sharedPref.getString(
								activity.getString(R.string.user_auth_token_key), null);
						
						
						Log.d("BaseActivity",
								"facebook login with existing lazy login");
					
						// A saved user auth token selects the update path; without one a new user
						// is posted.
						if (userAuthToken != null) {

							Log.d("BaseActivity",
									"facebook login with existing lazy login");
							activity.putUser(true);
						} else {

							Log.d("BaseActivity",
									"fresh facebook login without existing lazy login");
							activity.postUser();
						}
						
						
					}
				}
			}).executeAsync();

		} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {

			if (exception != null) {
				Log.e("BASE_DEBUG",
						"Facebook login failed with exception: "
								+ exception.toString());
			}
			// stop any eventual progressbar
			if (((ABOBaseActivity)activity).mProgressDialog != null
					&& ((ABOBaseActivity)activity).mProgressDialog
							.isShowing()) {
				((ABOBaseActivity)activity).mProgressDialog.dismiss();
			}

		}

	}
}
