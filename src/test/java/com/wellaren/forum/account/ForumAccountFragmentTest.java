/*
 * Tests the account screen end to end. Each test seeds the config and the credential store, starts
 * MainActivity, and waits for the account and browse cards to show. It then checks the card rows,
 * the avatar, the theme, the options menu, and which screens the rows start. Forum modules 1, 2
 * and 3 have different server settings, so the same screen is checked against each. Sign-in,
 * sign-up and sign-out follow the real flows: the sign-in screen is built from the captured
 * intent, and its result is fed back into MainActivity.
 */
package com.wellaren.forum.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.mapenzi.special.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumState;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumAccountFragmentTest extends ForumTest {
    /**
     * Set by launch(). Each launch replaces them, so a test that launches again reads the newest
     * screen.
     */
    private MainActivity activity;
    private CardViewNative accountCard;
    private CardViewNative browseCard;

    /** Starts the app on the forum module, as the member given (or a guest), and waits for the cards. */
    private void launch(long moduleId, String username, String password) throws Exception {
        // MainActivity reads this in onCreate when it hosts the fragment, so it must be set before
        // the activity is built.
        app.configManager.appConfig.ForumModuleId = moduleId;
        ForumState forum = app.forumManager.getForum(moduleId);
        // Storing null clears credentials an earlier launch left for this module, so a later guest
        // launch in the same test starts with none stored.
        app.credentialStore.setUsername(forum, username);
        app.credentialStore.setPassword(forum, password);
        // setup() runs create, start, post-create, resume and visible, so the fragment's views
        // exist once it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accountCard = activity.findViewById(R.id.card_account);
        browseCard = activity.findViewById(R.id.card_forum);
        // The assertions read the cards' rows, so the test polls until both cards are shown.
        waitFor(() -> accountCard.getVisibility() == View.VISIBLE && browseCard.getVisibility() == View.VISIBLE);
    }

    /** The picture the header's avatar shows once the image loader has set it, or null. */
    private Bitmap avatar() {
        // The header is the card's first child, and its icon view holds whatever drawable the
        // image loader has set so far.
        return picture(((ImageView) accountCard.getChildAt(0).findViewById(R.id.card_header_ico)).getDrawable());
    }

    /** The bitmap among the layers of the image loader's drawable. */
    private static Bitmap picture(Drawable drawable) {
        // The loader wraps the decoded bitmap in layered and forwarding drawables. The search
        // recurses through ArrayDrawable layers, then through getCurrent(), until it finds a
        // BitmapDrawable.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        if (drawable instanceof ArrayDrawable)
            for (int i = 0; i < ((ArrayDrawable) drawable).getNumberOfLayers(); i++) {
                Bitmap layer = picture(((ArrayDrawable) drawable).getDrawable(i));
                if (layer != null)
                    return layer;
            }
        // A plain drawable returns itself from getCurrent(), which ends the recursion with null
        // instead of looping forever.
        return drawable == null || drawable.getCurrent() == drawable ? null : picture(drawable.getCurrent());
    }

    /** Waits until the avatar shows the drawable's picture. */
    private void waitForAvatar(int drawable) throws InterruptedException {
        // The resource is decoded here for comparison. sameAs compares size, configuration and
        // every pixel.
        Bitmap expected = BitmapFactory.decodeStream(activity.getResources().openRawResource(drawable));
        // The image arrives asynchronously, so the test polls until the shown bitmap matches.
        waitFor(() -> avatar() != null && avatar().sameAs(expected));
    }

    private MenuItem menuItem(int id) {
        // Runs pending main-looper work first, so a menu rebuild the fragment queued has taken
        // effect before the item is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    @Test
    public void guestSeesSignInAndSignUpWhereTheForumAllowsIt() throws Exception {
        // Module 1 allows sign-up, so a guest sees both the sign-in and sign-up rows under the
        // Account title, and the light default avatar.
        launch(1, null, null);
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(accountCard));
        waitForAvatar(R.drawable.default_avatar_light);
    }

    @Test
    public void signedInMemberSeesTheirNameAvatarAndTheRowsTheForumEnables() throws Exception {
        // With stored credentials the title becomes the member's name. Module 1 enables both
        // messages and conversations for members.
        launch(1, "alice", "wonderland");
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(accountCard));
        // the member's avatar, fetched from the server (96 pixels wide; the default ones are 64)
        waitFor(() -> avatar() != null && avatar().getWidth() == 96);
    }

    @Test
    public void browseCardOffersPeopleAndStatistics() throws Exception {
        // Module 1 shows the member list to guests, so People appears without signing in.
        launch(1, null, null);
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(browseCard));
    }

    @Test
    public void rowsFollowTheForumSettings() throws Exception {
        // forum 2: no sign-up, messages, conversations or member list for guests
        launch(2, null, null);
        // Module 2 turns off sign-up, so only Sign in remains. It also hides the member list from
        // guests, so People is gone.
        assertEquals(Arrays.asList("Account", "Sign in"), texts(accountCard));
        assertEquals(Arrays.asList("Forum", "Statistics"), texts(browseCard));
        // As a member, messages and conversations stay off because module 2 disables them, while
        // People returns.
        launch(2, "dave", "letmein");
        assertEquals(Arrays.asList("dave", "Profile", "Sign out"), texts(accountCard));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(browseCard));
        // forum 3: guests may see the member list, but it is hidden
        launch(3, null, null);
        // A hidden member list removes People even though this module lets guests see the list.
        assertEquals(Arrays.asList("Forum", "Statistics"), texts(browseCard));
    }

    @Test
    public void themeSetsLayoutsTitleColourAndIconContrast() throws Exception {
        // Only the exact string DARK selects the dark layouts; the second launch below uses "Dark"
        // to show the match is case-sensitive.
        app.configManager.appConfig.PrimaryBgColor = "DARK";
        launch(1, null, null);
        View root = fragment(activity).getView();
        // The dark layout's root background is the opaque colour 0x121212.
        assertEquals(0xFF121212, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(activity.getColor(R.color.theme_dark_title), titleColour(accountCard));
        waitForAvatar(R.drawable.default_avatar_dark);
        // White icons mean the configured action bar colour counts as dark.
        assertEquals(R.drawable.ic_search_white_24dp, iconRes(menuItem(R.id.menu_search)));
        assertEquals(R.drawable.ic_refresh_white_24dp, iconRes(menuItem(R.id.menu_refresh)));

        app.configManager.appConfig.PrimaryBgColor = "Dark";
        // Bright yellow has a weighted brightness of 220, so black icons are expected. "Dark"
        // still selects the light layouts, because the match is exact.
        app.configManager.appConfig.ActionBarBgColor = "#FFEB3B";
        launch(1, null, null);
        // The light layout's title colour shows "Dark" fell through to the light theme.
        assertEquals(activity.getColor(R.color.theme_light_title), titleColour(accountCard));
        assertEquals(R.drawable.ic_search_black_24dp, iconRes(menuItem(R.id.menu_search)));
        assertEquals(R.drawable.ic_refresh_black_24dp, iconRes(menuItem(R.id.menu_refresh)));

        // An unreadable colour: BaseActivity logs the parse failure, and the icons are expected to
        // be white.
        app.configManager.appConfig.ActionBarBgColor = "yellow-ish";
        // Cleared so the assertion below sees only what this launch logged.
        ShadowLog.clear();
        launch(1, null, null);
        assertEquals(R.drawable.ic_search_white_24dp, iconRes(menuItem(R.id.menu_search)));
        // Any entry under the ErrorLogger tag shows the failure was logged rather than thrown.
        assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
    }

    @Test
    public void searchShowsForGuestSearchOrSignedInAndOpensTheSearchScreen() throws Exception {
        launch(2, null, null);
        // Module 2 does not allow guest search, so the item stays hidden until a member signs in.
        assertFalse(menuItem(R.id.menu_search).isVisible());
        launch(2, "dave", "letmein");
        // A signed-in member gets search even where guests do not.
        assertTrue(menuItem(R.id.menu_search).isVisible());

        launch(1, null, null);
        // Module 1 allows guest search, so a guest sees the item here.
        MenuItem search = menuItem(R.id.menu_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("alarm codes", true);
        // The search screen is started through the application, so its intent is read from the
        // application's shadow rather than the activity's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
        // The typed query travels under ARG_SEARCH_QUERY, alongside the module id.
        assertEquals("alarm codes", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // Submitting also collapses the search view.
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void refreshReloadsButNeverRunsTwoLoadsAtOnce() throws Exception {
        launch(1, null, null);
        // The client's credentials are set directly, without storing them, so only a reload
        // through the client can show the member.
        app.forumManager.setCredentials("alice", "wonderland");
        // Two refreshes are fired back to back. The account card must still be rebuilt into the
        // signed-in view.
        waitForNewCard(accountCard, () -> refreshTwice(activity));
        assertEquals("alice", texts(accountCard).get(0));
    }

    @Test
    public void rowsOpenTheirScreensForTheModule() throws Exception {
        launch(1, "alice", "wonderland");
        // Each row lists the card it sits on, its label and the screen it must start.
        Object[][] rows = {{accountCard, "Messages", ForumMessageActivity.class}, {accountCard, "Conversations", ForumConversationActivity.class},
                {accountCard, "Profile", ForumProfileActivity.class}, {browseCard, "People", ForumPeopleActivity.class},
                {browseCard, "Statistics", ForumStatisticsActivity.class}};
        for (Object[] row : rows) {
            tap((CardViewNative) row[0], (String) row[1]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) row[2]).getName(), intent.getComponent().getClassName());
            // Every screen must carry module 1, so it opens on the same forum.
            assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
        }
        tap(accountCard, "Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        // Profile also carries the member's name and user id, which the test server reports as 1
        // for this member.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(1, profile.getLongExtra("ARG_USER_ID", 0));
    }

    /** Taps Sign in, enters the credentials on the sign-in screen and returns with its result. */
    private void signIn(String username, String password) throws Exception {
        // Sign in is started for a result from the activity itself, so its intent comes from the
        // activity's shadow, under request code 3, which MainActivity forwards.
        tap(accountCard, "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, started.requestCode);
        // Built from the captured intent, so the sign-in screen reads the same ARG_MODULE_ID as it
        // would on a device.
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText(username);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        ((Button) signIn.findViewById(R.id.sign_in_button)).performClick();
        // Finishing shows the tap completed; the server has not yet seen the credentials.
        assertTrue(signIn.isFinishing());
        // Feeding the result back under the original request lets MainActivity forward it to the
        // fragment, which rebuilds the account card.
        waitForNewCard(accountCard, () -> shadowOf(activity).receiveResult(intent, shadowOf(signIn).getResultCode(), null));
    }

    @Test
    public void signInStoresTheCredentialsAndShowsTheMember() throws Exception {
        launch(1, null, null);
        signIn("alice", "wonderland");
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(accountCard));
        // The typed password is kept in the store for module 1.
        assertEquals("wonderland", app.credentialStore.getPassword(app.forumManager.getForum(1)));
    }

    @Test
    public void signInWithAWrongPasswordLeavesTheGuestRows() throws Exception {
        launch(1, null, null);
        // The sign-in screen still finishes with OK. The server then refuses the password on
        // reload, so the guest rows stay.
        signIn("alice", "looking-glass");
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(accountCard));
    }

    @Test
    public void signUpOpensTheSignUpScreenForResult() throws Exception {
        launch(1, null, null);
        tap(accountCard, "Sign up");
        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // 7 is the other request code that MainActivity forwards to the fragment.
        assertEquals(7, signUp.requestCode);
    }

    @Test
    public void signOutAsksAndOnYesSignsOutEverywhere() throws Exception {
        launch(2, "dave", "letmein");
        ForumState forum = app.forumManager.getForum(2);
        tap(accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button cancels, so the member stays signed in and the stored name is kept.
        assertNotNull(forum.user);
        assertEquals("dave", app.credentialStore.getUsername(forum));

        // The server's online count is read before signing out, so the sign-out can be seen from
        // the server's side.
        long online = app.forumManager.getStatistics(2).data.totalOnline;
        tap(accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out finishes in the background; the test waits for the client's held user name to
        // be cleared.
        waitFor(() -> app.forumManager.username == null);
        assertNull(forum.user);
        assertNull(app.credentialStore.getUsername(forum));
        assertNull(app.credentialStore.getPassword(forum));
        // One fewer user online confirms the sign-out call reached the server.
        assertEquals(online - 1, (long) app.forumManager.getStatistics(2).data.totalOnline);
        // Module 2 has no guest search, so the rebuilt menu hides search once the member is gone.
        assertFalse(menuItem(R.id.menu_search).isVisible());
    }
}
