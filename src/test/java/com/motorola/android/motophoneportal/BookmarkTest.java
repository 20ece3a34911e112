package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.Browser;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Bookmarks and history (/personalportal/bookmarks) over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkTest {

    static final String URL = "/personalportal/bookmarks";

    private final StandInPhone mPhone = new StandInPhone();

    @Before
    public void setUp() throws Exception {
        mPhone.start();
    }

    @After
    public void tearDown() {
        mPhone.stop();
    }

    static JSONObject get(String query, String resp) throws Exception {
        return new JSONObject(Http.get(URL + "?" + query).text()).getJSONObject(resp);
    }

    static JSONObject post(String form, String resp) throws Exception {
        return new JSONObject(Http.post(URL, form).text()).getJSONObject(resp);
    }

    static String titles(JSONObject list) throws Exception {
        JSONArray all = list.getJSONArray("BookmarkArray");
        StringBuilder sb = new StringBuilder(list.getString("TotalCount"));
        for (int i = 0; i < all.length(); i++) {
            sb.append(' ').append(all.getJSONObject(i).getString("Title"));
        }
        return sb.toString();
    }

    @Test
    public void createsListsReadsEditsAndDeletes() throws Exception {
        JSONObject made = post("c=0&t=Example&u=http%3A%2F%2Fexample.com%2F&d=1000", "BookmarkCreateResp");
        String id = made.getString("ID");
        post("c=0&t=Other&u=http%3A%2F%2Fother.org%2F&d=2000", "BookmarkCreateResp");
        assertEquals("2 Other Example", titles(get("c=1", "BookmarkReadAllResp")));

        JSONObject one = get("c=1&i=" + id, "BookmarkReadSingleResp");
        assertEquals("http://example.com/", one.getString("URL"));
        assertEquals(1000, one.getLong("Created"));

        post("c=2&i=" + id + "&t=Example2&u=http%3A%2F%2Fexample.net%2F&d=3000", "BookmarkEditResp");
        one = get("c=1&i=" + id, "BookmarkReadSingleResp");
        assertEquals("Example2", one.getString("Title"));
        assertEquals("http://example.net/", one.getString("URL"));
        assertEquals("2 Example2 Other", titles(get("c=1", "BookmarkReadAllResp")));

        assertEquals(id, post("c=3&i=" + id, "BookmarkDeleteResp").getString("ID"));
        assertEquals("1 Other", titles(get("c=1", "BookmarkReadAllResp")));
        assertEquals(1, post("c=3", "BookmarkDeleteAllResp").getInt("TotalCount"));
        assertEquals("0", titles(get("c=1", "BookmarkReadAllResp")));
    }

    /** A row as the browser writes it when a page is visited. */
    static void visit(String title, long date, int bookmark) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("url", "http://" + title + "/");
        cv.put("date", date);
        cv.put("visits", 1);
        cv.put("created", 0);
        cv.put("bookmark", bookmark);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(Browser.BOOKMARKS_URI, cv);
        // The servlet hears of the change through its observer, on the server's own thread.
        StandInPhone.turn(300);
    }

    @Test
    public void historyListsAndDeletesKeepingBookmarks() throws Exception {
        visit("news", 2000, 0);
        visit("mail", 3000, 1);
        assertEquals("2 mail news", titles(get("c=7", "HistoryReadAllResp")));
        assertEquals("1 mail", titles(get("c=1", "BookmarkReadAllResp")));

        // The visited bookmark loses its visits, not its bookmark; the other row goes.
        assertEquals(2, post("c=8", "HistoryDeleteAllResp").getInt("TotalCount"));
        assertEquals("0", titles(get("c=7", "HistoryReadAllResp")));
        assertEquals("1 mail", titles(get("c=1", "BookmarkReadAllResp")));

        // Deleting a visited bookmark keeps it in the history.
        visit("blog", 4000, 1);
        String blog = get("c=7", "HistoryReadAllResp").getJSONArray("BookmarkArray").getJSONObject(0).getString("ID");
        post("c=3&i=" + blog, "BookmarkDeleteResp");
        assertEquals("1 mail", titles(get("c=1", "BookmarkReadAllResp")));
        assertEquals("1 blog", titles(get("c=7", "HistoryReadAllResp")));
    }

    @Test
    public void refusesBadRequests() throws Exception {
        assertEquals(400, Http.get(URL + "?c=0&t=a&u=b").status);
        assertEquals(400, Http.post(URL, "c=1").status);
        assertEquals(-105, MusicTest.status(Http.post(URL, "c=5")));
        assertEquals(-106, MusicTest.status(Http.post(URL, "c=0&u=b")));
        assertEquals(-107, MusicTest.status(Http.post(URL, "c=0&t=a&u=b&d=soon")));
        assertEquals(-504, MusicTest.status(Http.post(URL, "c=2&i=99&t=a&u=b")));
        assertEquals(-505, MusicTest.status(Http.post(URL, "c=3&i=99")));
        assertEquals(-107, MusicTest.status(Http.post(URL, "c=3&i=abc")));
        assertEquals(-503, MusicTest.status(Http.get(URL + "?c=1&i=99")));
        assertEquals(-107, MusicTest.status(Http.get(URL + "?c=1&i=abc")));
    }
}
