/*
 * Robolectric tests of the form module, opened through launcher f, which points at form f1. Setup
 * seeds screens s1 to s3 in sort order, and each test adds formfields and formfieldoptions rows
 * before open builds MainActivity. Tests find field views by id on the current screen, press the
 * single button, and read the answers from the last formsubmissions row for f1, whose data column
 * holds a JSON array. Single answers are objects; multi-choice answers are arrays of objects, each
 * carrying formfieldid, value and optionid.
 */
package com.melvovio.app.modules.forms;

import static com.melvovio.app.TestSupport.find;
import static com.melvovio.app.TestSupport.row;
import static com.melvovio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.MainActivity;
import com.melvovio.app.utils.DataObject;
import com.melvovio.app.utils.database.Database;
import com.melvovio.intuitapp300000812.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Form screens as the app opens them from a form launcher: each field kind, value in and JSON out,
 * and the rules of checking, branching, going back and sticky values.
 */
@RunWith(RobolectricTestRunner.class)
public class FormHostTest {

    /**
     * Holds the activity that the last open built, so tests can pause it, send it results or start
     * it again.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The first fragment of the current activity; every view lookup starts from its root view.
     */
    private FormHostFragment host;

    @Before
    public void form() {
        // Module type 50 with formid f1 makes the launcher open the form host.
        row("launchers", "id", "f", "eventid", "7", "moduletypeid", "50", "title", "Feedback", "formid", "f1");
        row("formscreens", "id", "s1", "formid", "f1", "sortorder", "1");
        row("formscreens", "id", "s2", "formid", "f1", "sortorder", "2");
        row("formscreens", "id", "s3", "formid", "f1", "sortorder", "3");
    }

    /**
     * Prepends id, screen, type and a label of "Label " plus the id to the extra pairs. An extra
     * "label" pair replaces that default, because row keeps the last value for a repeated column.
     */
    private static void field(String screen, String id, String type, String... more) {
        final String[] values = new String[8 + more.length];
        System.arraycopy(new String[]{"id", id, "formscreenid", screen, "formfieldtypeid", type, "label", "Label " + id}, 0, values, 0, 8);
        System.arraycopy(more, 0, values, 8, more.length);
        row("formfields", values);
    }

    /**
     * The sort order is the id without its first letter, so "o2" sorts as 2. Only the value
     * "other" is marked as the other option, and the tests pass "0" where an option should not
     * branch.
     */
    private static void option(String field, String id, String value, String nextScreen) {
        row("formfieldoptions", "id", id, "formfieldid", field, "value", value, "sortorder", id.substring(1),
                "isotheroption", "other".equals(value) ? "1" : "0", "formflow_nextscreenid", nextScreen);
    }

    private void open() {
        // The launcherid extra picks which launcher MainActivity opens.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("launcherid", "f")).setup();
        host = (FormHostFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
    }

    private FormView view(String fieldId) {
        // The field views are the children of the first child of the first child of the host's
        // root. Each child is cast to FormView, so any other kind of child there would throw.
        final ViewGroup fields = (ViewGroup) ((ViewGroup) ((ViewGroup) host.getView()).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fieldId.equals(((FormView) fields.getChildAt(i)).getFieldId())) return (FormView) fields.getChildAt(i);
        }
        // A null means that no field with this id is on the current screen; tests use this to see
        // that the form has moved on.
        return null;
    }

    private Button button() {
        return find(host.getView(), Button.class);
    }

    private void type(String fieldId, int editText, String text) {
        ((EditText) view(fieldId).findViewById(editText)).setText(text);
    }

    /** Taps the option row of a radio or multi-checkbox field. */
    private void tapOption(String fieldId, int list, int index) {
        ((ViewGroup) view(fieldId).findViewById(list)).getChildAt(index).performClick();
    }

    /** Presses the button and returns the field's answer in the last submission. */
    private Object submitted(String fieldId) throws Exception {
        button().performClick();
        return saved(fieldId);
    }

