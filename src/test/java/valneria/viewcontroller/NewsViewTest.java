package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;
import com.lib.valneria.Until;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.News;
import standin.Servers;
import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class NewsViewTest {

    /**
     * These are the links of the two feed items; each test compares the link a screen opens
     * against one of them.
     */
    private static final String PRIZES = "http://www.feed-host.example:1880/articles/prizes";
    private static final String HABITS = "http://www.feed-host.example:1880/articles/habits";

    @Before
    public void feed() throws Exception {
        Servers.start();
        News.clear();
        // The two pictures differ in size so that the scaled widths asserted later tell them
        // apart.
        News.add("Invoice prizes", PRIZES, "2026/12/15", picture(200, 150));
        News.add("Budget habits", HABITS, "2026/12/01", picture(480, 360));
    }

    /** A PNG picture of this size. */
    private static byte[] picture(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the given size, encoded as PNG; only its dimensions matter to
        // the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Lets the AsyncTasks started so far finish and deliver their results. */
    private static void tasksDone() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
        // only after every task queued before it has finished. Idling the main looper then
        // delivers the results to the views. The test fails if this takes more than 15 seconds.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static Bitmap thumb(ListView list, int row) {
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.newsPic)).getDrawable();
        // Returns null when the row's image has no drawable yet, which lets the waits tell a
        // loaded picture from an empty one.
        return picture == null ? null : picture.getBitmap();
    }

    private static Intent next(MainMenu home, Class<?> screen) {
        // Drains the queue of started activities in order; intents for other screens are consumed
        // and skipped, so a later call cannot return them again.
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        throw new AssertionError(screen.getName() + " was not started");
    }

    @Test
    public void aNewItemShowsTheBadgeAndTheNewsScreenListsTheFeed() throws Exception {
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        View badge = home.findViewById(R.id.mNotify);
        // The badge appears only after the feed check finishes in the background, so the test
        // polls for it.
        Until.until(() -> badge.getVisibility() == View.VISIBLE);

        home.findViewById(R.id.mBtnNews2).performClick();
        // Opening the news screen hides the badge at once.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        NewsView news = Robolectric.buildActivity(NewsView.class, next(home, NewsView.class)).setup().get();
        ListView list = news.findViewById(R.id.newslist);
        // Waits for both rows and both pictures, because the pictures arrive after the text.
        Until.until(() -> list.getChildCount() == 2 && thumb(list, 0) != null && thumb(list, 1) != null);
        assertEquals("Invoice prizes", text(list, 0, R.id.newsTitle));
        assertEquals("2026/12/01", text(list, 1, R.id.newsDate));
        // Each row shows its own picture, as ImageLoader scales it: 200 wide, and 480 halved.
        assertEquals(200, thumb(list, 0).getWidth());
        assertEquals(240, thumb(list, 1).getWidth());
        // Clicking row 1 must open the second item's link through a view intent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent link = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(HABITS, link.getDataString());

        // The item was seen: the next start shows no badge until a newer one comes.
        MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
        // The new home screen's feed check is allowed to finish first, so an invisible badge means
        // the check found nothing newer, not that it had not run yet.
        tasksDone();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.mNotify).getVisibility());
    }

    @Test
    public void aLinkHandedToTheAppOpensThroughTheNewsScreen() {
        // A URL extra in the start intent makes the home screen forward to NewsView, which then
        // opens that link.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainMenu.class).putExtra("URL", PRIZES);
        MainMenu home = Robolectric.buildActivity(MainMenu.class, start).setup().get();
        NewsView news = Robolectric.buildActivity(NewsView.class, next(home, NewsView.class)).setup().get();
        Intent link = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(PRIZES, link.getDataString());
    }

    @Test
    public void aFeedThatIsDownShowsNoBadge() throws Exception {
        News.down = true;
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        tasksDone();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.mNotify).getVisibility());
    }

    @Test
    public void leavingWhileTheNewsLoadStopsTheLoadAndItsDialog() throws Exception {
        // The load waits behind an earlier task until the screen is gone.
        CountDownLatch earlier = new CountDownLatch(1);
        // Occupies the serial executor, so the news load queued after this task cannot start until
        // the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                earlier.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ActivityController<NewsView> screen = Robolectric.buildActivity(NewsView.class).setup();
        // The loading dialog is taken as the latest dialog right after setup.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The screen is destroyed while its load is still queued; releasing the earlier task
        // afterwards lets the load run only after the screen is gone.
        screen.pause().stop().destroy();
        earlier.countDown();
        assertFalse(loading.isShowing());
        tasksDone();
        // A null adapter shows the load's result never reached the list.
        assertNull(((ListView) screen.get().findViewById(R.id.newslist)).getAdapter());
    }
}
