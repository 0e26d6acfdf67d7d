/*
 * Parses a calendar event from JSON into immutable string fields plus an optional repeat rule.
 * CalendarEvent.fromJson reads every key as an optional string, takes the "recurrence" value as a
 * string, and hands it to CalendarRepeatRule.fromJson, which parses it again as its own JSON
 * object. The rule turns its numeric fields into shorts through toShortArray. A missing recurrence
 * gives a null rule, while malformed recurrence text throws JSONException out of the outer
 * fromJson.
 */
package com.draratix.android.sdk.api.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for the Calendar Event Object.
 */
public class CalendarEvent {

    @Nullable
    public final String id;
    @Nullable
    public final String description;
    @Nullable
    public final String location;
    @Nullable
    public final String summary;
    @Nullable
    public final String start;
    @Nullable
    public final String end;
    @Nullable
    public final String status;
    @Nullable
    public final String transparency;
    @Nullable
    public final String reminder;

    /**
     * Null when the event JSON has no recurrence; otherwise it is parsed from that nested JSON
     * text.
     */
    @Nullable
    public final CalendarRepeatRule recurrence;

    /**
     * Only invalid JSON, here or in the recurrence, makes this throw; every key is optional.
     */
    public static CalendarEvent fromJson(@NonNull String jsonStr) throws JSONException {

        final JSONObject jsonObject = new JSONObject(jsonStr);

        final String id               = Utils.optString(jsonObject, "id");
        final String description      = Utils.optString(jsonObject, "description");
        final String location         = Utils.optString(jsonObject, "location");
        final String summary          = Utils.optString(jsonObject, "summary");
        final String start            = Utils.optString(jsonObject, "start");
        final String end              = Utils.optString(jsonObject, "end");
        final String status           = Utils.optString(jsonObject, "status");
        final String transparency     = Utils.optString(jsonObject, "transparency");
        final String reminder         = Utils.optString(jsonObject, "reminder");

        // The recurrence is taken as a string and re-parsed, so it has to be a JSON object written
        // either inline or as escaped text.
        final CalendarRepeatRule recurrence = CalendarRepeatRule.fromJson(Utils.optString(jsonObject, "recurrence"));

        return new CalendarEvent(
                id,
                description,
                location,
                summary,
                start,
                end,
                status,
                transparency,
                reminder,
                recurrence
        );
    }

    CalendarEvent(
            @Nullable String id,
            @Nullable String description,
            @Nullable String location,
            @Nullable String summary,
            @Nullable String start,
            @Nullable String end,
            @Nullable String status,
            @Nullable String transparency,
            @Nullable String reminder,
            @Nullable CalendarRepeatRule recurrence) {
        this.id = id;
        this.description = description;
        this.location = location;
        this.summary = summary;
        this.start = start;
        this.end = end;
        this.status = status;
        this.transparency = transparency;
        this.reminder = reminder;
        this.recurrence = recurrence;
    }

    /**
     * Wrapper for the {@link CalendarEvent} Repeat/Recurrence rule.
     */
    public static class CalendarRepeatRule {
        @Nullable
        public final String frequency;
        /**
         * optDouble returns NaN for a missing key, and casting NaN to short gives 0, so a rule
         * without an interval has interval 0.
         */
        public final short interval;
        @Nullable
        public final String expires;
        @Nullable
        public final String exceptionDates;
        /**
         * Each array is null when its key is missing, which is not the same as an empty array.
         */
        public final short[] daysInWeek;
        public final short[] daysInMonth;
        public final short[] daysInYear;
        public final short[] weeksInMonth;
        public final short[] monthsInYear;

        @Nullable
        public static CalendarRepeatRule fromJson(@Nullable String jsonStr) throws JSONException {
            // A null string means the event has no recurrence, so null is returned instead of an
            // exception.
            if (jsonStr == null) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(jsonStr);

            final String frequency      = Utils.optString(jsonObject, "frequency");
            // The double-to-short cast goes through int and drops the fraction, so 2.7 becomes 2;
            // out-of-range values wrap, so 70000 becomes 4464.
            final short interval          = (short) jsonObject.optDouble("interval");
            final String expires        = Utils.optString(jsonObject, "expires");
            final String exceptionDates = Utils.optString(jsonObject, "exceptionDates");

            final short[] daysInWeek   = CalendarRepeatRule.toShortArray(jsonObject.optJSONArray("daysInWeek"));
            final short[] daysInMonth  = CalendarRepeatRule.toShortArray(jsonObject.optJSONArray("daysInMonth"));
            final short[] daysInYear   = CalendarRepeatRule.toShortArray(jsonObject.optJSONArray("daysInYear"));
            final short[] weeksInMonth = CalendarRepeatRule.toShortArray(jsonObject.optJSONArray("weeksInMonth"));
            final short[] monthsInYear = CalendarRepeatRule.toShortArray(jsonObject.optJSONArray("monthsInYear"));

            return new CalendarRepeatRule(
                    frequency,
                    interval,
                    expires,
                    exceptionDates,
                    daysInWeek,
                    daysInMonth,
                    daysInYear,
                    weeksInMonth,
                    monthsInYear);
        }

        /**
         * Converts each element with getDouble and casts it to short; a null array gives null, and
         * an empty array gives a zero-length array.
         */
        @Nullable
        static short[] toShortArray(@Nullable JSONArray jsonArray) throws JSONException {
            if (jsonArray == null) {
                return null;
            }

            short[] shorts = new short[jsonArray.length()];
            for(int i = 0; i < shorts.length; i++){
                // getDouble throws JSONException on an element that is not a number, and that
                // exception fails the whole rule.
                shorts[i] = (short) jsonArray.getDouble(i);
            }

            return shorts;
        }

        CalendarRepeatRule(
                @Nullable String frequency,
                short interval,
                @Nullable String expires,
                @Nullable String exceptionDates,
                short[] daysInWeek,
                short[] daysInMonth,
                short[] daysInYear,
                short[] weeksInMonth,
                short[] monthsInYear) {
            this.frequency = frequency;
            this.interval = interval;
            this.expires = expires;
            this.exceptionDates = exceptionDates;
            this.daysInWeek = daysInWeek;
            this.daysInMonth = daysInMonth;
            this.daysInYear = daysInYear;
            this.weeksInMonth = weeksInMonth;
            this.monthsInYear = monthsInYear;
        }
    }
}
