// Stand-in for the app's REST backend: not the real service rebuilt, a small working replacement.
// This part holds the channels and categories read from channels.json and generates the
// programme guide from each channel's weekly schedule, one GMT day at a time.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Guide {
    static final long DAY = 86400;
    /** How long a programme stays watchable (catch-up) after it ended; sent as EPG "valid". */
    static final long CATCHUP_SECONDS = 7 * DAY;
    private static final List<String> WEEKDAYS = Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

    /** One entry of a weekly schedule. days is a bit set, Monday = bit 0. */
    private static final class Slot {
        int minute;
        int days;
        String title;
        String subtitle;
        String category;
        List<String> subcategories = new ArrayList<>();
    }

    /** One generated programme; times are epoch seconds. */
    static final class Programme {
        final JsonObject channel;
        final Slot slot;
        final long start;
        final long stop;

        Programme(JsonObject channel, Slot slot, long start, long stop) {
            this.channel = channel;
            this.slot = slot;
            this.start = start;
            this.stop = stop;
        }

        String channelId() {
            return channel.get("id").getAsString();
        }

        String title() {
            return slot.title;
        }

        String category() {
            return slot.category;
        }

        boolean hasSubcategory(String id) {
            return slot.subcategories.contains(id);
        }

        long valid() {
            return stop + CATCHUP_SECONDS;
        }

        /** The EPG JSON of the app (backend/rest/model/EPG.java). */
        JsonObject toJson() {
            JsonObject epg = new JsonObject();
            epg.addProperty("start", start);
            epg.addProperty("stop", stop);
            epg.addProperty("title", slot.title);
            epg.addProperty("subtitle", slot.subtitle.replace("{n}",
                    String.valueOf(Math.floorMod(Math.floorDiv(start, DAY), 100) + 1)));
            epg.addProperty("major_category", slot.category);
            JsonArray categories = new JsonArray();
            for (String sub : slot.subcategories) {
                categories.add(sub);
            }
            epg.add("categories", categories);
            epg.addProperty("chan_id", channelId());
            epg.addProperty("chan_name", channel.get("name").getAsString());
            epg.addProperty("valid", valid());
            return epg;
        }
    }

    final JsonObject channelCategories;
    final JsonObject epgCategories;
    /** Channel entries of the data file, in the order of their position. */
    final List<JsonObject> channels = new ArrayList<>();
    private final Map<String, JsonObject> channelsById = new LinkedHashMap<>();
    private final Map<String, List<Slot>> schedules = new LinkedHashMap<>();

    static Guide load() {
        try (InputStream in = Guide.class.getResourceAsStream("/stubs/backend/channels.json")) {
            if (in == null) {
                throw new IllegalStateException("stubs/backend/channels.json is not on the class path");
            }
            return new Guide(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Guide(JsonObject doc) {
        channelCategories = doc.getAsJsonObject("channelCategories");
        epgCategories = doc.getAsJsonObject("epgCategories");
        for (JsonElement element : doc.getAsJsonArray("channels")) {
            channels.add(element.getAsJsonObject());
        }
        channels.sort(Comparator.comparingInt(c -> c.get("position").getAsInt()));
        for (JsonObject channel : channels) {
            String id = channel.get("id").getAsString();
            channelsById.put(id, channel);
            List<Slot> slots = new ArrayList<>();
            for (JsonElement element : channel.getAsJsonArray("schedule")) {
                slots.add(slot(element.getAsJsonObject()));
            }
            slots.sort(Comparator.comparingInt(s -> s.minute));
            schedules.put(id, slots);
        }
    }

    private Slot slot(JsonObject json) {
        Slot slot = new Slot();
        String[] at = json.get("at").getAsString().split(":");
        slot.minute = Integer.parseInt(at[0]) * 60 + Integer.parseInt(at[1]);
        slot.days = json.has("days") ? days(json.get("days").getAsString()) : 0x7f;
        slot.title = json.get("title").getAsString();
        slot.subtitle = json.has("subtitle") ? json.get("subtitle").getAsString() : "";
        JsonObject category = epgCategories.getAsJsonObject(json.get("cat").getAsString());
        slot.category = category.get("name").getAsString();
        for (JsonElement sub : json.getAsJsonArray("sub")) {
            slot.subcategories.add(sub.getAsString());
        }
        return slot;
    }

    /** "Mon-Fri", "Sat,Sun" or "Sun-Thu" (ranges may wrap past Sunday) to a bit set. */
    private static int days(String text) {
        int bits = 0;
        for (String part : text.split(",")) {
            String[] range = part.trim().split("-");
            int from = WEEKDAYS.indexOf(range[0].trim());
            int to = WEEKDAYS.indexOf(range[range.length - 1].trim());
            if (from < 0 || to < 0) {
                throw new IllegalArgumentException("Bad weekday in " + text);
            }
            for (int d = from; ; d = (d + 1) % 7) {
                bits |= 1 << d;
                if (d == to) {
                    break;
                }
            }
        }
        return bits;
    }

    JsonObject channel(String id) {
        return channelsById.get(id);
    }

    /** Today's number of days since the epoch, in GMT. */
    static long today(long nowSeconds) {
        return Math.floorDiv(nowSeconds, DAY);
    }

    private List<Slot> slotsOf(String channelId, long epochDay) {
        int bit = 1 << (LocalDate.ofEpochDay(epochDay).getDayOfWeek().getValue() - 1);
        List<Slot> result = new ArrayList<>();
        for (Slot slot : schedules.get(channelId)) {
            if ((slot.days & bit) != 0) {
                result.add(slot);
            }
        }
        return result;
    }

    /**
     * The programmes that start on the given GMT day. Each runs until the next one starts; the
     * day's last one runs until the first programme of the next day.
     */
    List<Programme> day(String channelId, long epochDay) {
        List<Programme> result = new ArrayList<>();
        JsonObject channel = channelsById.get(channelId);
        if (channel == null) {
            return result;
        }
        List<Slot> slots = slotsOf(channelId, epochDay);
        long nextStart = -1;
        for (long next = epochDay + 1; next <= epochDay + 7 && nextStart < 0; next++) {
            List<Slot> nextSlots = slotsOf(channelId, next);
            if (!nextSlots.isEmpty()) {
                nextStart = next * DAY + nextSlots.get(0).minute * 60L;
            }
        }
        for (int i = 0; i < slots.size(); i++) {
            long start = epochDay * DAY + slots.get(i).minute * 60L;
            long stop = i + 1 < slots.size() ? epochDay * DAY + slots.get(i + 1).minute * 60L : nextStart;
            result.add(new Programme(channel, slots.get(i), start, stop));
        }
        return result;
    }

    /** The programmes of the given days, first day to last day inclusive. */
    List<Programme> days(String channelId, long firstDay, long lastDay) {
        List<Programme> result = new ArrayList<>();
        for (long d = firstDay; d <= lastDay; d++) {
            result.addAll(day(channelId, d));
        }
        return result;
    }

    /** The programme running on the channel at the given time, or null. */
    Programme at(String channelId, long epochSeconds) {
        long d = Math.floorDiv(epochSeconds, DAY);
        for (Programme p : days(channelId, d - 7, d)) {
            if (p.start <= epochSeconds && epochSeconds < p.stop) {
                return p;
            }
        }
        return null;
    }
}
