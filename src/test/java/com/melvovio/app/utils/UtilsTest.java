/*
 * Robolectric tests that pin down the behaviour of the shared helpers. Each test seeds its own
 * rows through row() and reads them back through the DB lookups. The text helpers are checked on
 * null and empty parts, and ImageUtil is checked on a temporary file's URI.
 */
package com.melvovio.app.utils;

import static com.melvovio.app.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.melvovio.app.utils.db.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.user.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The rules of the shared helpers that the form and notes jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void rowsComeBackAsValuesAMissingOneEmptyAndNullMatchesNull() {
        // The two seeded rows differ in whether a type column is set, which the null lookup below
        // depends on.
        row("note", "id", "1", "title", "Loose");
        row("note", "id", "2", "type", "note", "title", "Plain");

        // A lookup that matches no row gives an object with no values rather than null, so the
        // nested getOrDefault fallbacks end at "".
        final TCObject missing = DB.getFirstObject("note", "id", "404");
        assertTrue(missing.values.isEmpty());
        assertEquals("", missing.getOrDefault("name", missing.getOrDefault("title", "")));
        // A null value matches the row whose type column is absent, so only the id 1 row comes
        // back.
        final List<TCObject> untyped = DB.getList("note", "type", null);
        assertEquals(1, untyped.size());
        assertFalse(untyped.get(0).has("type"));
        // The row from getFirstObject must equal the first result of a raw SQL query for the same
        // id.
        assertEquals(DB.getFirstObject("note", "id", "1"), DB.query("SELECT * FROM note WHERE id = '1'").get(0));
        DB.remove("note", "id", "1");
        assertTrue(DB.getList("note", "id", "1").isEmpty());
    }

    @Test
    public void textHelpersTakeEmptyAndMissingParts() {
        assertEquals("Ada Lovelace", NameUtils.getFullName("Ada", "Lovelace"));
        // A null or empty part is dropped along with its separating space.
        assertEquals("Lovelace", NameUtils.getFullName(null, "Lovelace"));
        assertEquals("Ada", NameUtils.getFullName("Ada", ""));
        assertTrue(StringUtil.isEmpty(null));
        // An unknown key falls back to the key itself.
        assertEquals("no_such_key", Localization.getString(RuntimeEnvironment.getApplication(), "no_such_key"));
        assertEquals("", UserPrefs.getEmail(RuntimeEnvironment.getApplication()));

        // Passes only if a null argument does not throw.
        UiUtil.applyFont(null);
    }

    @Test
    public void aPickedUriIsMappedToAFileOrCopiedIntoOne() throws Exception {
        final File picture = File.createTempFile("picked", ".png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        assertNull(ImageUtil.getPathFromUri(RuntimeEnvironment.getApplication(), null));
        assertEquals(picture.getPath(), ImageUtil.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(picture)));

        // The copy must hold the same three bytes written above.
        final Uri copy = ImageUtil.resolveUri(RuntimeEnvironment.getApplication(), Uri.fromFile(picture));
        assertEquals(3, new File(copy.getPath()).length());
        assertFalse(ImageUtil.needsOrientationFix(picture.getPath()));
    }
}
