/*
 * Talks to the notes server with JSON POST requests, each on its own new thread. sync sends every
 * local note and saves each note the server answers with. deleteNote and mailNotes send one key
 * with the user id and ignore the answer. Every request goes through post, and any failure is only
 * logged.
 */
package com.melvovio.app.modules.notes;

import android.app.Activity;

import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.DataObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.Database;
import com.melvovio.app.utils.user.UserPrefs;
import com.melvovio.intuitapp300000812.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * The client of the notes server at the app's setting notes_server_url, called off the main
 * thread. Without a server the calls fail quietly and the local notes stay as they are.
 */
public final class NoteSync {

    private NoteSync() {
    }

    /**
     * Sends the local notes, stores the user's notes that the server answers with, then tells the
     * listener on the main thread.
     */
    public static void sync(final Activity activity, final String userId, final NoteSyncListener listener) {
        // The path is appended straight to the setting's text, so the setting must end where a
        // path can follow.
        final String url = activity.getString(R.string.notes_server_url) + "sync";
        new Thread(() -> {
            try {
                final JSONArray notes = new JSONArray();
                // All rows of the note table are sent, with all their columns.
                for (DataObject note : Database.query("SELECT * FROM note")) {
                    notes.put(new JSONObject(note.values));
                }
                // The answer must be a JSON array of note objects; anything else throws and ends
                // up in the log.
                final JSONArray merged = new JSONArray(post(url, new JSONObject().put("userid", userId).put("notes", notes)));
                for (int i = 0; i < merged.length(); i++) {
                    final JSONObject note = merged.getJSONObject(i);
                    final Map<String, String> values = new HashMap<>();
                    for (Iterator<String> keys = note.keys(); keys.hasNext(); ) {
                        final String key = keys.next();
                        // Each value is read as a string, so numbers in the answer are stored as
                        // their text.
                        values.put(key, note.getString(key));
                    }
                    Database.save("note", values);
                }
                // Runs only after every note is saved, and on the main thread so the listener can
                // touch views; a failure skips it.
                activity.runOnUiThread(listener::onSynced);
            } catch (Exception e) {
                AppLog.Dev.error("NoteSync", "Sync failed : " + e.getMessage());
            }
        }).start();
    }

    public static void deleteNote(Activity activity, TCObject noteRow) {
        send(activity, "delete", "id", noteRow.get("id"));
    }

    /**
     * Asks the server to mail the user's notes to the address stored in UserPrefs.
     */
    public static void mailNotes(Activity activity) {
        send(activity, "mail", "email", UserPrefs.getEmail(activity));
    }

    /**
     * The user id is read here, on the calling thread, before the request starts.
     */
    private static void send(Activity activity, String path, final String key, final String value) {
        final String url = activity.getString(R.string.notes_server_url) + path;
        final String userId = UserPrefs.getUserId(activity);
        new Thread(() -> {
            try {
                post(url, new JSONObject().put("userid", userId).put(key, value));
            } catch (Exception e) {
                AppLog.Dev.error("NoteSync", "Request to " + url + " failed : " + e.getMessage());
            }
        }).start();
    }

    private static String post(String url, JSONObject body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is written as UTF-8 before the answer is read.
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for error status codes, so a server error surfaces as an
            // IOException.
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next returns the whole
                // body as one token; an empty body gives "".
                return in.useDelimiter("\\A").hasNext() ? in.next() : "";
            }
        } finally {
            // disconnect runs on success and failure alike.
            connection.disconnect();
        }
    }
}
