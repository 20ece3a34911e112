/*
 * Inserts SMS and call log rows straight into the phone's content providers, then lists, filters,
 * marks and deletes them through the three servlets, checking the JSON replies and what
 * Robolectric's SmsManager shadow recorded as sent. Each request names its command in the c
 * parameter, with ids, addresses, directions, bodies and blocks in i, a, d, b and blk, as the
 * tests use them. A fresh StandInPhone is started before each test and stopped after it. The
 * counts asserted below assume the providers start empty.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;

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

import java.util.List;

/**
 * SMS, call log and mobile inbox through their servlets over HTTP, with messages
 * and calls put in the phone's providers as the phone's own apps would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingTest {

    private static final String SMS = "/personalportal/sms";
    private static final String CALLS = "/personalportal/calllog";
    private static final String INBOX = "/personalportal/mobileinbox";

    private final StandInPhone mPhone = new StandInPhone();

    @Before
    public void start() throws Exception {
        mPhone.start();
    }

    @After
    public void stop() {
        mPhone.stop();
    }

    /**
     * Even errors come back as HTTP 200: the servlet reports them inside the JSON, which code
     * reads as Status.Code.
     */
    private static JSONObject get(String path) throws Exception {
        Http.Response r = Http.get(path);
        assertEquals(200, r.status);
        return new JSONObject(r.text());
    }

    private static JSONObject post(String path, String form) throws Exception {
        Http.Response r = Http.post(path, form);
        assertEquals(200, r.status);
        return new JSONObject(r.text());
    }

    /**
     * Inserts an incoming (inbox type) message and returns its row id, taken from the last path
     * segment of the inserted Uri, e.g. ".../5" gives 5.
     */
    private static int received(String address, String body, long date, int read) {
        ContentValues v = new ContentValues();
        v.put(Sms.ADDRESS, address);
        v.put(Sms.BODY, body);
        v.put(Sms.DATE, date);
        v.put(Sms.READ, read);
        v.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
        return id(RuntimeEnvironment.getApplication().getContentResolver().insert(Sms.CONTENT_URI, v));
    }

    private static int call(String number, int type, long date) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, date);
        // Every call gets a duration of 42 so that the list's CallDuration can be checked.
        v.put(Calls.DURATION, 42);
        v.put(Calls.NEW, 0);
        return id(RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, v));
    }

    private static int id(Uri uri) {
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /**
     * A list with no entries has no MsgDesc key, so an empty array is returned in place of a
     * JSONException.
     */
    private static JSONArray msgs(JSONObject resp, String name) throws Exception {
        JSONObject list = resp.getJSONObject(name);
        return list.has("MsgDesc") ? list.getJSONArray("MsgDesc") : new JSONArray();
    }

    private static int code(JSONObject resp) throws Exception {
        return resp.getJSONObject("Status").getInt("Code");
    }

    @Test
    public void sendsSavesReadsAndDeletesSms() throws Exception {
        // in1 is kept to read and delete this message later.
        int in1 = received("5551112222", "Hi there", 1000, 0);
        received("5553334444", "Second", 2000, 0);

        // send to two numbers: each copy is sent and saved in the sent box (2)
        assertEquals(5, post(SMS, "c=3&a=5551112222,5556667777&b=Hello")
                .getJSONObject("SendSMSTextResp").getInt("ByteCount"));
        // ByteCount 5 is the length of "Hello"; the shadow records only the last multipart send,
        // which went to the second address.
        assertEquals("5556667777", shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Both copies are listed in the sent box.
        assertEquals(2, msgs(get(SMS + "?c=0&d=2"), "LoadSMSListResp").length());

        // save a draft (3), listed back as the text it was, update it, then send it
        post(SMS, "c=5&a=5558889999&b=Dr%C3%A4ft+%E2%9C%93");
        // The body was posted percent-encoded as UTF-8 and must come back as the Unicode text
        // asserted below.
        JSONObject draft = msgs(get(SMS + "?c=0&d=3"), "LoadSMSListResp").getJSONObject(0);
        int draftId = draft.getInt("MsgId");
        assertEquals("Dr\u00e4ft \u2713", draft.getString("MsgBody"));
        // c=5 with an i updates the draft instead of adding one; ByteCount 7 is the length of
        // "Drafted".
        assertEquals(7, post(SMS, "c=5&i=" + draftId + "&b=Drafted").getJSONObject("SaveSMSResp")
                .getInt("ByteCount"));
        // c=6 sends the stored draft, which then leaves the draft box, as the next check shows.
        post(SMS, "c=6&i=" + draftId);
        assertEquals("Drafted", shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getParts().get(0));
        assertEquals(0, msgs(get(SMS + "?c=0&d=3"), "LoadSMSListResp").length());

        // read one: it is then marked read; mark the other read
        JSONObject one = msgs(get(SMS + "?c=4&i=" + in1), "LoadSMSResp").getJSONObject(0);
        assertEquals("Hi there", one.getString("MsgBody"));
        // The list is newest first, so index 0 is "Second" (date 2000), still unread, and index 1
        // is in1, marked read by the c=4 above.
        JSONArray inbox = msgs(get(SMS + "?c=0&d=0"), "LoadSMSListResp");
        assertEquals(2, inbox.length());
        assertEquals(0, inbox.getJSONObject(0).getInt("MsgReadState"));
        assertEquals(1, inbox.getJSONObject(1).getInt("MsgReadState"));
        post(SMS, "c=2&i=" + inbox.getJSONObject(0).getInt("MsgId"));
        assertEquals(1, msgs(get(SMS + "?c=0&d=0"), "LoadSMSListResp").getJSONObject(0)
                .getInt("MsgReadState"));

        // delete
        assertEquals(1, post(SMS, "c=1&i=" + in1).getJSONObject("DeleteSMSResp").getInt("Count"));
        // Four remain after in1 is deleted: "Second", the two sent copies and the sent draft.
        JSONObject all = get(SMS + "?c=0").getJSONObject("LoadSMSListResp");
        assertEquals(4, all.getInt("TotalCount"));
    }

    @Test
    public void smsFiltersAndErrors() throws Exception {
        // Builds 25 read incoming messages: every fifth one (i = 0, 5, 10, 15, 20) comes from a
        // formatted number ending in 000-1234, and the other 20 come from 5559990000.
        for (int i = 0; i < 25; i++) {
            received(i % 5 == 0 ? "+1 (555) 000-1234" : "5559990000", "m" + i, 1000 + i, 1);
        }
        // The draft makes 26 messages in all.
        post(SMS, "c=5&a=5550001234&b=Draft");

        // paging: 26 messages give 2 blocks of 20, newest first; a block past them is an error
        JSONObject blk2 = get(SMS + "?c=0&blk=2").getJSONObject("LoadSMSListResp");
        // Newest first, block 1 holds the draft and m24 down to m6 (20 items), so block 2 holds m5
        // down to m0: 26 - 20 = 6.
        assertEquals(2, blk2.getInt("TotalBlocks"));
        assertEquals(6, blk2.getInt("Count"));
        assertEquals("m5", blk2.getJSONArray("MsgDesc").getJSONObject(0).getString("MsgBody"));
        assertEquals(-203, code(get(SMS + "?c=0&blk=3")));
        // Incoming messages from 5559990000 number exactly 20, which fill one block, so block 2 is
        // past the end.
        assertEquals(-203, code(get(SMS + "?c=0&d=0&a=5559990000&blk=2")));

        // direction and address: numbers match on their last 7 digits
        assertEquals(25, get(SMS + "?c=0&d=0").getJSONObject("LoadSMSListResp").getInt("TotalCount"));
        // The last seven digits 0001234 match the 5 formatted numbers and the draft's 5550001234,
        // giving 6.
        assertEquals(6, msgs(get(SMS + "?c=0&a=0001234"), "LoadSMSListResp").length());
        // d=0;2 takes incoming and sent only, so the draft is left out and the 5 incoming messages
        // remain.
        assertEquals(5, msgs(get(SMS + "?c=0&d=0;2&a=5550001234"), "LoadSMSListResp").length());
        assertEquals(5, post(SMS, "c=1&d=0&a=5550001234").getJSONObject("DeleteSMSResp").getInt("Count"));

        // the checks of the request
        assertEquals(-106, code(get(SMS + "?c=4")));
        // Sending without an address gives -106, as reading without an id does.
        assertEquals(-106, code(post(SMS, "c=3&b=text")));
        // 5 is not a direction, which gives -107.
        assertEquals(-107, code(get(SMS + "?c=0&d=5")));
        // A b parameter on a read by id gives -112.
        assertEquals(-112, code(get(SMS + "?c=4&i=1&b=x")));
        assertEquals(-105, code(get(SMS + "?c=9")));
        // Delete by GET is refused at the HTTP level with 405, and no JSON is returned.
        assertEquals(405, Http.get(SMS + "?c=1").status);

        // what the store refuses
        assertEquals(-201, code(post(SMS, "c=3&a=5551234567")));
        // Sending id 999, which does not exist, gives -201, while updating it gives -202.
        assertEquals(-201, code(post(SMS, "c=6&i=999")));
        assertEquals(-202, code(post(SMS, "c=5&i=999&b=x")));

        // a part that the network refuses marks the sent message failed: it waits in the outbox
        post(SMS, "c=3&a=5551234567&b=" + "x".repeat(200));
        List<PendingIntent> parts = shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getSentIntents();
        // 200 characters need two parts, so there is one sent intent for each part.
        assertEquals(2, parts.size());
        parts.get(0).send(Activity.RESULT_OK);
        parts.get(1).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // Turning the looper lets the two results be delivered before the outbox (d=1) is listed.
        StandInPhone.turn(100);
        assertEquals(1, msgs(get(SMS + "?c=0&d=1"), "LoadSMSListResp").length());
    }

    @Test
    public void listsFiltersMarksAndDeletesCalls() throws Exception {
        // This gives 23 calls: one incoming at 1000, one outgoing at 2000 and 21 missed at 3000 to
        // 3020.
        int in = call("5551112222", Calls.INCOMING_TYPE, 1000);
        call("5553334444", Calls.OUTGOING_TYPE, 2000);
        for (int i = 0; i < 21; i++) {
            call("5555556666", Calls.MISSED_TYPE, 3000 + i);
        }

        JSONObject all = get(CALLS + "?c=0").getJSONObject("LoadCallLogResp");
        assertEquals(23, all.getInt("TotalCount"));
        // Newest first, index 22 is the oldest call, the incoming one, whose DirId is 0.
        JSONObject oldest = all.getJSONArray("MsgDesc").getJSONObject(22);
        assertEquals(0, oldest.getInt("DirId"));
        assertEquals(42, oldest.getInt("CallDuration"));

        // filters: direction, address, block
        assertEquals(2, msgs(get(CALLS + "?c=0&d=2;0"), "LoadCallLogResp").length());
        assertEquals(1, msgs(get(CALLS + "?c=0&a=5553334444"), "LoadCallLogResp").length());
        // The 21 missed calls fill block 1 with 20, which leaves 1 in block 2.
        JSONObject missed = get(CALLS + "?c=0&d=3&blk=2").getJSONObject("LoadCallLogResp");
        assertEquals(1, missed.getInt("Count"));
        assertEquals(2, missed.getInt("TotalBlocks"));
        assertEquals(-601, code(get(CALLS + "?c=0&d=3&blk=3")));
        assertEquals(-601, code(get(CALLS + "?c=0&a=5555556666&blk=3")));

        // mark read, then delete by id and by address
        assertEquals(1, post(CALLS, "c=2&i=" + in).getJSONObject("SetCallLogReadResp").getInt("Count"));
        // With d=0 only the incoming call is listed, and it is now marked read.
        assertEquals(1, msgs(get(CALLS + "?c=0&d=0"), "LoadCallLogResp").getJSONObject(0)
                .getInt("MsgReadState"));
        assertEquals(1, post(CALLS, "c=1&i=" + in).getJSONObject("DeleteCallLogResp").getInt("Count"));
        // All 21 missed calls share this address, so one request deletes them all.
        assertEquals(21, post(CALLS, "c=1&a=5555556666").getJSONObject("DeleteCallLogResp").getInt("Count"));
        // Only the outgoing call is left.
        assertEquals(1, get(CALLS + "?c=0").getJSONObject("LoadCallLogResp").getInt("TotalCount"));

        assertEquals(-106, code(post(CALLS, "c=2")));
        // Calls refuse d=1 with -107, although SMS lists accept it.
        assertEquals(-107, code(get(CALLS + "?c=0&d=1")));
    }

    @Test
    public void mergesMessagesAndCallsNewestFirst() throws Exception {
        // Interleaves messages and calls by date; the SMS sent below gets the current time, so it
        // is the newest entry.
        received("5551112222", "first", 1000, 0);
        call("5551112222", Calls.MISSED_TYPE, 2000);
        received("5553334444", "third", 3000, 0);
        call("5553334444", Calls.OUTGOING_TYPE, 4000);
        post(SMS, "c=3&a=5553334444&b=sent");

        // merged, newest first
        JSONArray all = msgs(get(INBOX + "?c=0"), "LoadMobileInboxResp");
        // Two received messages, two calls and one sent message make 5: the sent one, the outgoing
        // call at 4000, "third" at 3000, the missed call at 2000, then "first".
        assertEquals(5, all.length());
        assertEquals("sent", all.getJSONObject(0).getString("MsgBody"));
        assertEquals(0, all.getJSONObject(1).getInt("MsgType"));
        assertEquals("third", all.getJSONObject(2).getString("MsgBody"));
        assertEquals(3, all.getJSONObject(3).getInt("DirId"));

        // incoming are received messages and incoming or missed calls
        assertEquals(3, msgs(get(INBOX + "?c=0&d=0"), "LoadMobileInboxResp").length());
        // For 5553334444 these are "third", the outgoing call and the sent message.
        assertEquals(3, msgs(get(INBOX + "?c=0&d=0;2&a=5553334444"), "LoadMobileInboxResp").length());
        JSONObject blk = get(INBOX + "?c=0&blk=1").getJSONObject("LoadMobileInboxResp");
        assertEquals(5, blk.getInt("Count"));
        // Five entries fit in block 1, so block 2 is past the end and gives -701.
        assertEquals(-701, code(get(INBOX + "?c=0&blk=2")));
        assertEquals(-701, code(get(INBOX + "?c=0&a=5553334444&blk=2")));
        // The inbox refuses d=3 with -107, although the call log accepts it.
        assertEquals(-107, code(get(INBOX + "?c=0&d=3")));

        // The incoming entries from 5551112222 are "first" and the missed call.
        assertEquals(2, post(INBOX, "c=1&d=0&a=5551112222").getJSONObject("DeleteMobileInboxResp")
                .getInt("Count"));
        // With no filters, c=1 deletes the 3 that remain.
        assertEquals(3, post(INBOX, "c=1").getJSONObject("DeleteMobileInboxResp").getInt("Count"));
        assertEquals(0, get(INBOX + "?c=0").getJSONObject("LoadMobileInboxResp").getInt("TotalCount"));
    }
}
