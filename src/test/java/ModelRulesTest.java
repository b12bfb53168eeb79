/*
 * Checks EventInfo's JSON parsing and pickPart against the test server's events. fromJson takes an
 * event object and a language code, and the canvas names change with that code. Fields removed
 * from the object come back as defaults rather than as errors.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.concert.model.EventInfo;

import org.json.JSONObject;
import org.junit.Test;

public class ModelRulesTest extends AppTestBase {

    @Test
    public void eventFromJson() throws Exception {
        JSONObject seoul = server.data.getJSONArray("events").getJSONObject(0);
        // "ko" gives the Korean names and "ja" the Japanese ones. "fr" and "" give the English
        // names, as the checks below show.
        EventInfo e = EventInfo.fromJson(seoul, "ko");
        assertEquals(101, e.eventId);
        assertEquals("WORLD TOUR - SEOUL", e.title);
        assertEquals("http://server.example:8080/files/poster-101.png", e.imageUrl);
        assertEquals("http://server.example:8080/files/logo-101.png", e.logoUrl);
        assertEquals(1906974000000L, e.startDate);
        // startDate and utcDate are equal in this data; only the removal below tells them apart.
        assertEquals(1906974000000L, e.utcDate);
        assertTrue(e.qrFlag);
        assertArrayEquals(new Object[]{"1F", "2F"}, e.seatInfo.floors.toArray());
        assertArrayEquals(new Object[]{"A", "B", "C"}, e.seatInfo.areas.toArray());
        assertEquals(5, e.seatInfo.rows.size());
        assertEquals("20", e.seatInfo.seats.get(19));
        assertEquals("서울", e.canvasName);
        assertEquals("올림픽홀", e.canvasDetailName);
        assertEquals("ソウル", EventInfo.fromJson(seoul, "ja").canvasName);
        assertEquals("Seoul", EventInfo.fromJson(seoul, "fr").canvasName);
        assertEquals("Olympic Hall", EventInfo.fromJson(seoul, "").canvasDetailName);

        EventInfo tokyo = EventInfo.fromJson(server.data.getJSONArray("events").getJSONObject(1), "en");
        // Tokyo has no floor list, so floors is null, not empty. Its areas still parse.
        assertNull(tokyo.seatInfo.floors);
        assertEquals(3, tokyo.seatInfo.areas.size());

        // Removing only utc_date gives a utcDate of 0, and also a false qrFlag, null floors and an
        // empty canvasName, while startDate is kept.
        seoul.remove("utc_date");
        EventInfo cut = EventInfo.fromJson(seoul, "ko");
        assertEquals(1906974000000L, cut.startDate);
        assertEquals(0, cut.utcDate);
        assertEquals(false, cut.qrFlag);
        assertNull(cut.seatInfo.floors);
        assertEquals("", cut.canvasName);
    }

    @Test
    public void pickPart() {
        String[] parts = {"Seoul", "서울"};
        // Index 1 returns the second part. Index 2 is past the end and gives the first part. An
        // empty or null array gives "".
        assertEquals("서울", EventInfo.pickPart(1, parts));
        assertEquals("Seoul", EventInfo.pickPart(2, parts));
        assertEquals("", EventInfo.pickPart(0, new String[0]));
        assertEquals("", EventInfo.pickPart(0, null));
    }
}
