/*
 * Starts a ForumServer before each test, reading forums.properties and listening on the port in
 * the app's ForumUrl, and stops it after the test. Robolectric builds the app through
 * TestApplicationContext. startServer reads ForumUrl only once, so a test that changes it later
 * points the app away from the running server. The helpers drive the UI from the test thread.
 * waitFor and waitForNewCard poll while idling the main looper, texts, tap and titleColour read
 * the card view's children by position, and refreshTwice inspects the fragment's private loadTask.
 */
package com.wellaren.forum.account;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.mapenzi.special.R;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stub forum server, on the port the app's setting names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ForumTest.TestApplicationContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ForumTest {
    /** The app, with the image loader's native libraries off: Robolectric's app has no folder of them. */
    public static class TestApplicationContext extends ApplicationContext {
        @Override
        public void onCreate() {
            SoLoader.setInTestMode();
            super.onCreate();
            // BUFFER_MEMORY keeps Fresco's memory chunks on the Java heap, which, together with
            // native code disabled, lets images load without native libraries.
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build());
        }
    }

    protected ApplicationContext app;
    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The port is the one written in ForumUrl; a URL without one gives -1, which
        // InetSocketAddress rejects. The data path is resolved against the working directory.
        server = new ForumServer(Paths.get("stubs/forum-server/forums.properties"), URI.create(app.configManager.appConfig.ForumUrl).getPort());
    }

    @After
    public void stopServer() {
        // Frees the port so the next test's server can bind it again.
        server.stop();
    }

    /** Runs the UI thread until the condition holds, while the background loads go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. The sleep lets the load threads
        // progress, and idling the main looper runs what they posted back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the card view shows a card other than the one it showed before the action. */
    protected static void waitForNewCard(CardViewNative view, Runnable action) throws InterruptedException {
        // Compared by identity, so any newly set card counts even if its rows are the same; an
        // action that sets no card times out.
        Object card = view.getCard();
        action.run();
        waitFor(() -> view.getCard() != card);
    }

    /** The header title, then each row's label and value, as shown. */
    protected static List<String> texts(CardViewNative card) {
        List<String> texts = new ArrayList<>();
        // Child 0 is the header and every later child is a row, which is the order the card view
        // adds them in.
        texts.add(((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getText().toString());
        for (int i = 1; i < card.getChildCount(); i++) {
            String value = ((TextView) card.getChildAt(i).findViewById(R.id.row_value)).getText().toString();
            // A row "Posts" with value "9" reads "Posts 9"; a row with an empty value reads as its
            // label alone.
            texts.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText() + (value.isEmpty() ? "" : " " + value));
        }
        return texts;
    }

    /** The fragment the screen hosts. */
    protected static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The colour of the card's header title. */
    protected static int titleColour(CardViewNative card) {
        return ((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getCurrentTextColor();
    }

    /** The drawable resource the menu item's icon came from. */
    protected static int iconRes(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Taps refresh twice while the first load runs: the second tap starts no load of its own. */
    protected static void refreshTwice(FragmentActivity activity) {
        Fragment fragment = fragment(activity);
        try {
            // The private field is found by name; if it is renamed, the NoSuchFieldException
            // surfaces as an AssertionError below.
            Field loadTask = fragment.getClass().getDeclaredField("loadTask");
            loadTask.setAccessible(true);
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            Object running = loadTask.get(fragment);
            // Nothing idles the main looper between the two clicks, so nothing the first load
            // posts back can have run yet.
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            assertSame(running, loadTask.get(fragment));
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    protected static void tap(CardViewNative card, String label) {
        // Every row whose label matches is clicked; a label that matches no row clicks nothing and
        // fails nothing here.
        for (int i = 1; i < card.getChildCount(); i++) {
            View row = card.getChildAt(i);
            if (((TextView) row.findViewById(R.id.row_label)).getText().toString().equals(label))
                row.performClick();
        }
    }
}
