/*
 * Builds one event-plus-ticket record from a server JSON object and formats its date for display.
 * fromJson copies scalar fields, fills the four SeatInfo lists from the nested "seat_info" arrays,
 * and then picks a display language. It does that by matching lang against
 * LanguageFragment.LANGUAGE_CODES and using pickPart to take the matching slash-separated segment
 * of each canvas address. getFormattedDate relies on getCalendar, which shifts utcDate by the
 * device's raw time-zone offset.
 */
package app.concert.model;

import app.concert.ticket.LanguageFragment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo implements Serializable {
    // EVENT INFO
    public int eventId;
    public String title = "";
    public String imageUrl;
    public String logoUrl;
    public String canvasAddr;
    public String canvasAddrDetail;
    public String canvasName = "";
    public String canvasDetailName = "";
    public SeatInfo seatInfo = new SeatInfo();
    public long startDate;
    public long utcDate;
    // TICKET INFO
    public int count = 0;
    public String section = "";
    public String row = "";
    public String seat = "";
    public String remark = "";
    public boolean qrFlag = false;

    /**
     * Reads the keys in order. A JSONException from the first missing or mistyped key prints a
     * stack trace and returns r as filled so far, so later fields keep their defaults ("" titles
     * and names, 0 dates, null URLs and lists).
     */
    public static EventInfo fromJson(JSONObject o, String lang) {
        EventInfo r = new EventInfo();
        try {
            r.eventId = o.getInt("event_id");
            r.title = o.getString("event_title");
            r.imageUrl = o.getString("event_image_url");
            r.logoUrl = o.getString("event_logo_image_url");
            r.canvasAddr = o.getString("canvas_addr");
            r.canvasAddrDetail = o.getString("canvas_addr_detail");
            r.startDate = o.getLong("event_start_date");
            r.utcDate = o.getLong("utc_date");
            r.qrFlag = o.getBoolean("event_qr_flag");

            JSONObject so = o.getJSONObject("seat_info");
            JSONArray sfl = so.getJSONArray("floor");
            JSONArray sal = so.getJSONArray("area");
            JSONArray srl = so.getJSONArray("row");
            JSONArray ssl = so.getJSONArray("seat");
            // An empty array leaves the list null rather than empty, so readers must null-check
            // each SeatInfo list.
            if(sfl!=null && sfl.length()>0) {
                r.seatInfo.floors = new ArrayList<>();
                for(int i=0, len=sfl.length(); i<len; i++)
                    r.seatInfo.floors.add(sfl.getString(i));
            }
            if(sal!=null && sal.length()>0) {
                r.seatInfo.areas = new ArrayList<>();
                for(int i=0, len=sal.length(); i<len; i++)
                    r.seatInfo.areas.add(sal.getString(i));
            }
            if(srl!=null && srl.length()>0) {
                r.seatInfo.rows = new ArrayList<>();
                for(int i=0, len=srl.length(); i<len; i++)
                    r.seatInfo.rows.add(srl.getString(i));
            }
            if(ssl!=null && ssl.length()>0) {
                r.seatInfo.seats = new ArrayList<>();
                for(int i=0, len=ssl.length(); i<len; i++)
                    r.seatInfo.seats.add(ssl.getString(i));
            }

            // Index 0 is used when lang is null, empty or matches no code, and the first matching
            // code wins.
            int languageIndex = 0;
            if(lang!=null && lang.length()!=0) {
                for(int i=0; i<LanguageFragment.LANGUAGE_CODES.length; i++)
                    if(lang.equals(LanguageFragment.LANGUAGE_CODES[i])) {
                        languageIndex = i;
                        break;
                    }
            }
            // With a canvas_addr of "A/B/C" and languageIndex 1 this gives "B"; an index past the
            // last segment falls back to "A".
            r.canvasName = pickPart(languageIndex, r.canvasAddr.split("/"));
            r.canvasDetailName = pickPart(languageIndex, r.canvasAddrDetail.split("/"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Returns "" for null or empty parts, parts[0] when idx is past the end, and otherwise
     * parts[idx]; for example, idx 2 with ["x","y"] gives "x".
     */
    public static String pickPart(int idx, String[] parts) {
        if(parts==null || parts.length==0)
            return "";
        else if(idx>=parts.length)
            return parts[0];
        else
            return parts[idx];
    }

    /**
     * Adds only the raw offset of the default zone, so daylight saving is not applied; with a +9h
     * zone, a utcDate at 00:00 is moved to 09:00.
     */
    public final Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.utcDate);
        TimeZone tz = calendar.getTimeZone();
        int offset = tz.getRawOffset();
        calendar.add(Calendar.MILLISECOND, offset);

        return calendar;
    }

    public String getFormattedDate() {
        Calendar c = getCalendar();

        // The date goes on the first line and the AM/PM marker plus 24-hour time on the second,
        // e.g. "2020-05-01\nPM 14:30".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\na HH:mm", Locale.ENGLISH);
        return sdf.format(c.getTime()).toUpperCase();
    }
}
