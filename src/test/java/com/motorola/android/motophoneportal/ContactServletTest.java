package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Contacts (/personalportal/contact) over HTTP, on the stand-in phone's contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactServletTest {

    private static final String URL = "/personalportal/contact";
    private static final String FRIENDS = "System%20Group%3A%20Friends";
    private static final String BOB = "c=0&Nf=Bob+Jones&Pn=likes+tea&F=1&g=" + FRIENDS
            + "&C1=555-0101&C1t=2&C2=555-0102&C2t=1&C3=555-0103&C3t=4"
            + "&E1=bob%40example.com&E1t=1&E2=bob%40work.example&E2t=2"
            + "&A1=1+Main+St%0ASpringfield&A1t=1&A2=2+Work+Rd&A2t=2&O1c=Acme&O1p=Engineer&O1t=1";
    private static final String ANN = "c=0&Nf=Ann+Lee&C1=555-0201&C1t=3&C2=555-0202&C2t=2"
            + "&E1=ann%40example.org&E1t=2&O1c=Globex&O1p=Chemist&O1t=1";

    private StandInPhone mPhone;

    @Before
    public void start() throws Exception {
        mPhone = new StandInPhone();
        mPhone.start();
    }

    @After
    public void stop() {
        mPhone.stop();
    }

    @Test
    public void createReadListUpdateAndDeleteContacts() throws Exception {
        JSONObject bob = record(post(BOB), "ContactCreateResp");
        String id = bob.getString("Id");
        assertEquals("Bob Jones", bob.getString("DisplayName"));
        assertEquals("1", bob.getString("Favorite"));
        assertEquals(3, bob.getJSONArray("Number").length());
        assertEquals("1 Main St\nSpringfield", bob.getJSONArray("Address").getJSONObject(0).getString("Value"));
        assertEquals(2, bob.getJSONArray("Email").length());
        assertEquals("Engineer", bob.getJSONArray("Organisation").getJSONObject(0).getString("Position"));
        post(ANN);

        assertEquals(bob.toString(), record(get("c=2&i=" + id), "ContactReadResp").toString());
        JSONObject all = get("c=1").getJSONObject("ContactReadMultiResp");
        assertEquals(2, all.getInt("TotalCount"));
        assertEquals("Ann Lee", all.getJSONObject("PhoneBook").getJSONArray("ContactRecord")
                .getJSONObject(0).getString("DisplayName"));
        JSONObject friends = get("c=1&g=" + FRIENDS).getJSONObject("ContactReadMultiResp");
        assertEquals(1, friends.getInt("TotalCount"));
        JSONObject block = get("c=1&blk=1&filter=all").getJSONObject("ContactReadMultiResp");
        assertEquals(2, block.getInt("Count"));
        assertEquals(3, block.getJSONObject("PhoneBook").getJSONArray("ContactRecord")
                .getJSONObject(1).getJSONArray("Number").length());
        JSONArray groups = get("c=6").getJSONObject("GroupReadResp").getJSONArray("GroupArray");
        assertEquals("Contacts with phone numbers", groups.getJSONObject(0).getString("GroupName"));
        assertEquals("System Group: My Contacts", groups.getJSONObject(1).getString("GroupName"));

        // An update without Mi keeps the photo as it is, and replaces the lists.
        JSONObject updated = record(post("c=3&i=" + id + "&Nf=Robert+Jones&C1=555-0999&C1t=0&C1l=Boat"),
                "ContactUpdateResp");
        assertEquals("Boat", updated.getJSONArray("Number").getJSONObject(0).getString("Label"));
        assertEquals("Robert Jones", updated.getString("DisplayName"));
        assertEquals(1, updated.getJSONArray("Number").length());
        assertFalse(updated.has("Email"));

        assertEquals(id, post("c=4&i=" + id).getJSONObject("ContactDeleteResp")
                .getJSONObject("PhoneBook").getJSONObject("ContactRecord").getString("Id"));
        assertEquals(-402, get("c=2&i=x").getJSONObject("Status").getInt("Code"));
        assertEquals(1, post("c=5").getJSONObject("ContactDeleteMultiResp")
                .getJSONObject("PhoneBook").getInt("TotalCount"));
        assertEquals(0, get("c=1").getJSONObject("ContactReadMultiResp").getInt("TotalCount"));
    }

    @Test
    public void backupAndExportsImportBackAsTheSameContacts() throws Exception {
        byte[] photo = new byte[700];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 7);
        }
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nTEL;CELL:555-0301\r\n"
                + "PHOTO;ENCODING=BASE64;TYPE=JPEG:" + Base64.getEncoder().encodeToString(photo)
                + "\r\n\r\nEND:VCARD\r\n";
        assertEquals(1, restore("vcard", false, card.getBytes(StandardCharsets.UTF_8)));
        post(BOB);
        post(ANN);
        String janeId = find("Jane Doe");
        Http.Response image = Http.get(URL + "?c=10&i=" + janeId);
        assertEquals("image/jpeg", image.header("Content-Type"));
        assertArrayEquals(photo, image.body);

        List<String> before = contacts(true);
        byte[] backup = Http.get(URL + "?c=20").body;
        assertEquals(3, restore("vcard", true, backup));
        assertEquals(before, contacts(true));
        // The restored contacts back up the same: no group is added on the way.
        assertEquals(new String(backup, StandardCharsets.UTF_8), Http.get(URL + "?c=20").text());
        assertArrayEquals(photo, Http.get(URL + "?c=10&i=" + find("Jane Doe")).body);
        assertEquals(1, get("c=1&g=" + FRIENDS).getJSONObject("ContactReadMultiResp").getInt("TotalCount"));

        List<String> names = contacts(false);
        for (String format : new String[] {"vcard", "outlookcsv", "koreancsv"}) {
            byte[] export = Http.get(URL + "?c=25&format=" + format).body;
            assertEquals(format, 3, restore(format, true, export));
            assertEquals(format, names, contacts(false));
        }
        // Without clear=on the import adds to what is there.
        assertEquals(3, restore("vcard", false, backup));
        assertEquals(6, get("c=1").getJSONObject("ContactReadMultiResp").getInt("TotalCount"));
    }

    @Test
    public void refusedRequestsAnswerTheirErrorCodes() throws Exception {
        post(BOB);
        // A file the importer rejects does not clear the contacts first.
        byte[] text = "hello\r\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(-421, restoreError("vcard", text));
        assertEquals(-421, restoreError("koreancsv", text));
        assertEquals(-421, restoreError("xml", text));
        assertEquals(1, get("c=1").getJSONObject("ContactReadMultiResp").getInt("TotalCount"));

        assertEquals(-401, post("c=0&V=0").getJSONObject("Status").getInt("Code"));
        assertEquals(-403, post("c=3&Nf=x").getJSONObject("Status").getInt("Code"));
        assertEquals(-403, post("c=3&i=999&Nf=x").getJSONObject("Status").getInt("Code"));
        assertEquals(-404, post("c=4&i=999").getJSONObject("Status").getInt("Code"));
        assertEquals(-105, get("c=0&Nf=x").getJSONObject("Status").getInt("Code"));
        assertEquals(-105, post("c=1").getJSONObject("Status").getInt("Code"));
        assertEquals(-402, get("c=1&blk=2").getJSONObject("Status").getInt("Code"));
        assertEquals(-107, get("c=1&blk=x").getJSONObject("Status").getInt("Code"));
        assertEquals(0, Http.get(URL + "?c=10&i=999").body.length);
    }

    /** Each contact read in full without its id, or only its name, numbers and first email. */
    private List<String> contacts(boolean full) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray list = get("c=1").getJSONObject("ContactReadMultiResp").getJSONObject("PhoneBook")
                .getJSONArray("ContactRecord");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = record(get("c=2&i=" + list.getJSONObject(i).getString("Id")), "ContactReadResp");
            c.remove("Id");
            c.remove("ImgPath");
            if (full) {
                out.add(c.toString());
                continue;
            }
            // The Korean CSV layout has one email column.
            List<String> values = new ArrayList<>();
            JSONArray a = c.getJSONArray("Number");
            for (int j = 0; j < a.length(); j++) {
                values.add(a.getJSONObject(j).getString("Value"));
            }
            Collections.sort(values);
            a = c.optJSONArray("Email");
            out.add(c.getString("DisplayName") + values + (a == null ? "" : a.getJSONObject(0).getString("Value")));
        }
        Collections.sort(out);
        return out;
    }

    private String find(String name) throws Exception {
        JSONArray list = get("c=1").getJSONObject("ContactReadMultiResp").getJSONObject("PhoneBook")
                .getJSONArray("ContactRecord");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("DisplayName").equals(name)) {
                return list.getJSONObject(i).getString("Id");
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static JSONObject record(JSONObject reply, String name) throws Exception {
        return reply.getJSONObject(name).getJSONObject("PhoneBook").getJSONObject("ContactRecord");
    }

    private static JSONObject get(String query) throws Exception {
        return new JSONObject(Http.get(URL + "?" + query).text());
    }

    private static JSONObject post(String form) throws Exception {
        return new JSONObject(Http.post(URL, form).text());
    }

    private static int restore(String format, boolean clear, byte[] file) throws Exception {
        return upload(format, clear, file).getJSONObject("ContactRestoreResp")
                .getJSONObject("PhoneBook").getInt("TotalCount");
    }

    private static int restoreError(String format, byte[] file) throws Exception {
        return upload(format, true, file).getJSONObject("Status").getInt("Code");
    }

    /** Posts the restore form as a browser does: multipart, with the file last. */
    private static JSONObject upload(String format, boolean clear, byte[] file) throws Exception {
        String boundary = "----contacts7d91";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"format\"\r\n\r\n")
                .append(format).append("\r\n");
        if (clear) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"clear\"\r\n\r\non\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"FILE\";"
                + " filename=\"contacts\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Http.Response r = Http.call("POST", URL, body.toByteArray(),
                "Content-Type: multipart/form-data; boundary=" + boundary);
        assertEquals(200, r.status);
        return new JSONObject(r.text());
    }
}
