package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Calls the notes server stub (stubs/notes_server.py): a GET without a body, else a POST.
     */
    public static String stub(String path, String postBody) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        if (null != postBody) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
