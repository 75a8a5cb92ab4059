/*
 * Covers three services reached from the main screen. The first test checks that the options menu
 * opens the FAQ and the contact screen, with the user's details in the support configuration. The
 * second checks the background service that fetches offers kept for the lock screen, and that the
 * server refuses a request signed with another key pair. The third checks the campaign manager's
 * request. The lock-screen test wires the services by hand: it sets a connected network, binds the
 * spice service and runs the intent service's handler and timer task through reflection. It then
 * reads the kept offers from a static field of the application.
 */
package net.telrerio.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import net.telrerio.android.model.OfferList;
import net.telrerio.android.net.BackgroundIntentService;
import net.telrerio.android.net.JsonSpiceService;
import net.telrerio.android.net.managers.ABOCampaignManager;
import net.telrerio.android.net.request.GetOffersRequest;
import net.telrerio.android.ui.FAQActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.springframework.web.client.HttpClientErrorException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class HelpAndServicesTest extends AppTestCase {

    @Test
    public void menuOpensTheFaqAndTheContactScreenWithTheUser() {
        MainActivity main = signInAsGuest();
        // clickMenuItem runs the activity's menu handling for that item id, and each started
        // intent is then taken off with getNextStartedActivity.
        shadowOf(main).clickMenuItem(R.id.action_faq);
        assertEquals(FAQActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_contact);
        assertEquals(ContactZendeskActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening the contact screen also sets the request subject to the contact action's own
        // label.
        assertEquals(main.getString(R.string.action_contact), ZendeskConfig.INSTANCE.getContactConfiguration().getRequestSubject());
        // The custom fields are indexed by id, so the test can check that one carries the invite
        // code and another the user id as text.
        Map<Long, String> fields = new HashMap<>();
        for (CustomField field : ZendeskConfig.INSTANCE.getCustomFields()) {
            fields.put(field.getId(), field.getValue());
        }
        assertEquals(DroidBountyApplication.getAppUser().getInviteCode(), fields.get(23940853L));
        assertEquals(String.valueOf(DroidBountyApplication.getAppUser().getId()), fields.get(31520037L));
    }

    @Test
    public void lockScreenServiceKeepsOffersFetchedWithItsOwnKeys() throws Exception {
        signInAsGuest();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JsonSpiceService spiceService = Robolectric.buildService(JsonSpiceService.class).create().get();
        // Once registered, a bind to JsonSpiceService returns this built instance's binder, so the
        // background service's requests run in it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), JsonSpiceService.class), spiceService.onBind(new Intent()));

        BackgroundIntentService.startActionUpdateOffers(context());
        // Starting the service only records the start intent. The test builds the service from
        // that intent and calls its onHandleIntent through reflection, because that method is not
        // public.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BackgroundIntentService service = Robolectric.buildService(BackgroundIntentService.class, started).create().get();
        Method handle = BackgroundIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        // The process ends with this test, and its timer with it.
        Field timer = BackgroundIntentService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(null)).cancel();
        timer.set(null, new Timer());
        // The service's timer comes due.
        Class<?> task = Class.forName(BackgroundIntentService.class.getName() + "$RequestTask");
        // RequestTask is an inner class, so its constructor takes the enclosing service as its
        // only argument.
        Constructor<?> newTask = task.getDeclaredConstructor(BackgroundIntentService.class);
        newTask.setAccessible(true);
        ((Runnable) newTask.newInstance(service)).run();

        Field kept = DroidBountyApplication.class.getDeclaredField("offersLockScreen");
        kept.setAccessible(true);
        // The reply arrives on the main looper, so the test polls until the field is set. The
        // reflection exception is rethrown unchecked because the supplier cannot throw checked
        // exceptions.
        waitFor(() -> {
            try {
                return kept.get(null) != null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        OfferList offers = (OfferList) kept.get(null);
        assertEquals(3, offers.size());
        assertEquals("Try Photo Studio", offers.get(0).getTitle());

        // This request pairs the lock-screen API key with the regular request secret. The server
        // must refuse it with 403, which RestTemplate raises as HttpClientErrorException.
        GetOffersRequest wrongPair = new GetOffersRequest(3, storedToken(), context().getString(R.string.api_key_lockscreen),
                context().getString(R.string.base_url), context().getString(R.string.hmac_request_secret));
        // The request is sent directly rather than through the service, so it borrows the spice
        // service's RestTemplate.
        wrongPair.setRestTemplate(spiceService.createRestTemplate());
        try {
            wrongPair.loadDataFromNetwork();
            fail("a request signed with another key pair is refused");
        } catch (HttpClientErrorException e) {
            assertEquals(403, e.getStatusCode().value());
        }
    }

    @Test
    public void campaignRequestGetsTheMatchingCampaign() {
        MainActivity main = signInAsGuest();
        // The one-element array lets the anonymous callback store the reply, because captured
        // locals must be effectively final.
        final JSONObject[] answer = new JSONObject[1];
        ABOCampaignManager campaigns = ABOCampaignManager.getInstance(main);
        campaigns.setCampaignCallback(new ABOCampaignManager.GetCampaignCallback() {
            @Override
            public void onGetCampaignSuccessCallback(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onGetCampaignFailedCallback() {
            }
        });
        // The source filter must select exactly one campaign, whose id is spring.
        campaigns.getCampaign(Collections.singletonMap("source", "facebook"));
        // The failure callback leaves the array empty, so a failed request ends in waitFor's
        // twenty-second timeout rather than an immediate error.
        waitFor(() -> answer[0] != null);
        assertEquals(1, answer[0].optJSONArray("campaigns").length());
        assertEquals("spring", answer[0].optJSONArray("campaigns").optJSONObject(0).optString("id"));
    }
}
