/*
 * Robolectric tests of the news screens against a local HTTP server that is started before each
 * test and stopped after it. The first test follows the drawer's news entry into the list and
 * checks the rows, their ad slots and image loading, then taps a row to reach the article page.
 * The second test gives the article page a file URL and expects the page to load nothing.
 * Asynchronous work, such as the adapter arriving or Glide drawing images, is awaited through
 * TestServer.idleUntil rather than asserted at once.
 */
package dailyweather.forecast.weatherlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import dailyweather.forecast.weatherlive.activities.Activity_NewsPage;
import dailyweather.forecast.weatherlive.activities.NewsActivity;
import dailyweather.forecast.weatherlive.storage.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherstub.StubServer;

/** The news list, opened from the drawer, and the article page. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Each test gets a fresh server, which must be running before any activity is built so that
     * the app's requests reach it.
     */
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void drawerNewsListsTheArticlesAndATapOpensItsPage() {
        Preferences.putString("KEY_REMEMBER", "true", RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llNews).performClick();
        // The click only records the start intent, because Robolectric does not launch activities,
        // so NewsActivity is built here from that recorded intent.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());

        // The articles come over HTTP, so shownList waits until the adapter is set before any row
        // is read.
        ListView list = shownList(Robolectric.buildActivity(NewsActivity.class, opened).setup().get());
        // The server's answer yields six rows: rows 0 and 4 are checked to hide their ad view, and
        // row 5 to show it.
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Spring rain expected across the valley this week", text(row, R.id.title));
        assertEquals("2024-04-02T08:15:00Z", text(row, R.id.publishedAt));
        assertEquals("Forecasters expect several days of light rain before a dry weekend.", text(row, R.id.description));
        // The ImageView's tag holds a Glide Request, which shows that an image load was started
        // through Glide rather than a drawable being set directly.
        assertTrue(row.findViewById(R.id.img_news).getTag() instanceof Request);
        // Waits until every row attached to the list has drawn its image.
        TestServer.idleUntil(() -> imagesShown(list));
        assertEquals(View.GONE, row.findViewById(R.id.ad).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(4, null, list).findViewById(R.id.ad).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(5, null, list).findViewById(R.id.ad).getVisibility());

        // Tapping the first row starts the article page, and the intent it sends must carry that
        // article's URL, which the WebView then loads.
        row.performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_NewsPage.class.getName(), page.getComponent().getClassName());
        Activity_NewsPage article = Robolectric.buildActivity(Activity_NewsPage.class, page).setup().get();
        assertEquals("https://example.org/news/spring-rain",
                shadowOf((WebView) article.findViewById(R.id.newswebview)).getLastLoadedUrl());
    }

    @Test
    public void theArticlePageLoadsNoUrlButAWebOne() {
        // The URL is a file: URL pointing into the app's own shared_prefs directory, and the page
        // must leave the WebView unloaded, so getLastLoadedUrl stays null.
        Intent page = new Intent(RuntimeEnvironment.getApplication(), Activity_NewsPage.class)
                .putExtra("url", "file:///data/data/dailyweather.forecast.weatherlive/shared_prefs/x.xml");
        Activity_NewsPage article = Robolectric.buildActivity(Activity_NewsPage.class, page).setup().get();
        assertNull(shadowOf((WebView) article.findViewById(R.id.newswebview)).getLastLoadedUrl());
    }

    /**
     * Returns the news ListView once its adapter is set, after which callers read rows through the
     * adapter whether or not they are attached.
     */
    private static ListView shownList(NewsActivity news) {
        ListView list = news.findViewById(R.id.lv);
        TestServer.idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** Each row on screen shows the image Glide fetched from the stand-in. */
    private static boolean imagesShown(ListView list) {
        // Only attached children are checked, not every row the adapter can produce.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.img_news)).getDrawable() == null) {
                return false;
            }
        }
        // With no children the loop passes without checking anything, so this return makes an
        // empty list count as not shown yet.
        return list.getChildCount() > 0;
    }

    /**
     * Reads the text of the view with this id in a row, and the cast fails the test if that view
     * is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