    private static Object saved(String fieldId) throws Exception {
        // Only the last submission counts, so tests that submit more than once check the latest
        // one.
        final List<DataObject> rows = Database.findAll("formsubmissions", "formid", "f1");
        final JSONArray answers = new JSONArray(rows.get(rows.size() - 1).get("data"));
        for (int i = 0; i < answers.length(); i++) {
            final Object answer = answers.get(i);
            // A multi-choice answer is an array, and its field id is read from its first element.
            final JSONObject first = answer instanceof JSONArray ? ((JSONArray) answer).getJSONObject(0) : (JSONObject) answer;
            if (fieldId.equals(first.getString("formfieldid"))) return answer;
        }
        // Returns null when the field sent nothing, as with static text and pictures.
        return null;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A form whose only screen holds the given field. */
    private void oneScreen(String id, String type, String... more) {
        // With s2 and s3 gone, s1 is the last screen, so the button submits at once.
        Database.delete("formscreens", "id", "s2");
        Database.delete("formscreens", "id", "s3");
        field("s1", id, type, more);
    }

    @Test
    public void textIsSentUrlEncodedWithSpacesAsPercent20() throws Exception {
        oneScreen("q1", "1");
        open();
        type("q1", R.id.et_input, "a b+c");
        // A space becomes %20 rather than a plus sign, and the plus itself becomes %2B.
        assertEquals("a%20b%2Bc", ((JSONObject) submitted("q1")).getString("value"));
    }

    @Test
    public void multiLineTextIsSentUrlEncoded() throws Exception {
        oneScreen("q1", "5");
        open();
        type("q1", R.id.et_input, "one\ntwo");
        // The line break is sent as %0A.
        assertEquals("one%0Atwo", ((JSONObject) submitted("q1")).getString("value"));
    }

    @Test
    public void emailIsSentAndAMalformedOneKeepsTheScreenWithItsError() throws Exception {
        oneScreen("q1", "8");
        open();
        // Type 8 gives the box an e-mail input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) view("q1").findViewById(R.id.et_input)).getInputType());
        type("q1", R.id.et_input, "ann@");
        button().performClick();
        assertEquals("PLEASE ENTER A VALID E-MAIL ADDRESS", ((TextView) view("q1").findViewById(R.id.tv_error)).getText().toString());
        // A failed check saves nothing and keeps the screen.
        assertTrue(Database.findAll("formsubmissions", "formid", "f1").isEmpty());
        type("q1", R.id.et_input, "ann@example.com");
        assertEquals("ann@example.com", ((JSONObject) submitted("q1")).getString("value"));
    }

    @Test
    public void radioSendsTheChosenOptionAndItsId() throws Exception {
        // Required radio field with two options, neither of which branches.
        oneScreen("q1", "3", "required", "yes");
        option("q1", "o1", "Red", "0");
        option("q1", "o2", "Blue", "0");
        open();
        tapOption("q1", R.id.ll_radio_field, 0);
        // Two taps in a row; the assertion expects Red and its id o1 to be sent.
        tapOption("q1", R.id.ll_radio_field, 1);
        final JSONObject answer = (JSONObject) submitted("q1");
        assertEquals("Red", answer.getString("value"));
        assertEquals("o1", answer.getString("optionid"));
    }

    @Test
    public void anOtherOptionNeedsTextThenSendsIt() throws Exception {
        oneScreen("q1", "3");
        option("q1", "o1", "Red", "0");
        option("q1", "o2", "other", "0");
        open();
        // Choosing the other row without typing text must fail the check.
        view("q1").findViewById(R.id.ll_other).performClick();
        button().performClick();
        assertEquals(View.VISIBLE, view("q1").findViewById(R.id.tv_error).getVisibility());
        assertTrue(Database.findAll("formsubmissions", "formid", "f1").isEmpty());

        // Once the text is filled in, that text is sent as the value, with the other option's id.
        type("q1", R.id.et_other, "Green");
        final JSONObject answer = (JSONObject) submitted("q1");
        assertEquals("Green", answer.getString("value"));
        assertEquals("o2", answer.getString("optionid"));
    }

    @Test
    public void multiCheckboxSendsEveryCheckedOptionThenTheOtherText() throws Exception {
        oneScreen("q1", "4", "required", "yes");
        option("q1", "o1", "Tea", "0");
        option("q1", "o2", "Juice", "0");
        option("q1", "o3", "other", "0");
        open();
        // Row 1 is tapped twice, and the sent array holds only Juice and then the other text, each
        // with its own option id.
        tapOption("q1", R.id.ll_checkbox_field, 1);
        tapOption("q1", R.id.ll_checkbox_field, 0);
        tapOption("q1", R.id.ll_checkbox_field, 1);
        view("q1").findViewById(R.id.ll_other).performClick();
        type("q1", R.id.et_other, "Milk");
        assertEquals("[{\"formfieldid\":\"q1\",\"value\":\"Juice\",\"optionid\":\"o2\"},"
                + "{\"formfieldid\":\"q1\",\"value\":\"Milk\",\"optionid\":\"o3\"}]", submitted("q1").toString());
    }

    @Test
    public void dropdownPutsTheChosenOptionInTheBox() throws Exception {
        oneScreen("q1", "6");
        option("q1", "o1", "Small", "0");
        option("q1", "o2", "Large", "0");
        open();
        // Tapping the box opens a list dialog; a pick closes it and fills the box.
        view("q1").findViewById(R.id.et_input).performClick();
        final AlertDialog list = (AlertDialog) latestDialog();
        shadowOf(find(list.getWindow().getDecorView(), android.widget.ListView.class)).performItemClick(0);
        assertFalse(list.isShowing());
        assertEquals("Large", ((JSONObject) submitted("q1")).getString("value"));
    }

    @Test
    public void dateTimeAndDateAndTimePickersFillTheirBoxes() throws Exception {
        oneScreen("q1", "9");
        field("s1", "q2", "12");
        field("s1", "q3", "24");
        // Field q4 is required, is never touched and has a default value, so the default alone
        // must pass the check and be sent.
        field("s1", "q4", "9", "required", "yes", "defaultvalue", "2026-01-02");
        open();
        view("q1").findViewById(R.id.et_input).performClick();
        pickDate();
        view("q2").findViewById(R.id.et_input).performClick();
        pickTime();
        view("q3").findViewById(R.id.et_input).performClick();
        pickDate();
        // The date and time field type 24 asks for a date first and then a time.
        pickTime();
        // Months passed to updateDate count from zero, so 2026, 11, 24 comes back as 2026-12-24.
        assertEquals("2026-12-24", ((JSONObject) submitted("q1")).getString("value"));
        assertEquals("09:30", ((JSONObject) saved("q2")).getString("value"));
        final JSONObject both = (JSONObject) saved("q3");
        assertEquals("2026-12-24 09:30", both.getString("value"));
        // The combined field also sends a TimeInMillis key next to its text value.
        assertTrue(both.has("TimeInMillis"));
        assertEquals("2026-01-02", ((JSONObject) saved("q4")).getString("value"));
    }

    private static void pickDate() {
        final DatePickerDialog dialog = (DatePickerDialog) latestDialog();
        // Sets 24 December 2026, since month 11 counts from zero.
        dialog.updateDate(2026, 11, 24);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that callbacks posted after OK fill the box before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime() {
        final TimePickerDialog dialog = (TimePickerDialog) latestDialog();
        // 9:30 is sent as "09:30", with the hour padded to two digits.
        dialog.updateTime(9, 30);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCheckboxSendsOneWhenCheckedAndARequiredOneMustBe() throws Exception {
        oneScreen("q1", "23", "required", "yes");
        open();
        button().performClick();
        // A required checkbox left unchecked shows its own error view, tv_error_cb.
        assertEquals(View.VISIBLE, view("q1").findViewById(R.id.tv_error_cb).getVisibility());
        // Tapping the whole field view checks the box, which is then sent as "1".
        view("q1").performClick();
        assertEquals("1", ((JSONObject) submitted("q1")).getString("value"));
    }

    @Test
    public void staticTextAndAPictureFromItsUrlShowAndSendNothing() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a 40 by 30 PNG, whose width is checked once the image has loaded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is then put into the picture field's
        // URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            oneScreen("q1", "21", "defaultvalue", "Welcome <b>all</b>");
            // The picture field (type 20) reads its image URL from the label column, which
            // replaces the default label here.
            field("s1", "q2", "20", "label", "http://localhost:" + server.getAddress().getPort() + "/logo.png");
            open();
            // The HTML default value is shown as plain text, without its tags.
            assertEquals("Welcome all", find(view("q1"), TextView.class).getText().toString());
            final ImageView image = view("q2").findViewById(R.id.iv_image_field);
            // The image loads in the background, so the test polls until a bitmap 40 pixels wide
            // is shown.
            waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                    && 40 == ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            assertNull(submitted("q1"));
            assertNull(saved("q2"));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aPictureIsTakenOnceAllowedPickedFromTheGalleryAndDeleted() throws Exception {
        oneScreen("q1", "15", "required", "yes");
        // The device is made to report a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // FileProvider keeps the storage roots of its first use, so one test holds every picture job.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The camera's picture file and the picked gallery file are both placed in this public
        // pictures folder.
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        open();

        choosePictureOption(0);
        // The first activity started for a result carries request code 777.
        assertEquals(777, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        final String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // Grant results of 0 mean permission granted for all three requested permissions, and the
        // shadow application is told the same.
        controller.get().onRequestPermissionsResult(777, asked, new int[]{0, 0, 0});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        final Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app made an empty file here for the camera, and the test writes a small PNG into it
        // before sending RESULT_OK.
        final File shot = pictures.listFiles()[0];
        writePicture(shot);
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view("q1").findViewById(R.id.iv_image_field).getVisibility());

        final File picked = new File(pictures, "picked.png");
        writePicture(picked);
        choosePictureOption(1);
        final Intent gallery = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A gallery pick stores the picked file's absolute path as the field's value.
        assertEquals(picked.getAbsolutePath(), ((JSONObject) view("q1").getData()).getString("value"));

        // The third choice removes the picture: the field then has no data, the info row shows
        // again, and the required check fails.
        choosePictureOption(2);
        assertNull(view("q1").getData());
        assertEquals(View.VISIBLE, view("q1").findViewById(R.id.ll_picture_field_info).getVisibility());
        button().performClick();
        assertEquals(View.VISIBLE, view("q1").findViewById(R.id.tv_error).getVisibility());
    }

    private void choosePictureOption(int index) {
        view("q1").findViewById(R.id.ll_picture_field_info).performClick();
        // Opens the picture field's choice dialog and picks a row: 0 is the camera, 1 the gallery,
        // 2 delete.
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(index);
    }

    private static void writePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aRequiredFieldLeftEmptyKeepsTheScreenAndAnOptionalOneDoesNot() {
        // Screens s2 and s3 stay here, so a passing check moves to the next screen instead of
        // submitting.
        field("s1", "q1", "1", "required", "yes");
        field("s1", "q2", "1");
        open();
        button().performClick();
        assertEquals(View.VISIBLE, view("q1").findViewById(R.id.tv_error).getVisibility());
        assertEquals(View.GONE, view("q2").findViewById(R.id.tv_error).getVisibility());
        type("q1", R.id.et_input, "x");
        button().performClick();
        // Once q1 is filled in, s1 is left, so q1 is no longer in the view.
        assertNull(view("q1"));
    }

    @Test
    public void anOptionsNextScreenIsShownInsteadOfTheNextInOrder() {
        // Option o1 branches to s3, skipping s2; o2 goes on in order.
        field("s1", "q1", "3");
        option("q1", "o1", "Skip ahead", "s3");
        option("q1", "o2", "Go on", "0");
        field("s2", "q2", "1");
        field("s3", "q3", "1");
        open();
        tapOption("q1", R.id.ll_radio_field, 1);
        // The branching choice leaves the label as Next, since s3 is not the current screen.
        assertEquals("Next", button().getText().toString());
        button().performClick();
        assertTrue(null != view("q3"));
        // s3 is the last screen, so its button reads Submit.
        assertEquals("Submit", button().getText().toString());
    }

    @Test
    public void onTheLastScreenAnOptionWithANextScreenTurnsSubmitIntoNext() {
        // Screen s2 becomes the last screen, and one of its options points back to s1.
        Database.delete("formscreens", "id", "s3");
        field("s2", "q2", "3");
        option("q2", "o1", "More", "s1");
        option("q2", "o2", "Done", "0");
        field("s1", "q1", "1");
        open();
        button().performClick();
        assertEquals("Submit", button().getText().toString());
        tapOption("q2", R.id.ll_radio_field, 1);
        assertEquals("Next", button().getText().toString());
        button().performClick();
        assertTrue(null != view("q1"));
        // Following that option goes back to s1 and saves nothing.
        assertTrue(Database.findAll("formsubmissions", "formid", "f1").isEmpty());
    }

    @Test
    public void goingBackShowsTheScreenWithItsAnswersAndSubmitSavesEveryScreen() throws Exception {
        field("s1", "q1", "1");
        field("s1", "q2", "3");
        option("q2", "o1", "Red", "0");
        option("q2", "o2", "other", "0");
        field("s1", "q3", "4");
        option("q3", "o3", "Tea", "0");
        option("q3", "o4", "Juice", "0");
        field("s1", "q4", "23");
        // Screen s1 holds text, radio with other, multi-checkbox, checkbox and date fields, and s2
        // holds q6, so back has every kind of field to restore.
        field("s1", "q5", "9");
        field("s2", "q6", "1");
        Database.delete("formscreens", "id", "s3");
        open();
        type("q1", R.id.et_input, "a b");
        view("q2").findViewById(R.id.ll_other).performClick();
        type("q2", R.id.et_other, "Green");
        tapOption("q3", R.id.ll_checkbox_field, 0);
        tapOption("q3", R.id.ll_checkbox_field, 1);
        view("q4").performClick();
        view("q5").findViewById(R.id.et_input).performClick();
        pickDate();
        final String[] before = new String[5];
        for (int i = 0; i < 5; i++) {
            // Each field's data is recorded as a string, so null and JSON values compare the same
            // way after the screen is rebuilt.
            before[i] = String.valueOf(view("q" + (i + 1)).getData());
        }
        button().performClick();
        // Back from s2 must show s1 again with the same answers.
        controller.get().getOnBackPressedDispatcher().onBackPressed();

        assertEquals("a b", ((EditText) view("q1").findViewById(R.id.et_input)).getText().toString());
        for (int i = 0; i < 5; i++) {
            assertEquals(before[i], String.valueOf(view("q" + (i + 1)).getData()));
        }
        button().performClick();
        type("q6", R.id.et_input, "end");
        // The final submit carries the answers of both screens: q3 keeps only Juice, and q2 keeps
        // its other text.
        assertEquals("Juice", ((JSONArray) submitted("q3")).getJSONObject(0).getString("value"));
        assertEquals("Green", ((JSONObject) saved("q2")).getString("value"));
    }

    @Test
    public void aStickyFieldKeepsItsValueForTheNextTime() throws Exception {
        // A sticky value of 1 keeps the answer for the next time the form opens.
        oneScreen("q1", "1", "sticky", "1");
        open();
        type("q1", R.id.et_input, "Ann");
        submitted("q1");
        assertEquals("Thank you, your form was submitted.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // A new activity is built from the same launcher, and it finds the saved value.
        open();
        assertEquals("Ann", ((EditText) view("q1").findViewById(R.id.et_input)).getText().toString());
    }
}
