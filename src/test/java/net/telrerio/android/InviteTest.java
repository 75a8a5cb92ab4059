/*
 * Exercises the invite screen against the test server by typing codes into the first card of the
 * invite list and judging the outcome from the dialog or snackbar that follows, the toolbar
 * credits and the server user's balance. Codes of another user come from an earlier guest install,
 * so the test's own sign-in sees them as foreign. The second card holds the share buttons, and
 * these are checked only through the intents they start and the links those intents carry.
 */
package net.telrerio.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;

import net.telrerio.android.ui.fragments.account.InviteFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends AppTestCase {

    /** The invite code of another user, made on an install before this one. */
    private String otherUsersCode() throws Exception {
        // Must run before the test's own sign-in: freshInstall comes after the code is read, so
        // the guest signed in afterwards is a different user and the code counts as someone
        // else's.
        signInAsGuest();
        String code = DroidBountyApplication.getAppUser().getInviteCode();
        freshInstall();
        return code;
    }

    private View inviteRow(MainActivity main, int position) {
        InviteFragment invite = fragment(main.getSupportFragmentManager(), InviteFragment.class);
        RecyclerView list = invite.getView().findViewById(R.id.inviteListView);
        // The list fills asynchronously, so the row is read only once the RecyclerView has more
        // children than the index; for example, position 1 needs at least two laid-out rows.
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private String enterCode(MainActivity main, String code) {
        View card = inviteRow(main, 0);
        ((EditText) card.findViewById(R.id.inviteCodeTextContent)).setText(code);
        // The dialog shown before the click is remembered so the wait can tell a new dialog from
        // one left by an earlier call, and progress dialogs are skipped so the returned text is
        // the final answer rather than a loading state.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        card.findViewById(R.id.inviteGoButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The toolbar value is returned as text, so callers compare it with strings such as "100".
     */
    private String credits(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_credits)).getText().toString();
    }

    @Test
    public void validCodeOfAnotherUserCreditsTheInvitedUser() throws Exception {
        // Taken before this test's sign-in, because otherUsersCode ends with a fresh install.
        String code = otherUsersCode();
        MainActivity main = signInAsGuest();
        View card = inviteRow(main, 0);
        assertNotNull(card.findViewById(R.id.inviteCodeTextContent));
        ((EditText) card.findViewById(R.id.inviteCodeTextContent)).setText(code);
        card.findViewById(R.id.inviteGoButton).performClick();

        waitFor(() -> findText(main.getWindow().getDecorView(), main.getString(R.string.invite_success)) != null);
        // The success text is searched again after the wait so the assertion below can hold the
        // view itself.
        View snackbarText = findText(main.getWindow().getDecorView(), main.getString(R.string.invite_success));
        tapText(main.getWindow().getDecorView(), main.getString(R.string.invite_success));
        // The guest starts at 50 credits, as the refusal test asserts, so an accepted invite
        // brings the toolbar to 100.
        waitFor(() -> credits(main).equals("100"));
        assertTrue(snackbarText != null && !DroidBountyApplication.getAppUser().getInvitable());

        // Using the code again gets the unavailable message, and the server balance stays at 100,
        // so the bonus is paid only once.
        assertEquals(main.getString(R.string.invite_unavailable), enterCode(main, code));
        assertEquals(100, server.user(storedToken()).getCredits());
        // The refusal of another try arrives after the user has left the screen.
        ((EditText) inviteRow(main, 0).findViewById(R.id.inviteCodeTextContent)).setText(code);
        inviteRow(main, 0).findViewById(R.id.inviteGoButton).performClick();
        leaveMain();
        // No assertion follows, so the test passes as long as the late reply is handled with the
        // screen gone and nothing fails.
        waitForReplies();
    }

    @Test
    public void badCodesAreRefused() throws Exception {
        String code = otherUsersCode();
        MainActivity main = signInAsGuest();
        String ownCode = DroidBountyApplication.getAppUser().getInviteCode();

        // Empty and malformed input get invite_invalid_code, a different message from the
        // invalid_code given to well-formed codes that are refused, and neither kind changes the
        // balance of 50.
        assertEquals(main.getString(R.string.invite_invalid_code), enterCode(main, ""));
        assertEquals(main.getString(R.string.invite_invalid_code), enterCode(main, "AB-12"));
        assertTrue(server.user(storedToken()).getCredits() == 50);
        assertEquals(main.getString(R.string.invalid_code), enterCode(main, "ZZZZ9999"));
        // The user's own code is refused with the same message as an unknown code.
        assertEquals(main.getString(R.string.invalid_code), enterCode(main, ownCode));

        // A good code whose acceptance arrives after the user has left the screen still counts.
        ((EditText) inviteRow(main, 0).findViewById(R.id.inviteCodeTextContent)).setText(code);
        inviteRow(main, 0).findViewById(R.id.inviteGoButton).performClick();
        leaveMain();
        waitForReplies();
        // The reply that arrives after leaving still raises the server balance from 50 to 100.
        assertEquals(100, server.user(storedToken()).getCredits());
    }

    @Test
    public void shareButtonsSendTheInviteLink() {
        MainActivity main = signInAsGuest();
        // Every share must carry this link, which is a fixed prefix followed by the user's own
        // invite code.
        String link = "http://invite.example/" + DroidBountyApplication.getAppUser().getInviteCode();
        // The share buttons live in the second row of the invite list.
        View card = inviteRow(main, 1);

        card.findViewById(R.id.twitter_button).performClick();
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        // The tweet text is URL-encoded inside the data string, so the data string is decoded
        // before searching it for the link.
        assertTrue(android.net.Uri.decode(tweet.getDataString()).contains(link));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // WhatsApp is registered in the shadow package manager before the click, and the assertion
        // below checks that the message intent is addressed to that package.
        shadowOf(main.getPackageManager()).installPackage(whatsApp);
        card.findViewById(R.id.whatsapp_button).performClick();
        Intent message = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", message.getPackage());
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        card.findViewById(R.id.mail_button).performClick();
        // The started activity carries the mail intent inside EXTRA_INTENT, so the inner intent is
        // unwrapped before its text is read.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Invite link: " + link));

        // Not logged in to Facebook: the login comes first, then the share.
        card.findViewById(R.id.facebook_button).performClick();
        // Feeding RESULT_OK back for the login activity lets the share go ahead, and the last
        // entry of ShareDialog.getShared must then hold the link.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent());
        List<com.facebook.share.model.ShareLinkContent> shared = ShareDialog.getShared();
        assertEquals(link, shared.get(shared.size() - 1).getContentUrl().toString());
    }
}
