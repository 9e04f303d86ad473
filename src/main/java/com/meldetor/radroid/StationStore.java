/*
 * Persists a playlist URI and its station list in private shared preferences, storing the stations
 * as one JSON array string and matching them by URL. save replaces the list from a new playlist
 * but keeps each known URL's stored buffer profile and last bitrate. setBufferProfile and
 * setObservedBitrate reload the list, patch entries with a matching URL and write back only when
 * something changed, carrying the stored playlist URI along. Every read goes through loadStations,
 * which drops entries without a URL, so each rewrite drops them too.
 */
package com.meldetor.radroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StationStore {
    private static final String PREFS = "radroid_prefs";
    private static final String KEY_PLAYLIST_URI = "playlist_uri";
    private static final String KEY_STATIONS = "stations";

    private StationStore() {
    }

    public static void save(Context context, Uri playlistUri, List<Station> stations) {
        // Stored values win over incoming ones for a known URL. If A is stored at 128 kbps and the
        // new list has A under a new name at 0 kbps, the saved entry takes the new name and keeps
        // the stored profile and 128. URLs not stored before keep the incoming profile and
        // bitrate.
        Map<String, Station> oldByUrl = mapByUrl(loadStations(context));
        List<Station> mergedStations = new ArrayList<>();
        for (Station station : stations) {
            Station old = oldByUrl.get(station.getUrl());
            BufferProfile profile = old != null ? old.getBufferProfile() : station.getBufferProfile();
            int lastBitrate = old != null ? old.getLastBitrateKbps() : station.getLastBitrateKbps();
            mergedStations.add(new Station(
                    station.getName(),
                    station.getUrl(),
                    profile,
                    lastBitrate
            ));
        }
        saveInternal(context, playlistUri, mergedStations);
    }

    public static void setBufferProfile(Context context, String url, BufferProfile profile) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        List<Station> stations = loadStations(context);
        boolean changed = false;
        for (Station station : stations) {
            // Every stored entry with this URL is updated, not only the first. An unchanged
            // profile leaves changed false, so nothing is written.
            if (url.equals(station.getUrl()) && station.getBufferProfile() != profile) {
                station.setBufferProfile(profile);
                changed = true;
            }
        }
        if (changed) {
            saveInternal(context, loadPlaylistUri(context), stations);
        }
    }

    public static void setObservedBitrate(Context context, String url, int bitrateKbps) {
        // Non-positive bitrates are ignored, so a stream without a bitrate report never clears a
        // stored value.
        if (url == null || url.trim().isEmpty() || bitrateKbps <= 0) {
            return;
        }
        List<Station> stations = loadStations(context);
        boolean changed = false;
        for (Station station : stations) {
            if (url.equals(station.getUrl()) && station.getLastBitrateKbps() != bitrateKbps) {
                station.setLastBitrateKbps(bitrateKbps);
                changed = true;
            }
        }
        if (changed) {
            saveInternal(context, loadPlaylistUri(context), stations);
        }
    }

    private static void saveInternal(Context context, Uri playlistUri, List<Station> stations) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray array = new JSONArray();
        for (Station station : stations) {
            JSONObject object = new JSONObject();
            // A station whose fields fail to serialize is left out of the array instead of
            // aborting the whole save.
            try {
                object.put("name", station.getName());
                object.put("url", station.getUrl());
                object.put("bufferProfile", station.getBufferProfile().name());
                object.put("lastBitrateKbps", station.getLastBitrateKbps());
                array.put(object);
            } catch (Exception ignored) {
            }
        }
        // apply writes asynchronously. A null URI passed to putString removes the key, so
        // loadPlaylistUri then returns null.
        prefs.edit()
                .putString(KEY_PLAYLIST_URI, playlistUri != null ? playlistUri.toString() : null)
                .putString(KEY_STATIONS, array.toString())
                .apply();
    }

    public static Uri loadPlaylistUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uri = prefs.getString(KEY_PLAYLIST_URI, null);
        return uri != null ? Uri.parse(uri) : null;
    }

    public static List<Station> loadStations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_STATIONS, "[]");
        List<Station> stations = new ArrayList<>();
        // Malformed JSON or a non-object element stops parsing, and the stations read up to that
        // point are returned. An unparsable string gives an empty list.
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Missing names fall back to a 1-based label, so the third entry becomes "Station
                // 3".
                String name = object.optString("name", "Station " + (i + 1));
                String url = object.optString("url", "").trim();
                BufferProfile profile = BufferProfile.fromStorage(
                        object.optString("bufferProfile", BufferProfile.NORMAL.name())
                );
                // Negative stored bitrates are clamped to 0.
                int lastBitrateKbps = Math.max(0, object.optInt("lastBitrateKbps", 0));
                if (!url.isEmpty()) {
                    stations.add(new Station(name, url, profile, lastBitrateKbps));
                }
            }
        } catch (Exception ignored) {
        }
        return stations;
    }

    private static Map<String, Station> mapByUrl(List<Station> stations) {
        Map<String, Station> map = new HashMap<>();
        for (Station station : stations) {
            // On duplicate URLs the later entry overwrites the earlier one.
            map.put(station.getUrl(), station);
        }
        return map;
    }
}
