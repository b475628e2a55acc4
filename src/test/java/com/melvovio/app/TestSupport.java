/*
 * Shared Robolectric test helpers. They seed database rows from flat column/value pairs, drive the
 * main looper until a condition holds or a list adapter stops changing, search a view tree
 * depth-first, and call the local notes server over HTTP. waitFor is the base of settle, and the
 * notes tests also use it to poll the server through stub.
 */
package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.melvovio.app.utils.database.Database;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Saves one row given as column, value, column, value...
     */
    public static void row(String table, String... columnsAndValues) {
        final Map<String, String> values = new HashMap<>();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last column. When a column repeats, the later value wins.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        Database.save(table, values);
    }

    /**
     * Runs the main looper until the condition holds, as background work ends; fails after ten
     * seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is fixed once per call, so the whole wait is capped at ten seconds, however
        // often the loop runs.
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Posted main-thread work runs before each check, so callbacks from finished
            // background tasks can change what the condition sees.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // A short pause gives worker threads time to progress between loop turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the list has its adapter and has kept it for a second, once the reloads that
     * follow the screen's start and its sync are over.
     */
    public static void settle(ListFragment list) {
        // One-element arrays hold state that the lambda must change, because captured locals have
        // to be effectively final.
        final Object[] adapter = {null};
        final long[] since = {0};
        waitFor(() -> {
            // Adapters are compared by reference, so each new adapter restarts the one-second
            // clock, even one that has the same rows.
            if (adapter[0] != list.getListAdapter()) {
                adapter[0] = list.getListAdapter();
                since[0] = System.currentTimeMillis();
            }
            // Example: an adapter set at 0 ms and replaced at 400 ms makes settle return only
            // after 1400 ms have passed with no further change.
            return null != adapter[0] && System.currentTimeMillis() - since[0] > 1000;
        });
    }

    /**
     * The first view of that class in the tree below root, or null.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, so a root of the wanted class is returned without searching its
        // children.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            // Children are searched in order and depth-first, so the first match in pre-order
            // wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (null != found) return found;
            }
        }
        return null;
    }

    /**
     * Calls the notes server stub (stubs/notes_server.py): a GET without a body, else a POST.
     */
    public static String stub(String path, String postBody) throws Exception {
        // The server is expected on localhost port 8765, and path may carry its own query string.
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        // Asking for output makes HttpURLConnection send a POST; with a null body the request
        // stays a GET.
        if (null != postBody) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole response as one token, and an empty body yields an
            // empty string.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
