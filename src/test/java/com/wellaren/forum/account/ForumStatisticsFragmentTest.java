/*
 * Checks the statistics screen against the ForumServer that ForumTest runs for each test. Every
 * test opens the screen through launch, which waits until either the statistics card or the empty
 * view turns visible. It then reads the card's rows, taps them, or forces reloads. Module ids 1
 * and 2 give counts, while 3, 9 and an unreachable URL each end in the empty view.
 */
package com.wellaren.forum.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.mapenzi.special.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * launch reassigns all three fields, so a test may open the screen several times and always checks
 * the latest one.
 */
public class ForumStatisticsFragmentTest extends ForumTest {
    private ForumStatisticsActivity activity;
    private CardViewNative card;
    private TextView empty;

    /** Opens the statistics screen as the Statistics row does, and waits for the first load. */
    private void launch(long moduleId) throws Exception {
        Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", moduleId);
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        card = activity.findViewById(R.id.card_statistics_stats);
        empty = activity.findViewById(R.id.empty);
        // Either view turning visible ends the wait; if neither does within about five seconds,
        // waitFor fails the test.
        waitFor(() -> card.getVisibility() == View.VISIBLE || empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void showsEachCountTheServerGivesAndATapToastsIt() throws Exception {
        launch(1);
        // Online equals Guests online because nobody is signed in yet: the server counts signed-in
        // members plus guests, 0 + 12,345.
        assertEquals(Arrays.asList("Statistics", "Threads 3", "Posts 9", "Members 3", "Active members 2", "Online 12,345",
                "Guests online 12,345"), texts(card));
        assertEquals(View.GONE, empty.getVisibility());
        tap(card, "Posts");
        assertEquals("9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longValuesAreCutToNineteenCharactersInTheDarkTheme() throws Exception {
        app.configManager.appConfig.PrimaryBgColor = "DARK";
        app.configManager.appConfig.ActionBarBgColor = "#FFEB3B";
        launch(2);
        // Forum 2 gives no thread or post rows, and long values are cut after 19 characters and
        // marked "...": "12,345,678,901,234," is those 19.
        assertEquals(Arrays.asList("Statistics", "Members 1", "Active members 0", "Online 12,345,678,901,234,...",
                "Guests online 12,345,678,901,234,..."), texts(card));
        tap(card, "Guests online");
        assertEquals("12,345,678,901,234,567", ShadowToast.getTextOfLatestToast());

        View root = fragment(activity).getView();
        assertEquals(0xFF121212, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(activity.getColor(R.color.theme_dark_title), titleColour(card));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_refresh_black_24dp, iconRes(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh)));
    }

    @Test
    public void refreshAndRequest111Reload() throws Exception {
        launch(1);
        app.forumManager.setCredentials("alice", "wonderland");
        app.forumManager.loadUser(1);
        // Once alice counts as signed in, Online becomes 12,345 + 1 = 12,346; refreshTwice also
        // checks that the second tap started no load.
        waitForNewCard(card, () -> refreshTwice(activity));
        assertTrue(texts(card).contains("Online 12,346"));

        app.forumManager.signOut(1);
        // Request code 111 reloads even with RESULT_CANCELED and no data; after the sign-out the
        // count is back to 12,345.
        waitForNewCard(card, () -> fragment(activity).onActivityResult(111, Activity.RESULT_CANCELED, null));
        assertTrue(texts(card).contains("Online 12,345"));
    }

    @Test
    public void noCountsAFailedCallOrNoServerShowTheEmptyView() throws Exception {
        // An answer with no counts is not treated as an error: the empty view shows, but no toast
        // does.
        launch(3);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        launch(9);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The server's failure message for an id outside its forums list becomes the toast.
        assertEquals("Unknown forum 9", ShadowToast.getTextOfLatestToast());

        // The ForumServer keeps the port it took in @Before, so the screen now calls an address
        // where it is not listening.
        app.configManager.appConfig.ForumUrl = "http://localhost:1/forum";
        launch(1);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The only toast is still forum 9's: the failed connection shows the empty view and adds
        // no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
