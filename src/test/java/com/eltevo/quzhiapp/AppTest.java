/*
 * Runs the app under Robolectric against a local server process launched from
 * stubs/QuizServer.java on the port of cent_url, started once and kept in a static field across
 * tests. Each test builds activities, then polls: waitFor advances the paused main looper and
 * sleeps, so the NetThreadPoll thread can answer and the answers it posts to the main thread fill
 * the lists. Every request shares one thread, so waitForEarlierAnswers sends a probe and knows
 * every earlier answer has been handled once the probe's is. One test kills the server and calls
 * startServer itself to bring it back.
 */
package com.eltevo.quzhiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltevo.quzhiapp.NetClient.INetClient;
import com.eltevo.quzhiapp.NetClient.NetClient;
import com.eltevo.quzhiapp.NetClient.NetThreadPoll;
import com.eltevo.quzhiapp.main.MainActivity;
import com.eltevo.quzhiapp.main.mainfragment.detection.DetectionChildActivity;
import com.eltevo.quzhiapp.main.webview.WebDetailed;
import com.eltevo.quzhiapp.welcome.SPData;
import com.eltevo.quzhiapp.wxapi.WXEntryActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's jobs, run from its start against the quiz server's stand-in (stubs/QuizServer.java). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Static so one process serves every test in the class; null means none is running, so the
     * next startServer launches one.
     */
    private static Process server;
    /**
     * Read from resources, so the tests, the app and the server's port all follow the same
     * cent_url value.
     */
    private String centUrl;

    @Before
    public void startServer() throws Exception {
        // Set before the early return, so each test has centUrl even when the server is already
        // up.
        Application app = RuntimeEnvironment.getApplication();
        centUrl = app.getString(R.string.cent_url);
        if (server != null) {
            return;
        }
        int port = Uri.parse(centUrl).getPort();
        // Runs the file as a single-file source program with the JVM that runs the tests; the
        // paths are relative, so the working directory must be the project root. Its output is
        // dropped and its errors go to the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/QuizServer.java", "" + port)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Up to 200 tries 50 ms apart, about ten seconds: a socket that connects means the server
        // listens, and try-with-resources closes that probe connection at once.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("the quiz server stand-in did not start");
    }

    /**
     * Ends the process started by startServer once every test of the class has run.
     */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void startStoresBaseUrlAndShowsFeaturedQuizzesWithBadges() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the same preferences file that MainActivity wrote before its super.onCreate.
        assertEquals(centUrl, new SPData(activity, "SomeData").getString("CentUrl"));
        ViewPager pager = activity.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("精选", pager.getAdapter().getPageTitle(0));
        // Ten rows is one full first page; loaded waits until the adapter holds exactly that many.
        RecyclerView list = loaded(activity, R.id.featured_review, 10);
        String[] titles = {"火山知多少", "谚语知多少", "雕塑知多少", "甜点知多少", "演员知多少",
                "小说知多少", "河流知多少", "成语知多少", "名画知多少", "川菜知多少"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.featured_item_content));
        }
        // takenum 10000 and 42: 最新; 25300 and 10001: 最热; publish_status 0: hidden.
        assertEquals("最新", text(row(list, 0), R.id.featured_item_flag));
        assertEquals("最新", text(row(list, 1), R.id.featured_item_flag));
        assertEquals("最热", text(row(list, 2), R.id.featured_item_flag));
        assertEquals("最热", text(row(list, 3), R.id.featured_item_flag));
        assertEquals(View.INVISIBLE, row(list, 6).findViewById(R.id.featured_item_flag).getVisibility());
        assertEquals(View.VISIBLE, row(list, 7).findViewById(R.id.featured_item_flag).getVisibility());
        // Quiz 22 has no image URL: its row keeps the placeholder.
        android.widget.ImageView image = row(list, 2).findViewById(R.id.featured_item_img);
        // The shadow tells which resource the shown drawable was created from.
        assertEquals(R.drawable.img_bg, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newListAppendsTheSecondPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // The third page holds NewFrgment; by default a ViewPager creates only the current page
        // and its neighbours, so page 2 must be selected before its list exists.
        pager.setCurrentItem(2);
        RecyclerView list = loaded(activity, R.id.new_review, 10);
        assertEquals("火山知多少", text(row(list, 0), R.id.featured_item_content));
        // Scrolling far past the end reaches the last row and asks for the next page; 20 rows
        // means a second page of 10 was appended, not swapped in.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("小说知多少", text(row(list, 10), R.id.featured_item_content));
        assertEquals("猫咪知多少", text(row(list, 19), R.id.featured_item_content));
        // Going to the first page and back makes the page's view anew over the rows it holds.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        // Any request the recreated view may have sent is answered before the count is read, so a
        // reload or a second append would show as a count other than 20.
        waitForEarlierAnswers();
        assertEquals(20, ((RecyclerView) activity.findViewById(R.id.new_review)).getAdapter().getItemCount());
    }

    @Test
    public void collectionsPageOnScrollAndRefreshFromTheStart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Page 1 is created as the neighbour of the current page 0, so its list is there without
        // switching pages.
        RecyclerView list = loaded(activity, R.id.detection_review, 10);
        list.scrollBy(0, 100000);
        // The second page of collections holds two more, 12 in all.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("语言合集", text(row(list, 11), R.id.detection_item_text));
        // Scrolls back to the top, so the pull starts from the first row.
        row(list, 0);
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        // The refresh's answer replaces the 12 rows with the first 10; scrolling down right then
        // asks for page two while the refresh may still be ending, and the wait below checks that
        // this gives 12 rows in order with the spinner stopped.
        scrollDownOnceRowsAre(list, 10);
        waitFor(() -> list.getAdapter().getItemCount() == 12 && !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        assertEquals("历史合集", text(row(list, 0), R.id.detection_item_text));
        assertEquals("语言合集", text(row(list, 11), R.id.detection_item_text));
        // Leaving while two refreshes are on their way: their answers reach detached fragments.
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.featured_review).getParent());
        // Tears down the activity and its fragments while both refreshes are still queued.
        controller.pause().stop().destroy();
        // Their answers then reach the main thread; the test fails if handling them throws.
        waitForEarlierAnswers();
    }

    @Test
    public void featuredListStopsTheSpinnerAndAsksAgainAfterFailures() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = loaded(activity, R.id.featured_review, 10);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        server.destroy();
        // Blocks until the process has exited, so connections are refused before the pull; the
        // null lets startServer launch a new one.
        server.waitFor();
        server = null;
        // The refresh fails for lack of a server, and the spinner must still stop.
        pullToRefresh(layout);
        waitFor(() -> !layout.isRefreshing());
        // Loading more fails here too; the probe below also fails but still gives its one answer,
        // so the wait ends.
        list.scrollBy(0, 100000);
        waitForEarlierAnswers();
        // @Before runs only before each test, so the server is brought back by hand.
        startServer();
        // Scrolling up and down again gives the list a new scroll to its end, so it must ask again
        // after the earlier failure.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        // 15 rows: the first page's 10 plus the 5 of the featured list's second page.
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertEquals("导演知多少", text(row(list, 10), R.id.featured_item_content));
    }

    @Test
    public void collectionTapOpensItsQuizzes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(loaded(activity, R.id.detection_review, 10), 0, false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetectionChildActivity.class.getName(), intent.getComponent().getClassName());
        // The child gets the base URL, not a full list URL, with the collection's id and title as
        // separate extras.
        assertEquals(centUrl, intent.getStringExtra("url"));
        assertEquals("1", intent.getStringExtra("id"));
        assertEquals("历史合集", intent.getStringExtra("detetitle"));

        // The child activity is built from the very intent the tap produced.
        DetectionChildActivity child = Robolectric.buildActivity(DetectionChildActivity.class, intent).setup().get();
        assertEquals("历史合集", child.getSupportActionBar().getTitle());
        // The AdView under stubs sets this text when loadAd is called, so this checks that an ad
        // was asked for.
        assertEquals("AD", ((TextView) child.findViewById(R.id.childAdView)).getText().toString());
        RecyclerView list = loaded(child, R.id.detection_child_rview, 10);
        assertEquals("火山知多少", text(row(list, 0), R.id.featured_item_content));
        list.scrollBy(0, 100000);
        // Collection 1 holds 12 quizzes: a page of 10 and one of 2.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("化学知多少", text(row(list, 11), R.id.featured_item_content));
        row(list, 0);
        // The same refresh followed at once by a scroll as on the collections page, here in the
        // child activity.
        pullToRefresh(child.findViewById(R.id.swiperefresh));
        scrollDownOnceRowsAre(list, 10);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("化学知多少", text(row(list, 11), R.id.featured_item_content));
        // The home (up) button finishes the child.
        shadowOf(child).clickMenuItem(android.R.id.home);
        assertTrue(child.isFinishing());
    }

    @Test
    public void quizTapAndLongPressOpenWebDetailed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = loaded(activity, R.id.featured_review, 10);
        // Row 1 is quiz 24 and opens its page; row 0, pressed long, is quiz 26 and opens its page
        // too.
        tap(list, 1, false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebDetailed.class.getName(), intent.getComponent().getClassName());
        assertEquals(centUrl + "/quiz/24", intent.getStringExtra("url"));
        assertEquals("谚语知多少", intent.getStringExtra("title"));
        tap(list, 0, true);
        assertEquals(centUrl + "/quiz/26", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Built from the tap's intent, so title and URL come from those extras.
        WebDetailed web = Robolectric.buildActivity(WebDetailed.class, intent).setup().get();
        assertEquals("谚语知多少", web.getSupportActionBar().getTitle());
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(centUrl + "/quiz/24", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void wxEntryIsRegisteredAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // exported is read from the manifest's declaration of the activity.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void noBaseUrlOrServerDownLeavesTheListEmpty() throws Exception {
        int closedPort;
        // Port 0 makes the system pick a free port; closing the socket at once leaves nothing
        // listening there, so connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<RecyclerView> lists = new ArrayList<>();
        // null gives no base URL at all; the other gives one with no server behind it.
        for (String url : new String[]{null, "http://127.0.0.1:" + closedPort}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectionChildActivity.class)
                    .putExtra("id", "1").putExtra("url", url);
            lists.add(Robolectric.buildActivity(DetectionChildActivity.class, intent).setup().get()
                    .findViewById(R.id.detection_child_rview));
        }
        // The answers to both children's requests are handled before the counts are read.
        waitForEarlierAnswers();
        for (RecyclerView list : lists) {
            assertEquals(0, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void netClientFailsOnBadStatusAndOnABodyThatIsNoArray() {
        Recorder notFound = request("/api/plaza/nothing");
        Recorder page = request("/quiz/3");
        // Waiting for the second request is enough: it was queued after the first on the same
        // thread, so the first's answer was posted to the main thread earlier.
        waitFor(() -> page.answers.size() == 1);
        // The message doubles as the assertion message, so a failure shows what came back.
        assertTrue(notFound.answers.get(0), notFound.answers.get(0).contains("404"));
        // /quiz/3 answers with an HTML page, which JSONArray can't parse.
        assertTrue(page.answers.get(0), page.answers.get(0).contains("JSONException"));
    }

    /** Keeps each failure's message, or "refreshed". */
    private static class Recorder implements INetClient {
        /**
         * Filled only on the main thread, where NetClient posts its callbacks and where waitFor
         * reads it.
         */
        final List<String> answers = new ArrayList<>();

        public void onLoad(Object obj) {
        }

        public void onRefresh(Object obj) {
            answers.add("refreshed");
        }

        public void onFailed(String msg) {
            answers.add(msg);
        }
    }

    private Recorder request(String path) {
        Recorder recorder = new Recorder();
        NetClient client = new NetClient(recorder);
        // setUrl must come before NetThreadPoll is built, since its constructor takes the URL
        // then.
        client.setUrl(centUrl + path);
        new NetThreadPoll(client).Run();
        return recorder;
    }

    /** Requests are answered in order: once a probe's is, every earlier one's has been too. */
    private void waitForEarlierAnswers() {
        // /quiz/3 is answered with HTML, so the probe ends in exactly one onFailed, even when no
        // server runs.
        Recorder probe = request("/quiz/3");
        waitFor(() -> probe.answers.size() == 1);
    }

    private static RecyclerView loaded(Activity activity, int id, int rows) {
        RecyclerView list = activity.findViewById(id);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // The holder exists only after a layout pass places the row, which the looper tasks run by
        // waitFor bring about.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(RecyclerView list, int position, boolean longPress) {
        View row = row(list, position);
        // getLeft and getTop are relative to the list, the coordinates dispatchTouchEvent expects;
        // 5 px in lands inside the row.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the paused main looper's clock by one second passes the long-press timeout
            // before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** What a pull does: the spinner shows and the layout's listener is told. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout tells its listener only of a real pull gesture, not of setRefreshing,
        // so the listener is read from its private field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Runs the main thread's tasks one by one until the list holds rows, then scrolls down at once, as a finger may. */
    private static void scrollDownOnceRowsAre(RecyclerView list, int rows) throws InterruptedException {
        // One main-thread task at a time, so the scroll lands right after the task that brought
        // the count to rows, before any later one; an idle looper means the request thread has not
        // answered yet, so it sleeps 2 ms. After 5000 rounds it scrolls anyway.
        for (int i = 0; i < 5000 && list.getAdapter().getItemCount() != rows; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        list.scrollBy(0, 100000);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            // Each round runs the main looper's due tasks over 20 ms of its clock, then the real
            // sleep gives the request thread time; 500 rounds make about ten seconds before the
            // timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
