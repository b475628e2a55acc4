/*
 * Renders a single form field inside a frame layout and gives callers one way to validate it, read
 * and restore its value, and route to another screen. The constructor picks one FormField subclass
 * from the field record's "formfieldtypeid", and every public method forwards to that field or
 * returns a fixed default when no subclass matched. Each field inflates its widgets directly into
 * this view and reads its choices from the "formfieldoptions" table. Fields push validity and
 * value changes to the owning fragment through casts to FormHostFragment. Values leave as JSON
 * objects keyed by "formfieldid" and "value", with "optionid" added for choice fields, and come
 * back through setData in the same shape. Picture fields start permission requests and activities
 * on the fragment, so the host must pass onRequestPermissionsResult and onActivityResult back to
 * this view for them to finish.
 */
package com.melvovio.app.modules.forms;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataObject;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.PermissionUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.UiUtil;
import com.melvovio.app.utils.database.Database;
import com.melvovio.app.utils.image.BitmapFileUtil;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.intuitapp300000812.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one field for its whole life: currentField is assigned once, from the constructor
 * through setupField, so showing a different field needs a new FormView.
 */
public class FormView extends FrameLayout {

    /**
     * Null when the type code is empty or unrecognised; every public method below checks for that
     * and answers with a default instead of throwing.
     */
    private FormField currentField;
    /**
     * Item labels for the picture field's action dialog; PictureField rebuilds this array each
     * time the dialog is about to open, so its length and order follow camera and gallery
     * availability at that moment.
     */
    CharSequence[] pickerOptions;

    /**
     * Several field types cast the fragment to FormHostFragment, some already during construction
     * when the field is required, so passing any other kind of fragment fails with a
     * ClassCastException at that point.
     */
    public FormView(Fragment fragment, DataObject fieldData) {
        super(fragment.getContext());
        setupField(fieldData, fragment);

    }

    /**
     * False when there is no field; only the dropdown, radio and single checkbox types override
     * the base answer, which is false.
     */
    public boolean hasNextScreenOption() {
        return null != currentField && currentField.hasNextScreenOption();
    }

    /**
     * With no field this is false, so a FormView whose type code was not recognised can never pass
     * validation.
     */
    public boolean isValid() {
        return null != currentField && currentField.isValid();
    }

    /**
     * Reflects the field's own rule, which for the email, radio and multi-checkbox types can turn
     * true while the record itself marks the field optional.
     */
    public boolean isRequired() {
        return null != currentField && currentField.isRequired();
    }

    /**
     * Sticky means the record's "sticky" column is exactly "1"; false when there is no field.
     */
    public boolean isSticky() {
        return null != currentField && currentField.isSticky();
    }

    public boolean hasField() {
        return null != currentField;
    }

    /**
     * Reveals the field's error strip and message. The radio field hides them again when a plain
     * option or an unchecked "other" is clicked, and the multi-checkbox field when "other" is
     * unchecked; the other types leave them shown.
     */
    public void showError() {
        if (null != currentField) {
            currentField.showError();
        }
    }

    /**
     * The result type depends on the field: a JSONObject for most, a JSONArray for the
     * multi-checkbox, and null for empty input, display-only fields or no field.
     */
    public Object getData() {
        return null == currentField ? null : currentField.getData();
    }

    /**
     * Empty string when there is no field, otherwise the record's "id".
     */
    public String getFieldId() {
        return null == currentField ? "" : currentField.getFieldId();
    }

    /**
     * Two different defaults can reach callers: "0" here when no field exists, and "" from the
     * base FormField for types that do not route.
     */
    public String getNextScreenId() {
        return null == currentField ? "0" : currentField.getNextScreenId();
    }

    /**
     * Only the single-line text, multi-line text and email types return their current text; every
     * other type returns "".
     */
    public String getStickyValue() {
        return null == currentField ? "" : currentField.getStickyValue();
    }

    /**
     * A null data object is dropped here, so the fields' setData implementations are never handed
     * null through this method.
     */
    public void setData(JSONObject data) {
        if (null == currentField || null == data) return;
        currentField.setData(data);
    }

    /**
     * Only the radio and single checkbox fields read this flag, inside their
     * updateNextScreenState.
     */
    public void setLastFormScreen(boolean isLastForm) {
        if (null != currentField) {
            currentField.setLastFormScreen(isLastForm);
        }
    }

    /**
     * Only the text, multi-line and email fields apply it; setting the text fires their text
     * watchers just as typing would.
     */
    public void setStickyValue(String stickyValue) {
        if (null == currentField) return;
        currentField.setStickyValue(stickyValue);
    }

    /**
     * With a value, the option row must match both field and value; without one, the first option
     * row of the field is taken whatever its value. For example fieldId "7" and value "Yes" give
     * "formfieldid=? AND value=?" with {"7", "Yes"}, while an empty value gives "formfieldid=?"
     * with {"7"}. A row without "formflow_nextscreenid" yields "0".
     */
    private String findNextScreenId(String fieldId, String value) {
        String selection;
        String[] selectionArgs;
        if (StringUtil.isEmpty(value)) {
            selection = "formfieldid=?";
            selectionArgs = new String[]{fieldId};
        } else {
            selectionArgs = new String[]{fieldId, value};
            selection = "formfieldid=? AND value=?";
        }
        final DataObject data = Database.findFirst("formfieldoptions", selection, selectionArgs);
        return data.getOrDefault("formflow_nextscreenid", "0");
    }

    /**
     * True as soon as one option row of the field has a next-screen id other than "0"; rows
     * lacking the column count as "0", and a field with no option rows gives false.
     */
    private boolean hasNextScreenFor(String fieldId) {
        List<DataObject> options = Database.findAll("formfieldoptions", "formfieldid", fieldId);
        for (DataObject currData : options) {
            if (!currData.getOrDefault("formflow_nextscreenid", "0").equals("0")) {
                return true;
            }
        }
        return false;
    }

    private void setupField(DataObject fieldData, Fragment fragment) {
        this.currentField = createField(fieldData, fragment);
    }

    /**
     * Only PictureField reacts; every other type inherits the empty base handler.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (null == currentField) return;
        currentField.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Appends an asterisk to the title and colours only that character, so the title keeps its own
     * colour. For "Name" the builder holds "Name*" and the span covers index 4 to 5;
     * EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text later inserted at either edge.
     */
    private SpannableStringBuilder withRequiredMarker(String title) {
        SpannableStringBuilder spannableText = new SpannableStringBuilder();
        spannableText.append(title);
        int start = spannableText.length();
        spannableText.append("*");
        int end = spannableText.length();
        spannableText.setSpan(new ForegroundColorSpan(Color.RED),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    /**
     * Only PictureField reacts to activity results; the rest inherit the empty base handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == currentField) return;
        currentField.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The code is compared as a string, so "01" or " 1" match nothing and give null. Codes 9, 12
     * and 24 share the date-time class with picker types 1, 2 and 3, and codes 21, 22 and 10 share
     * the text class with title sizes 1, 2 and 3. ImageField and TextField are not given the
     * fragment, so they never report to the host.
     */
    private FormField createField(DataObject fieldData, Fragment fragment) {
        String fieldType = fieldData.getOrDefault("formfieldtypeid", "");
        if (StringUtil.isEmpty(fieldType)) return null;
        switch (fieldType) {
            case "1":
                return new TextInputField(this, fieldData, fragment);
            case "3":
                return new RadioButtonField(this, fieldData, fragment);
            case "5":
                return new TextInputMultiLineField(this, fieldData, fragment);
            case "6":
                return new DropdownInputField(this, fieldData, fragment);
            case "9":
                return new DateTimePickerInputField(1, this, fieldData, fragment);
            case "8":
                return new EmailField(this, fieldData, fragment);
            case "4":
                return new MultiCheckboxField(this, fieldData, fragment);
            case "12":
                return new DateTimePickerInputField(2, this, fieldData, fragment);
            case "10":
                return new TextField(this, fieldData, 3);
            case "20":
                return new ImageField(this, fieldData);
            case "21":
                return new TextField(this, fieldData, 1);
            case "22":
                return new TextField(this, fieldData, 2);
            case "23":
                return new CheckboxField(this, fieldData, fragment);
            case "24":
                return new DateTimePickerInputField(3, this, fieldData, fragment);
            case "15":
                return new PictureField(this, fieldData, fragment);
            default:
                return null;
        }
    }

    /**
     * Shared state and defaults for every field type. Subclasses set fieldData in their
     * constructors before building views, because label, required flag and option lookups read it.
     * Most also fill fragmentRef, which holds the fragment only weakly, so get() can return null
     * once nothing else keeps the fragment alive.
     */
    abstract class FormField {

        protected DataObject fieldData;
        protected WeakReference<Fragment> fragmentRef;
        /**
         * Set through setLastFormScreen; the radio and checkbox fields only send next-screen
         * availability to the host while it is true.
         */
        protected boolean lastScreen = false;

        /**
         * Private, yet the nested subclasses can still call it because they sit inside the same
         * top-level class.
         */
        private FormField() {
        }

        private String getFieldId() {
            return fieldData.get("id");
        }

        protected void setLastFormScreen(boolean lastScreen) {
            this.lastScreen = lastScreen;
        }

        /**
         * Only the exact string "yes" counts; "Yes", "1" or a missing column all read as optional,
         * unlike isSticky, which wants "1".
         */
        protected boolean isRequired() {
            return fieldData.getOrDefault("required", "").equals("yes");
        }

        protected boolean isSticky() {
            return fieldData.getOrDefault("sticky", "").equals("1");
        }

        /**
         * The empty string is the answer for types that do not route; dropdown, radio and checkbox
         * override it with a table lookup.
         */
        protected String getNextScreenId() {
            return "";
        }

        /**
         * Declared as Object so subclasses can narrow the return type: JSONObject for most,
         * JSONArray for the multi-checkbox.
         */
        abstract Object getData();

        abstract boolean isValid();

        abstract void showError();

        protected String getStickyValue() {
            return "";
        }

        /**
         * The default ignores restored data; text-like, choice and picture fields override it.
         */
        protected void setData(JSONObject data) {

        }

        protected void setStickyValue(String value) {
        }

        protected boolean hasNextScreenOption() {
            return false;
        }

        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

    }

    /**
     * Text box filled through date and time dialogs rather than the keyboard; pickerType records
     * which of the three type codes created it and is handed on to the click listener through this
     * field.
     */
    class DateTimePickerInputField extends FormField {

        int pickerType = 0;
        EditText input;
        /**
         * Null until a dialog opens or setData restores a value; getData only adds a timestamp
         * while it is set.
         */
        Calendar calendar;

        /**
         * buildView must run first because bindListeners reads the input box it creates.
         */
        private DateTimePickerInputField(int pickerType, ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.pickerType = pickerType;
            this.fieldData = fieldData;
            buildView(parent);
            bindListeners(fragment);
        }

        /**
         * The two-argument inflate attaches the layout to the FormView, which is why findViewById
         * on this view then finds the label and input. Turning off focus and the cursor keeps the
         * keyboard away, so a tap reaches only the click listener.
         */
        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, parent);
            final TextView label = findViewById(R.id.tv_label);
            label.setTextColor(ThemeColors.get("textcolor"));
            String labelText = fieldData.getOrDefault("label", "");
            if (isRequired()) {
                label.setText(withRequiredMarker(labelText));
            } else {
                label.setText(labelText);
            }
            input = findViewById(R.id.et_input);
            input.setCursorVisible(false);
            if (fieldData.has("placeholder")) {
                input.setHint(fieldData.get("placeholder"));
            }
            if (fieldData.has("defaultvalue")) {
                input.setText(fieldData.get("defaultvalue"));
            }
            input.setFocusable(false);
            input.setOnClickListener(new DateTimeClickListener(this));
        }

        /**
         * Resets the calendar to the current moment on every call, so the dialog always opens on
         * today rather than on an earlier choice.
         */
        final void showDatePicker() {
            calendar = Calendar.getInstance();
            new DatePickerDialog(getContext(), new DateSetListener(this),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
        }

        /**
         * Reuses the calendar the date dialog created, so both dialogs work on the same instance;
         * only when no date step ran does it start from the current time.
         */
        final void showTimePicker() {
            if (null == calendar) calendar = Calendar.getInstance();
            new TimePickerDialog(getContext(), new TimeSetListener(this),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), true).show();
        }

        /**
         * Reports a required field's starting validity at once, so a default already counts: a
         * non-empty "defaultvalue" sends true and an empty box sends false. The cast requires the
         * host fragment to be a FormHostFragment.
         */
        private void bindListeners(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (isRequired()) {
                ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !StringUtil.isEmpty(input.getText().toString()));
            }
            input.addTextChangedListener(new DateTimeTextWatcher(this));

        }

        /**
         * Empty text gives null, so nothing is sent for the field; otherwise the object carries
         * the field id, the displayed text and, when a calendar exists, its epoch milliseconds.
         */
        @Override
        JSONObject getData() {
            // A defaultvalue shown in the box leaves calendar null and is sent without TimeInMillis.
            String value = input.getText().toString();
            if (StringUtil.isEmpty(value)) return null;
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                if (null != calendar) jsonData.put("TimeInMillis", calendar.getTimeInMillis());
                jsonData.put("value", value);
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        /**
         * An optional box is valid even when empty; a required one needs any text at all.
         */
        @Override
        boolean isValid() {
            return !isRequired() ||
                    !StringUtil.isEmpty(input.getText().toString());
        }

        /**
         * Shows the text-input layout's error strip and the localised required message in upper
         * case; nothing in this class hides them again.
         */
        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }


        /**
         * Restores the calendar first so a later time dialog starts from the stored moment; a
         * missing "TimeInMillis" falls back to the current time.
         */
        @Override
        protected void setData(JSONObject data) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(data.optLong("TimeInMillis", Calendar.getInstance().getTimeInMillis()));
            // Removes the key from the caller's own object, so after this call that JSONObject no
            // longer holds the timestamp.
            data.remove("TimeInMillis");
            // Setting the text fires the date-time text watcher just as a picked value would.
            input.setText(data.optString("value", ""));
        }
    }

    /**
     * Read-only box whose text is chosen from the field's option rows in a list dialog; that text
     * is both the saved value and the key for next-screen routing.
     */
    class DropdownInputField extends FormField {

        EditText input;

        private DropdownInputField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            buildView(parent);
            bindListeners(fragment);
        }

        /**
         * Same start-up report as the other text-like fields: a required field with a non-empty
         * default sends true.
         */
        private void bindListeners(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (isRequired()) {
                ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !StringUtil.isEmpty(input.getText().toString()));
            }
            input.addTextChangedListener(new DropdownTextWatcher(this));
        }

        /**
         * Unlike the radio field no "optionid" is added; the chosen option is identified only by
         * its text.
         */
        @Override
        JSONObject getData() {
            String value = input.getText().toString();
            if (StringUtil.isEmpty(value)) return null;
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                jsonData.put("value", value);
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        /**
         * Uses the box text as the option value; while the box is empty the lookup ignores the
         * value and takes the field's first option row.
         */
        @Override
        protected String getNextScreenId() {
            return FormView.this.findNextScreenId(fieldData.get("id"), input.getText().toString());
        }

        @Override
        protected boolean hasNextScreenOption() {
            return FormView.this.hasNextScreenFor(fieldData.get("id"));
        }

        /**
         * Needs a selection whether or not the record marks the field required.
         */
        @Override
        boolean isValid() {
            return !StringUtil.isEmpty(input.getText().toString());
        }

        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }


        @Override
        protected void setData(JSONObject data) {
            input.setText(data.optString("value", ""));
        }

        /**
         * Shares the text-input layout but blocks typing and the cursor; up to five lines leave
         * room for long option texts.
         */
        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, parent);
            final TextView label = findViewById(R.id.tv_label);
            label.setTextColor(ThemeColors.get("textcolor"));
            String labelText = fieldData.getOrDefault("label", "");
            if (isRequired()) {
                label.setText(withRequiredMarker(labelText));
            } else {
                label.setText(labelText);
            }
            input = findViewById(R.id.et_input);
            input.setCursorVisible(false);
            if (fieldData.has("placeholder")) {
                input.setHint(fieldData.get("placeholder"));
            }
            if (fieldData.has("defaultvalue")) {
                input.setText(fieldData.get("defaultvalue"));
            }
            input.setFocusable(false);
            input.setMaxLines(5);
            input.setOnClickListener(new DropdownClickListener(this));
        }

        /**
         * Options come back ordered by "sortorder +0 DESC"; adding zero makes the column compare
         * as a number, so sort orders "1", "2", "10" list as 10, 2, 1 rather than in string order.
         * With no option rows the method returns without opening anything.
         */
        final void showOptions() {
            final List<DataObject> options = Database.findAllSorted("formfieldoptions",
                    "formfieldid", fieldData.get("id"), "sortorder +0 DESC");
            if (options.isEmpty()) return;
            final List<String> listOption = new ArrayList<>(options.size());
            for (DataObject data : options) {
                listOption.add(data.get("value"));
            }
            // The dialog wraps a bare ListView instead of builder items, so row looks come from
            // DropDownAdapter; the item listener receives both the adapter and the created dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            ListView listView = new ListView(getContext());
            builder.setView(listView);
            final AlertDialog list = builder.create();
            final DropDownAdapter adapter = new DropDownAdapter(getContext(),
                    android.R.layout.simple_spinner_item, listOption);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new DropdownItemClickListener(this, adapter, list));
            list.show();
        }

        /**
         * These fields are initialised once per adapter, so every row shares one layout-params
         * object and the theme colour read when the adapter was made.
         */
        class DropDownAdapter extends ArrayAdapter<String> {
            private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            private int textColor = ThemeColors.get("textcolor");

            private DropDownAdapter(Context context, int resource, List<String> listOption) {
                super(context, resource, listOption);
            }

            /**
             * Builds a fresh TextView for each row and ignores convertView, so rows are not
             * recycled; the minimum height of 200 and side padding of 60 are raw pixels, not dp.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(layoutParams);
                textView.setText(getItem(position));
                textView.setMinHeight(200);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(60, 0, 60, 0);
                textView.setTextColor(textColor);
                UiUtil.applyFont(textView);
                return textView;
            }
        }

    }

    /**
     * Email box; any entered address must match the platform email pattern, even when the field is
     * optional.
     */
    class EmailField extends FormField {
        private EditText input;

        private EmailField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            buildView(parent);
            bindListeners(fragment);
        }

        /**
         * Calls super.isRequired to read only the record's flag; the overriding version would also
         * treat a malformed default address as required.
         */
        private void bindListeners(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (super.isRequired()) {
                ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !StringUtil.isEmpty(input.getText().toString()));
            }
            input.addTextChangedListener(new EmailWatcher(this));
        }

        /**
         * Calls super.isRequired because input is still null here; the 250-character filter and
         * email input type are set before the default is placed into the box.
         */
        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, parent);
            final TextView label = findViewById(R.id.tv_label);
            label.setTextColor(ThemeColors.get("textcolor"));
            String labelText = fieldData.getOrDefault("label", "");
            if (super.isRequired()) {
                label.setText(withRequiredMarker(labelText));
            } else {
                label.setText(labelText);
            }
            input = findViewById(R.id.et_input);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            if (fieldData.has("placeholder")) {
                input.setHint(fieldData.get("placeholder"));
            }
            if (fieldData.has("defaultvalue")) {
                input.setText(fieldData.get("defaultvalue"));
            }
        }

        @Override
        protected String getStickyValue() {
            return input.getText().toString();
        }

        /**
         * Sends the address as typed, without the URL encoding the text fields apply.
         */
        @Override
        JSONObject getData() {
            String value = input.getText().toString();
            JSONObject jsonData = null;
            if (StringUtil.isEmpty(value)) return null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                jsonData.put("value", value);
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Email Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        /**
         * Both conditions must hold: any text must match Patterns.EMAIL_ADDRESS, and a required
         * field must not be empty. For an optional field "" passes and "user@" fails; for a
         * required field "" fails too.
         */
        @Override
        boolean isValid() {
            String value = input.getText().toString();
            return (StringUtil.isEmpty(value) ||
                    android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()) &&
                    (!super.isRequired() || !StringUtil.isEmpty(value));
        }

        // an entered but malformed address makes the field required
        @Override
        protected boolean isRequired() {
            // input is still null while buildView runs, so at that point only the record's flag is
            // consulted.
            if (null != input) {
                final String value = input.getText().toString();
                if (!StringUtil.isEmpty(value) &&
                        !android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    return true;
                }
            }
            return super.isRequired();
        }

        /**
         * Always shows the invalid-email message, also when a required field is merely empty.
         */
        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_invalid_email").toUpperCase());
        }

        @Override
        protected void setData(JSONObject data) {
            input.setText(data.optString("value", ""));
        }

        /**
         * Setting the text fires the email watcher just as typing would.
         */
        @Override
        protected void setStickyValue(String value) {
            input.setText(value);
        }

    }

    /**
     * Single-choice list built from option rows, with an optional free-text "other" row; each
     * option's ImageView carries its option record as tag and a Boolean flag stored under its own
     * id.
     */
    class RadioButtonField extends FormField implements View.OnClickListener {

        /**
         * Every option check, the "other" one included, is kept here so setData can find an option
         * by its id.
         */
        private List<ImageView> checkBoxes = new ArrayList<>();
        /**
         * Current choice or null; selectedLabel is its text, drawn bold while chosen.
         */
        private ImageView selectedCheck;
        private TextView selectedLabel;
        private ImageView otherCheck;
        private EditText otherInput;
        private RadioOtherOptionWatcher otherWatcher;
        private Drawable checkedDrawable;
        private TextView labelView;

        /**
         * setFragment runs before buildView because buildView reports a preselected default to the
         * host and checks fragmentRef first.
         */
        private RadioButtonField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            checkedDrawable = UiUtil.getTintedDrawable(parent.getContext(),
                    R.drawable.ic_radio_check, ThemeColors.get("actionImageOverlayColor"));
            setFragment(fragment);
            buildView(parent);
        }

        /**
         * Acts only on the last screen: a selected option on a field with routable options tells
         * the host a next screen is available, any other state that it is not.
         */
        private void updateNextScreenState() {
            if (selectedCheck.isSelected() && lastScreen && hasNextScreenOption()) {
                ((FormHostFragment) fragmentRef.get()).onNextScreenAvailable();
            } else if (lastScreen) {
                ((FormHostFragment) fragmentRef.get()).onNextScreenUnavailable();
            }
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * One row is inflated per option into ll_radio_field, except the "other" option, which
         * reuses a fixed view already in the layout.
         */
        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_radio_button_field, parent);
            labelView = findViewById(R.id.tv_label);
            int textColor = ThemeColors.get("textcolor");
            labelView.setTextColor(textColor);
            String labelText = fieldData.getOrDefault("label", "");
            if (super.isRequired()) {
                labelView.setText(withRequiredMarker(labelText));
            } else {
                labelView.setText(labelText);
            }
            List<DataObject> options =
                    Database.findAllSorted("formfieldoptions", "formfieldid",
                            fieldData.get("id"), "sortorder +0 DESC");

            // No option rows means no rows and no validity report; getData then returns null.
            if (options.isEmpty()) return;

            final LinearLayout optionListParent = findViewById(R.id.ll_radio_field);
            for (DataObject option : options) {
                if (option.getOrDefault("isotheroption", "0").equals("1")) {
                    addOtherOption(option);
                    continue;
                }
                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_form_checkbox_field, null);
                final String value = option.get("value");
                TextView tvValue = view.findViewById(R.id.tv_check_box_value);
                tvValue.setText(value);
                tvValue.setTextColor(textColor);
                ImageView optionCheck = view.findViewById(R.id.cb_field);
                // The plain tag holds the option record read by getData and setData; the keyed
                // tag, set to true here, is the flag that lets a click open the keyboard and
                // report the change.
                optionCheck.setTag(option);
                optionCheck.setTag(optionCheck.getId(), true);
                view.setOnClickListener(this);
                checkBoxes.add(optionCheck);
                // A default is matched by option text, not id; the matching row is drawn checked
                // and bold and becomes selectedCheck.
                if (fieldData.has("defaultvalue") && value.equals(fieldData.get("defaultvalue"))) {
                    tvValue.setTypeface(null, Typeface.BOLD);
                    UiUtil.applyFont(tvValue);
                    optionCheck.setSelected(true);
                    optionCheck.setImageDrawable(checkedDrawable);
                    selectedCheck = optionCheck;
                    selectedLabel = tvValue;
                } else {
                    optionCheck.setSelected(false);
                }
                optionListParent.addView(view);
            }
            // Starting validity is sent only when a default was preselected and the field is
            // required; otherwise the host hears nothing until the first click.
            if (null != fragmentRef && null != fragmentRef.get() && null != selectedCheck) {
                if (super.isRequired()) {
                    final String selectedValue = ((DataObject) selectedCheck.getTag()).get("value");
                    ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !StringUtil.isEmpty(selectedValue));
                }
            }
        }

        /**
         * A checked "other" wins and sends its typed text, even an empty one, with the other
         * option's id. Otherwise nothing selected, or a chosen option whose value is empty, gives
         * null.
         */
        @Override
        JSONObject getData() {
            String fieldValue;
            String optionId;
            if (null != otherCheck && otherCheck.isSelected()) {
                fieldValue = otherInput.getText().toString();
                DataObject option = (DataObject) otherCheck.getTag();
                optionId = option.get("id");
            } else {
                if (null == selectedCheck) return null;
                final DataObject option = (DataObject) selectedCheck.getTag();
                if (StringUtil.isEmpty(option.get("value"))) return null;
                fieldValue = option.get("value");
                optionId = option.get("id");
            }
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                jsonData.put("value", fieldValue);
                jsonData.put("optionid", optionId);
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        /**
         * Routes on the selected option's stored value; for the "other" option that is its
         * record's value, not the typed text. Nothing selected gives "".
         */
        @Override
        protected String getNextScreenId() {
            if (null != selectedCheck) {
                DataObject data = (DataObject) selectedCheck.getTag();
                return FormView.this.findNextScreenId(fieldData.get("id"), data.get("value"));
            } else {
                return "";
            }
        }

        @Override
        protected boolean hasNextScreenOption() {
            return FormView.this.hasNextScreenFor(fieldData.get("id"));
        }

        /**
         * A checked "other" with empty text is always invalid; otherwise a required field needs a
         * selection and an optional one passes. For example optional with "other" checked and ""
         * gives false, required with a plain option gives true, and required with nothing gives
         * false.
         */
        @Override
        boolean isValid() {
            if ((null != otherCheck && otherCheck.isSelected()) &&
                    StringUtil.isEmpty(otherInput.getText().toString())) {
                return false;
            }
            if (super.isRequired()) {
                if (null != otherCheck && otherCheck.isSelected()) {
                    return !StringUtil.isEmpty(otherInput.getText().toString());
                } else {
                    return null != selectedCheck;
                }
            }
            return true;
        }

        // a selected but empty "other" option makes the field required
        @Override
        protected boolean isRequired() {
            if (null != otherCheck && otherCheck.isSelected() &&
                    StringUtil.isEmpty(otherInput.getText().toString())) {
                return true;
            }
            return super.isRequired();
        }

        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }

        /**
         * v can be an option row, the "other" row, or an ImageView passed in by setData;
         * findViewById also matches the view itself, so an ImageView whose id is cb_field or
         * iv_other finds itself.
         */
        @Override
        public void onClick(View v) {
            ImageView optionCheck = v.findViewById(R.id.cb_field);
            // for non cb_field field.
            if (null == optionCheck) optionCheck = v.findViewById(R.id.iv_other);
            if (null != optionCheck) {
                // Tapping the option already chosen never unchecks it; it only adopts it as
                // selectedCheck when a default left that empty, and returns without telling the
                // host.
                if (optionCheck.isSelected()) {
                    if (null == selectedCheck) {
                        selectedCheck = optionCheck;
                        selectedLabel = ((ViewGroup) optionCheck.getParent()).findViewById(R.id.tv_check_box_value);
                        if (null != selectedLabel) {
                            selectedLabel.setTypeface(null, Typeface.BOLD);
                        }
                        UiUtil.applyFont(selectedLabel);
                    }
                    return;
                }
                // Clears the previous choice so only one option stays checked.
                if (null != selectedCheck) {
                    selectedCheck.setSelected(false);
                    selectedCheck.setImageResource(R.drawable.ic_uncheck);
                    if (null != selectedLabel) {
                        selectedLabel.setTypeface(null, Typeface.NORMAL);
                    }
                    UiUtil.applyFont(selectedLabel);
                }
                optionCheck.setSelected(!optionCheck.isSelected());
                if (optionCheck.isSelected()) {
                    optionCheck.setImageDrawable(checkedDrawable);
                    selectedCheck = optionCheck;
                    selectedLabel = v.findViewById(R.id.tv_check_box_value);
                    if (null != selectedLabel) {
                        selectedLabel.setTypeface(null, Typeface.BOLD);
                    }
                    UiUtil.applyFont(selectedLabel);
                } else {
                    optionCheck.setImageResource(R.drawable.ic_uncheck);
                }
                // Checking "other" enables its box; the keyboard opens only while the flag tag is
                // true, so a restore through setData keeps it closed.
                if (R.id.iv_other == optionCheck.getId()) {
                    if (optionCheck.isSelected()) {
                        otherInput.setEnabled(true);
                        if ((Boolean) optionCheck.getTag(optionCheck.getId())) {
                            otherInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager)
                                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                        // One watcher for the field's lifetime, created on the first "other"
                        // selection, so repeated selections do not stack listeners.
                        if (null == otherWatcher) {
                            otherWatcher = new RadioOtherOptionWatcher(this, optionCheck);
                            otherInput.addTextChangedListener(otherWatcher);
                        }
                    } else {
                        otherInput.setEnabled(false);
                        FormView.this.findViewById(R.id.view_error).setVisibility(View.GONE);
                        FormView.this.findViewById(R.id.tv_error).setVisibility(View.GONE);
                    }
                } else if (null != otherInput) {
                    // Picking a plain option disables the "other" box and hides the error strip,
                    // while its typed text stays for a later reselect.
                    otherInput.setEnabled(false);
                    FormView.this.findViewById(R.id.view_error).setVisibility(View.GONE);
                    FormView.this.findViewById(R.id.tv_error).setVisibility(View.GONE);
                }
            }
            // The validity sent depends on the record's flag. Required: with "other" chosen the
            // typed text decides, else any selection counts. Optional with an "other" row:
            // choosing it adds the required marker and demands text; leaving it restores the plain
            // label and sends true.
            if (null != fragmentRef && null != fragmentRef.get()) {
                if (super.isRequired()) {
                    if (null != selectedCheck && R.id.iv_other == selectedCheck.getId()) {
                        if (StringUtil.isEmpty(otherInput.getText().toString())) {
                            ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), false);
                        } else {
                            ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), true);
                        }
                    } else {
                        ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), null != selectedCheck);
                    }
                } else if (null != otherCheck) {
                    String labelText = fieldData.getOrDefault("label", "");
                    if (otherCheck.isSelected()) {
                        labelView.setText(withRequiredMarker(labelText));
                        if (StringUtil.isEmpty(otherInput.getText().toString())) {
                            ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), false);
                        } else {
                            ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), true);
                        }
                    } else {
                        labelView.setText(labelText);
                        ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), true);
                    }
                }
                // Changes reach the host only while the option's flag tag is true; setData clears
                // it so a restored value is not reported back.
                if (null != optionCheck
                        && optionCheck.getTag(optionCheck.getId()) instanceof Boolean
                        && (Boolean) optionCheck.getTag(optionCheck.getId())) {
                    ((FormHostFragment) fragmentRef.get()).onFieldDataChanged(fieldData, getData());
                }
                // Runs after each click that passes the early return while the host is reachable,
                // including the clicks setData simulates.
                updateNextScreenState();
            }
        }

        /**
         * Checks the option whose id matches "optionid" by simulating a click with the flag off,
         * then restores the flag. For the "other" option the text is set after the click, so the
         * watcher that click created sees it, and focus is then cleared.
         */
        @Override
        protected void setData(JSONObject data) {
            String optionId = data.optString("optionid", "");
            if (!StringUtil.isEmpty(optionId)) {
                for (ImageView i : checkBoxes) {
                    DataObject iTag = (DataObject) i.getTag();
                    if (optionId.equals(iTag.get("id"))) {
                        // clear the flag so the click neither opens the keyboard nor reports the change.
                        i.setTag(i.getId(), false);
                        onClick(i);
                        if (iTag.getOrDefault("isotheroption", "0").equals("1")) {
                            otherInput.setText(data.optString("value", ""));
                            otherInput.clearFocus();
                        }
                        i.setTag(i.getId(), true);
                    }
                }
            }
        }

        /**
         * Reveals the layout's ll_other row and binds it to this option record; its input stays
         * disabled until the option is chosen.
         */
        private void addOtherOption(DataObject data) {
            final View optionView = FormView.this.findViewById(R.id.ll_other);
            optionView.setVisibility(View.VISIBLE);
            otherCheck = optionView.findViewById(R.id.iv_other);
            otherInput = optionView.findViewById(R.id.et_other);
            otherInput.setHint(Localization.getString(getContext(), "form_place_holder_other"));
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);
            otherCheck.setTag(data);
            otherCheck.setTag(otherCheck.getId(), true);
            checkBoxes.add(otherCheck);
            optionView.setOnClickListener(this);
        }

    }

    /**
     * Multiple-choice list; checked plain options are collected in selectedOptions, while the
     * "other" choice is judged by its check state and typed text.
     */
    class MultiCheckboxField extends FormField implements View.OnClickListener {

        private ImageView otherCheck;
        private EditText otherInput;
        private OtherOptionWatcher otherWatcher;
        private int overlayColor;
        private Drawable checkedDrawable;
        /**
         * Records of checked plain options in the order they were checked; getData emits them in
         * that order.
         */
        List<DataObject> selectedOptions = new ArrayList<>();
        private List<ImageView> checkBoxes = new ArrayList<>();
        private TextView labelView;

        /**
         * Same order as the radio field: fragmentRef is set first because buildView reports
         * starting validity.
         */
        private MultiCheckboxField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            overlayColor = ThemeColors.get("actionImageOverlayColor");
            checkedDrawable = UiUtil.getTintedDrawable(parent.getContext(), R.drawable.ic_check, overlayColor);
            setFragment(fragment);
            buildView(parent);
        }

        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_multi_checkbox_field, parent);
            final int textColor = ThemeColors.get("textcolor");
            labelView = findViewById(R.id.tv_label);
            labelView.setTextColor(ThemeColors.get("textcolor"));
            String labelText = fieldData.getOrDefault("label", "");
            if (super.isRequired()) {
                labelView.setText(withRequiredMarker(labelText));
            } else {
                labelView.setText(labelText);
            }
            final LinearLayout listParent = findViewById(R.id.ll_checkbox_field);
            List<DataObject> options =
                    Database.findAllSorted("formfieldoptions", "formfieldid",
                            fieldData.get("id"), "sortorder +0 DESC");

            // Without option rows nothing is built and no validity is reported.
            if (options.isEmpty()) return;

            for (DataObject option : options) {
                if (option.getOrDefault("isotheroption", "0").equals("1")) {
                    addOtherOption(option);
                    continue;
                }
                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_form_checkbox_field, null);
                final String value = option.get("value");
                TextView tvValue = view.findViewById(R.id.tv_check_box_value);
                tvValue.setText(value);
                tvValue.setTextColor(textColor);
                ImageView optionCheck = view.findViewById(R.id.cb_field);
                optionCheck.setTag(option);
                optionCheck.setTag(optionCheck.getId(), true);
                checkBoxes.add(optionCheck);
                // for option default selection
                if (fieldData.has("defaultvalue") && value.equals(fieldData.get("defaultvalue"))) {
                    optionCheck.setSelected(true);
                    optionCheck.setImageDrawable(checkedDrawable);
                    tvValue.setTypeface(null, Typeface.BOLD);
                    UiUtil.applyFont(tvValue);
                    selectedOptions.add(option);
                } else {
                    optionCheck.setSelected(false);
                }
                view.setOnClickListener(this);
                listParent.addView(view);
            }
            // Unlike the radio field, a required field reports at once, sending false when no
            // default matched.
            if (null != fragmentRef && null != fragmentRef.get()) {
                if (super.isRequired()) {
                    ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !selectedOptions.isEmpty());
                }
            }
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * A checked "other" with empty text gives false. Required without an "other" row needs one
         * checked option; required with "other" checked and text gives true even with no plain
         * option; an optional field otherwise gives true.
         */
        @Override
        boolean isValid() {
            if ((null != otherCheck && otherCheck.isSelected()) &&
                    StringUtil.isEmpty(otherInput.getText().toString())) {
                return false;
            }
            if (super.isRequired()) {
                if (null == otherCheck) {
                    return !selectedOptions.isEmpty();
                } else if (otherCheck.isSelected()) {
                    return !StringUtil.isEmpty(otherInput.getText().toString());
                } else {
                    return !selectedOptions.isEmpty();
                }
            }
            return true;
        }

        // a selected but empty "other" option makes the field required
        @Override
        protected boolean isRequired() {
            if (null != otherCheck && otherCheck.isSelected() &&
                    StringUtil.isEmpty(otherInput.getText().toString())) {
                return true;
            }
            return super.isRequired();
        }

        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }

        /**
         * Handles one entry per call: each match toggles the box, so restoring the same option id
         * twice leaves it unchecked, and several saved selections take one call each.
         */
        @Override
        protected void setData(JSONObject data) {
            String optionId = data.optString("optionid", "");
            if (!StringUtil.isEmpty(optionId)) {
                for (ImageView i : checkBoxes) {
                    DataObject iTag = (DataObject) i.getTag();
                    if (optionId.equals(iTag.get("id"))) {
                        // clear the flag so the click neither opens the keyboard nor reports the change.
                        i.setTag(i.getId(), false);
                        onClick(i);
                        if (iTag.getOrDefault("isotheroption", "0").equals("1")) {
                            otherInput.setText(data.optString("value", ""));
                            otherInput.clearFocus();
                        }
                        i.setTag(i.getId(), true);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The "other" row has no cb_field, so the fallback looks up iv_other on the whole
            // FormView rather than on v.
            ImageView optionCheck = v.findViewById(R.id.cb_field);
            // for non cb_field field.
            if (null == optionCheck) optionCheck = FormView.this.findViewById(R.id.iv_other);
            if (null != optionCheck) {
                TextView optionLabel = v.findViewById(R.id.tv_check_box_value);
                // Unlike the radio field, every tap toggles, so a second tap unchecks.
                optionCheck.setSelected(!optionCheck.isSelected());
                if (optionCheck.isSelected()) {
                    optionCheck.setImageDrawable(checkedDrawable);
                    if (null != optionLabel) {
                        optionLabel.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    optionCheck.setImageResource(R.drawable.ic_uncheck);
                    if (null != optionLabel) {
                        optionLabel.setTypeface(null, Typeface.NORMAL);
                    }
                }
                UiUtil.applyFont(optionLabel);
                // The "other" option never enters selectedOptions; its value is read from
                // otherInput in getData.
                if (R.id.iv_other == optionCheck.getId()) {
                    if (optionCheck.isSelected()) {
                        otherInput.setEnabled(true);
                        // The keyboard opens only while the flag tag is true, so setData can
                        // restore "other" without showing it.
                        if ((Boolean) optionCheck.getTag(optionCheck.getId())) {
                            otherInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager)
                                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                        if (null == otherWatcher) {
                            otherWatcher = new OtherOptionWatcher(this, optionCheck);
                            otherInput.addTextChangedListener(otherWatcher);
                        }
                    } else {
                        otherInput.setEnabled(false);
                        FormView.this.findViewById(R.id.view_error).setVisibility(View.GONE);
                        FormView.this.findViewById(R.id.tv_error).setVisibility(View.GONE);
                    }
                } else {
                    if (optionCheck.isSelected()) {
                        // remove works because the same record instance is stored both as the tag
                        // and in the list.
                        selectedOptions.add((DataObject) optionCheck.getTag());
                    } else {
                        selectedOptions.remove(optionCheck.getTag());
                    }
                }
            }
            // Required fields pass with a filled "other" or any checked plain option. Optional
            // fields with an "other" row show the required marker and need text while "other" is
            // checked, and report true once it is unchecked.
            if (super.isRequired()) {
                if (null != otherCheck && otherCheck.isSelected() && !StringUtil.isEmpty(otherInput.getText().toString())) {
                    ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), true);
                } else {
                    ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !selectedOptions.isEmpty());
                }
            } else if (null != otherCheck) {
                String labelText = fieldData.getOrDefault("label", "");
                if (otherCheck.isSelected()) {
                    labelView.setText(withRequiredMarker(labelText));
                    if (StringUtil.isEmpty(otherInput.getText().toString())) {
                        ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), false);
                    } else {
                        ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), true);
                    }
                } else {
                    labelView.setText(labelText);
                    ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), true);
                }
            }
            // Changes reach the host only while the option's flag tag is true; setData clears it
            // so a restored value is not reported back.
            if (null != optionCheck
                    && optionCheck.getTag(optionCheck.getId()) instanceof Boolean
                    && (Boolean) optionCheck.getTag(optionCheck.getId())) {
                ((FormHostFragment) fragmentRef.get()).onFieldDataChanged(fieldData, getData());
            }
        }

        private void addOtherOption(DataObject data) {
            final View optionView = FormView.this.findViewById(R.id.ll_other);
            optionView.setVisibility(View.VISIBLE);
            otherCheck = optionView.findViewById(R.id.iv_other);
            otherInput = optionView.findViewById(R.id.et_other);
            otherInput.setHint(Localization.getString(getContext(), "form_place_holder_other"));
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);
            otherCheck.setTag(data);
            otherCheck.setTag(otherCheck.getId(), true);
            checkBoxes.add(otherCheck);
            optionView.setOnClickListener(this);
        }

        /**
         * One entry per checked plain option, then one for a checked "other" with text. For
         * example two plain boxes plus "other" typed as "Blue" give three entries, the last with
         * value "Blue".
         */
        @Override
        JSONArray getData() {
            JSONArray jsonArray = new JSONArray();
            try {
                if (!selectedOptions.isEmpty()) {
                    for (DataObject option : selectedOptions) {
                        String fieldValue = option.get("value");
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("formfieldid", fieldData.get("id"));
                        jsonData.put("value", fieldValue);
                        jsonData.put("optionid", option.get("id"));
                        jsonArray.put(jsonData);
                    }
                }
                if (null != otherCheck && otherCheck.isSelected() &&
                        !StringUtil.isEmpty(otherInput.getText().toString())) {
                    final DataObject otherOption = (DataObject) otherCheck.getTag();
                    String otherFieldValue = otherInput.getText().toString();
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("formfieldid", fieldData.get("id"));
                    jsonData.put("value", otherFieldValue);
                    jsonData.put("optionid", otherOption.get("id"));
                    jsonArray.put(jsonData);
                }
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Multi Check Box Field", "Error while getting JSON : " + e.getMessage());
            }
            // An empty selection returns null rather than an empty array.
            return jsonArray.length() > 0 ? jsonArray : null;
        }

    }

    /**
     * One checkbox whose text is the record's label; its value is sent as "1" or "0".
     */
    private class CheckboxField extends FormField implements View.OnClickListener {
        private ImageView checkBox;
        private TextView valueLabel;
        private Drawable checkedIcon;

        /**
         * buildView runs before setFragment and neither reports to the host, so nothing is sent at
         * start; onClick checks fragmentRef before reporting.
         */
        private CheckboxField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            buildView(parent);
            setFragment(fragment);
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * inflate with a root returns that root, so view is the FormView itself and a tap anywhere
         * in the field toggles the box.
         */
        private void buildView(ViewGroup parent) {
            final View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_checkbox_field, parent);
            int textColor = ThemeColors.get("textcolor");
            int overlayColor = ThemeColors.get("actionImageOverlayColor");
            checkedIcon = UiUtil.getTintedDrawable(parent.getContext(),
                    R.drawable.ic_check, overlayColor);
            valueLabel = findViewById(R.id.tv_check_box_value);
            checkBox = findViewById(R.id.cb_field);
            String label = fieldData.getOrDefault("label", "");
            // An empty label leaves whatever text the layout already holds.
            if (!StringUtil.isEmpty(label)) {
                if (isRequired()) {
                    valueLabel.setText(withRequiredMarker(label));
                } else {
                    valueLabel.setText(label);
                }
            }
            valueLabel.setTextColor(textColor);
            checkBox.setSelected(false);
            view.setOnClickListener(this);
        }

        /**
         * Ignores the check state: the field's first option row decides the target.
         */
        @Override
        protected String getNextScreenId() {
            return FormView.this.findNextScreenId(fieldData.get("id"), "");
        }

        @Override
        protected boolean hasNextScreenOption() {
            return FormView.this.hasNextScreenFor(fieldData.get("id"));
        }

        private void updateNextScreenState() {
            if (checkBox.isSelected() && lastScreen && hasNextScreenOption()) {
                ((FormHostFragment) fragmentRef.get()).onNextScreenAvailable();
            } else if (lastScreen) {
                ((FormHostFragment) fragmentRef.get()).onNextScreenUnavailable();
            }
        }

        /**
         * Returns a value once the object is built: an unchecked box still sends "0".
         */
        @Override
        JSONObject getData() {
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                jsonData.put("value", checkBox.isSelected() ? "1" : "0");
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Check Box Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        /**
         * Valid only when checked, regardless of the required flag.
         */
        @Override
        boolean isValid() {
            return checkBox.isSelected();
        }

        @Override
        void showError() {
            final View view = findViewById(R.id.view_error_cb);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error_cb);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }

        @Override
        public void onClick(View v) {
            // Toggles and restyles first; the host is told only while the fragment is still
            // reachable.
            checkBox.setSelected(!checkBox.isSelected());
            if (checkBox.isSelected()) {
                valueLabel.setTypeface(null, Typeface.BOLD);
                checkBox.setImageDrawable(checkedIcon);
            } else {
                valueLabel.setTypeface(null, Typeface.NORMAL);
                checkBox.setImageResource(R.drawable.ic_uncheck);
            }
            if (null != fragmentRef && null != fragmentRef.get()) {
                if (isRequired()) {
                    ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), checkBox.isSelected());
                }
                ((FormHostFragment) fragmentRef.get()).onFieldDataChanged(fieldData, getData());
                updateNextScreenState();
                UiUtil.applyFont(valueLabel);
            }
        }

        /**
         * Only "1" acts, by simulating a click; since the click toggles, restoring "1" onto a box
         * already checked unchecks it, and "0" never unchecks.
         */
        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "0");
            if (value.equals("1")) {
                onClick(checkBox);
            }
        }
    }

    /**
     * Five-line box for up to 500 characters, stored URL-encoded.
     */
    class TextInputMultiLineField extends FormField {
        private EditText input;

        private TextInputMultiLineField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            buildView(parent);
            bindListeners(fragment);
        }

        /**
         * setLines fixes the height at five lines and top-left gravity starts the text in the
         * corner.
         */
        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, parent);
            final TextView label = findViewById(R.id.tv_label);
            label.setTextColor(ThemeColors.get("textcolor"));
            String labelText = fieldData.getOrDefault("label", "");
            if (isRequired()) {
                label.setText(withRequiredMarker(labelText));
            } else {
                label.setText(labelText);
            }
            input = findViewById(R.id.et_input);
            input.setMaxLines(5);
            input.setLines(5);
            input.setGravity(Gravity.TOP | Gravity.LEFT);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            if (fieldData.has("placeholder")) {
                input.setHint(fieldData.get("placeholder"));
            }
            if (fieldData.has("defaultvalue")) {
                input.setText(fieldData.get("defaultvalue"));
            }
        }

        private void bindListeners(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (isRequired()) {
                ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !StringUtil.isEmpty(input.getText().toString()));
            }
            input.addTextChangedListener(new MultiLineTextWatcher(this));
        }

        @Override
        protected String getStickyValue() {
            return input.getText().toString();
        }

        @Override
        JSONObject getData() {
            String value = input.getText().toString();
            if (StringUtil.isEmpty(value)) return null;
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                try {
                    // URLEncoder writes spaces as "+", and the replace turns those into "%20"; a
                    // typed plus is already "%2B", so it is untouched. "a b+c" becomes "a+b%2Bc"
                    // and then "a%20b%2Bc".
                    value = URLEncoder.encode(value, "UTF-8");
                    value = value.replace("+", "%20");
                } catch (Exception e) {
                }
                jsonData.put("value", value);
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Text Input Multi Line Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        @Override
        boolean isValid() {
            return !isRequired() ||
                    !StringUtil.isEmpty(input.getText().toString());
        }

        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }

        @Override
        protected void setData(JSONObject data) {
            // An empty stored value leaves the current text, such as a default, in place.
            String value = data.optString("value", "");
            if (!StringUtil.isEmpty(value)) {
                value.replace("%20", "+");
                try {
                    // Reverses the encoding done in getData, so %20 becomes a space again; text
                    // that fails to decode, such as a lone "%", is shown as stored.
                    input.setText(URLDecoder.decode(value, "UTF-8"));
                } catch (Exception e) {
                    input.setText(value);
                }
            }
        }

        @Override
        protected void setStickyValue(String value) {
            // Setting the text fires the multi-line watcher just as typing would.
            input.setText(value);
        }

    }

    /**
     * Single-line box limited to 250 characters, stored URL-encoded like the multi-line field.
     */
    class TextInputField extends FormField {

        private EditText input;

        private TextInputField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            buildView(parent);
            bindListeners(fragment);
        }

        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, parent);
            final TextView label = findViewById(R.id.tv_label);
            label.setTextColor(ThemeColors.get("textcolor"));
            String labelText = fieldData.getOrDefault("label", "");
            if (isRequired()) {
                label.setText(withRequiredMarker(labelText));
            } else {
                label.setText(labelText);
            }
            input = findViewById(R.id.et_input);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            if (fieldData.has("placeholder")) {
                input.setHint(fieldData.get("placeholder"));
            }
            if (fieldData.has("defaultvalue")) {
                input.setText(fieldData.get("defaultvalue"));
            }
            input.setMaxLines(1);
        }

        private void bindListeners(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (isRequired()) {
                ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), !StringUtil.isEmpty(input.getText().toString()));
            }
            input.addTextChangedListener(new TextInputWatcher(this));
        }

        @Override
        protected String getStickyValue() {
            return input.getText().toString();
        }

        @Override
        JSONObject getData() {
            String fieldValue = input.getText().toString();
            if (StringUtil.isEmpty(fieldValue)) return null;
            JSONObject jsonData = null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                try {
                    // Same encoding as the multi-line field: "x + y" becomes "x+%2B+y" and then
                    // "x%20%2B%20y".
                    fieldValue = URLEncoder.encode(fieldValue, "UTF-8");
                    fieldValue = fieldValue.replace("+", "%20");
                } catch (Exception e) {
                }
                jsonData.put("value", fieldValue);
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        @Override
        boolean isValid() {
            return !isRequired() ||
                    !StringUtil.isEmpty(input.getText().toString());
        }

        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }

        @Override
        protected void setData(JSONObject data) {
            // An empty stored value leaves the current text, such as a default, in place.
            String value = data.optString("value", "");
            if (!StringUtil.isEmpty(value)) {
                value.replace("%20", "+");
                try {
                    // Reverses the encoding done in getData, so %20 becomes a space again; text
                    // that fails to decode, such as a lone "%", is shown as stored.
                    input.setText(URLDecoder.decode(value, "UTF-8"));
                } catch (Exception e) {
                    input.setText(value);
                }
            }
        }

        @Override
        protected void setStickyValue(String value) {
            input.setText(value);
        }
    }

    /**
     * Lets the user attach one photo from the camera or the gallery; the chosen file's path is the
     * value, and having a path is the only validity rule.
     */
    class PictureField extends FormField implements View.OnClickListener {

        private ImageView imageView;
        private View infoView;
        private String picturePath;
        /**
         * File the camera writes into; it becomes picturePath only after an OK result with a
         * non-empty file.
         */
        private String cameraFilePath;

        /**
         * These codes tell the two permission requests and the two activity results apart when the
         * host forwards them here.
         */
        private final int cameraPermissionCode = 777, storagePermissionCode = 778,
                captureCode = 779, pickCode = 780;

        private PictureField(ViewGroup parent, DataObject fieldData, Fragment fragment) {
            this.fieldData = fieldData;
            fragmentRef = new WeakReference<>(fragment);
            buildView(parent);
        }

        @Override
        public void onClick(View v) {
            showPictureOptions();
        }

        /**
         * Resource flag that decides whether the gallery is offered at all.
         */
        private boolean isCameraRollAllowed() {
            return getResources().getBoolean(R.bool.allow_import_from_camera_roll);
        }

        /**
         * Until a picture exists the info panel is shown; both it and the image open the options
         * on tap.
         */
        private void buildView(ViewGroup parent) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_image_field, parent);
            final TextView label = findViewById(R.id.tv_label);
            label.setTextColor(ThemeColors.get("textcolor"));
            label.setVisibility(View.VISIBLE);
            final String labelText = fieldData.getOrDefault("label", "");
            if (isRequired()) {
                label.setText(withRequiredMarker(labelText));
            } else {
                label.setText(labelText);
            }
            imageView = findViewById(R.id.iv_image_field);
            infoView = findViewById(R.id.ll_picture_field_info);
            infoView.setBackgroundColor(Color.parseColor("#F4F6F8"));
            infoView.setVisibility(View.VISIBLE);
            final TextView info = findViewById(R.id.tv_picture_field_info);
            info.setText(Localization.getString(parent.getContext(), "form_label_select_picture"));
            infoView.setOnClickListener(this);
            imageView.setOnClickListener(this);
        }

        /**
         * Registers this view with the host before anything starts, then decides by camera
         * hardware and the gallery flag. Without a picture, both sources give a two-item dialog
         * and exactly one skips the dialog and goes straight to its permission check. With a
         * picture the dialog adds a delete item after the available sources.
         */
        private void showPictureOptions() {
            if (null == fragmentRef || null == fragmentRef.get()) return;
            final String takePicture = Localization.getString(getContext(), "form_action_take_picture");
            final String openGallery = Localization.getString(getContext(), "form_action_open_gallery");
            final String delete = Localization.getString(getContext(), "form_action_delete");
            if (fragmentRef.get() instanceof FormHostFragment) {
                ((FormHostFragment) fragmentRef.get()).setActiveFormView(FormView.this);
            }
            final boolean hasCamera = getContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA);
            // With neither source nothing opens, not even a delete choice for an existing picture.
            if (!hasCamera && !isCameraRollAllowed()) return;
            if (StringUtil.isEmpty(picturePath)) {
                if (hasCamera && isCameraRollAllowed()) {
                    pickerOptions = new CharSequence[]{takePicture, openGallery};
                } else if ((hasCamera || isCameraRollAllowed()) && !(hasCamera
                        && isCameraRollAllowed())) {
                    if (hasCamera) {
                        checkCameraPermission();
                    } else {
                        checkGalleryPermission();
                    }
                    return;
                } else {
                    if (hasCamera) {
                        checkCameraPermission();
                    } else {
                        checkGalleryPermission();
                    }
                    return;
                }
            } else {
                if (hasCamera && isCameraRollAllowed()) {
                    pickerOptions = new CharSequence[]{takePicture, openGallery, delete};
                } else if (!hasCamera && !isCameraRollAllowed()) {
                    pickerOptions = new CharSequence[]{delete};
                } else {
                    if (hasCamera) {
                        pickerOptions = new CharSequence[]{takePicture, delete};
                    } else {
                        pickerOptions = new CharSequence[]{openGallery, delete};
                    }
                }
            }
            // The listener receives the three localised labels along with the field.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setItems(pickerOptions, new PictureOptionListener(this, takePicture, openGallery, delete));
            builder.show();
        }

        /**
         * A configured bypass launches the camera at once; otherwise camera and write permission
         * must both be granted, and the request also asks for read access.
         */
        final void checkCameraPermission() {
            if (PermissionUtil.isPermissionCheckDisabled(getContext(), "CAMERA")) {
                launchCamera();
            } else {
                if (PackageManager.PERMISSION_GRANTED ==
                        androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.CAMERA) &&
                        PackageManager.PERMISSION_GRANTED ==
                                androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    launchCamera();
                } else {
                    // The request goes through the fragment's activity, so the result arrives
                    // there and must be routed back to this view's onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(fragmentRef.get().getActivity(),
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            cameraPermissionCode);
                }
            }
        }


        @Override
        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Any denied permission, or a cancelled request with no results, drops the request
            // without a message.
            boolean isAllGranted = null == grantResults || (0 < grantResults.length && areAllGranted(grantResults));
            // A null grantResults counts as granted here, while an empty array counts as denied;
            // any other request code is ignored.
            switch (requestCode) {
                case cameraPermissionCode:
                    if (isAllGranted) {
                        launchCamera();
                    }
                    break;
                case storagePermissionCode:
                    if (isAllGranted) {
                        openGallery();
                    }
                    break;
            }
        }

        /**
         * No bypass check here; read and write storage permission must both be granted before the
         * gallery opens.
         */
        final void checkGalleryPermission() {
            if (PackageManager.PERMISSION_GRANTED ==
                    androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    PackageManager.PERMISSION_GRANTED ==
                            androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openGallery();
            } else {
                ActivityCompat.requestPermissions(fragmentRef.get().getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionCode);
            }
        }

        /**
         * An empty array returns true, which is why the caller also demands a length above zero.
         */
        private boolean areAllGranted(int[] grantResults) {
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != grantResult) return false;
            }
            return true;
        }

        private void openGallery() {
            // The pick result arrives through the fragment, so the host must pass it on to
            // onActivityResult with pickCode intact.
            Intent pickPicture = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            pickPicture.setType("image/*");
            fragmentRef.get().startActivityForResult(pickPicture, pickCode);
        }

        private void launchCamera() {
            // Any failure here, such as creating the file or building the URI, is logged and shown,
            // and the camera is not opened.
            try {
                Intent intentPicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The pattern yields fourteen digits, two each for day, month, hour, minute and
                // second and four for the year; createTempFile adds its own unique part and the
                // ".png" suffix in the public Pictures directory.
                SimpleDateFormat simpleDate = new SimpleDateFormat("ddMMyyyyHHmmss");
                String rightNow = simpleDate.format(new Date());
                File imageFile = File.createTempFile(rightNow, ".png", pictureDirectory);
                cameraFilePath = imageFile.getAbsolutePath();
                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    String authority = getContext().getPackageName() + ".fileprovider";
                    Uri fileUri = FileProvider.getUriForFile(getContext(), authority, imageFile);
                    intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                } else {
                    intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                }
                // Grants the camera app read and write access to the target URI.
                intentPicture.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Starting from the fragment delivers the result to the fragment's
                // onActivityResult, where captureCode identifies it.
                fragmentRef.get().startActivityForResult(intentPicture, captureCode);
            } catch (Exception e) {
                AppLog.Dev.error("Form : Picture Input Field", "Error while opening the camera : " + e.getMessage());
                String message = Localization.getString(getContext(), "general_alert_message_something_wrong");
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns to the empty state and tells the host the field is invalid and its data is now
         * null.
         */
        final void clearPicture() {
            infoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
            picturePath = null;
            ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), false);
            ((FormHostFragment) fragmentRef.get()).onFieldDataChanged(fieldData, getData());
        }

        /**
         * Valid only with a picture, whatever the required flag says.
         */
        @Override
        boolean isValid() {
            return !StringUtil.isEmpty(picturePath);
        }

        @Override
        void showError() {
            final View view = findViewById(R.id.view_error);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));
            final TextView tvError = findViewById(R.id.tv_error);
            tvError.setVisibility(View.VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));
            tvError.setText(Localization.getString(getContext(), "form_error_required").toUpperCase());
        }


        /**
         * Takes the stored path as is and displays it; showPicture then reports valid and changed
         * to the host, as after a fresh pick.
         */
        @Override
        protected void setData(JSONObject data) {
            picturePath = data.optString("value", "");
            showPicture(new File(picturePath));
        }

        private void showPicture(File imageFile) {
            Uri fileUri;
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                String authority = getContext().getPackageName() + ".fileprovider";
                fileUri = FileProvider.getUriForFile(getContext(), authority, imageFile);
            } else {
                fileUri = Uri.fromFile(imageFile);
            }
            // Decodes only the bounds, so the file's dimensions are read without loading its
            // pixels.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
            int imageHeight = opts.outHeight;
            int imageWidth = opts.outWidth;
            infoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setPadding(0, 0, 0, 0);
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // Screen width is taken in dp and compared with the image width in pixels. At 1080 px
            // and density 3 that is 360; a 300-px-wide image loads unscaled, while a 2000x1500
            // image gets round(1500 / (2000 / 360) * 3) = 810 px of height at 1080 px width,
            // keeping its aspect ratio.
            float displayWidth = metrics.widthPixels / metrics.density;
            if (0 < displayWidth) {
                if (displayWidth > imageWidth) {
                    ImageUtil.loadUri(getContext().getApplicationContext(), imageView, fileUri);
                } else {
                    // scale the height to the screen width
                    int imageDisplayHeight = Math.round((imageHeight / (imageWidth / displayWidth)) * metrics.density);
                    ImageUtil.loadUriScaled(getContext().getApplicationContext(), imageView, fileUri, imageDisplayHeight, metrics.widthPixels);
                }
            } else {
                ImageUtil.loadUri(getContext().getApplicationContext(), imageView, fileUri);
            }
            ((FormHostFragment) fragmentRef.get()).setFieldValid(fieldData.get("id"), true);
            ((FormHostFragment) fragmentRef.get()).onFieldDataChanged(fieldData, getData());
        }

        /**
         * Null without a picture; otherwise the value is the local file path, not image data, sent
         * together with a true KEY_FORM_ENCODE_FIELD_VALUE.
         */
        @Override
        JSONObject getData() {
            JSONObject jsonData = null;
            if (StringUtil.isEmpty(picturePath)) return null;
            try {
                jsonData = new JSONObject();
                jsonData.put("formfieldid", fieldData.get("id"));
                jsonData.put("KEY_FORM_ENCODE_FIELD_VALUE", true);
                jsonData.put("value", picturePath);
            } catch (JSONException e) {
                AppLog.Dev.error("Form : Picture Input Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
            return jsonData;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any result other than RESULT_OK, such as a cancel, leaves the current picture
            // untouched.
            if (Activity.RESULT_OK == resultCode) {
                switch (requestCode) {
                    case captureCode:
                        if (StringUtil.isEmpty(cameraFilePath)) return;
                        File imageFile = new File(cameraFilePath);
                        // A missing or zero-length file means the camera saved nothing; the temp
                        // path is dropped and the previous picture stays.
                        if (!imageFile.exists() || 0 >= imageFile.length()) {
                            cameraFilePath = null;
                            return;
                        }
                        // When needed, the file is rewritten in place with corrected orientation
                        // before it is shown or sent.
                        if (ImageUtil.needsOrientationFix(cameraFilePath)) {
                            BitmapFileUtil.saveToFile(
                                    BitmapFileUtil.fixOrientation(
                                            BitmapFileUtil.decodeFile(getContext().getApplicationContext(), cameraFilePath),
                                            cameraFilePath),
                                    cameraFilePath);
                        }
                        picturePath = cameraFilePath;
                        showPicture(imageFile);
                        break;
                    case pickCode:
                        String selectedPicturePath;
                        // Tries the returned URI first, then a resolved form of it; if neither
                        // yields a path, a toast reports the failure.
                        Uri selectedImageUri = data.getData();
                        selectedPicturePath = ImageUtil.getPathFromUri(getContext(), selectedImageUri);
                        if (StringUtil.isEmpty(selectedPicturePath)) {
                            Uri resolvedUri = ImageUtil.resolveUri(getContext().getApplicationContext(), selectedImageUri);
                            selectedPicturePath = ImageUtil.getPathFromUri(getContext(), resolvedUri);
                            if (StringUtil.isEmpty(selectedPicturePath)) {
                                String message = Localization.getString(getContext(), "general_alert_message_something_wrong");
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // A path to a file that does not exist is ignored without a message.
                        imageFile = new File(selectedPicturePath);
                        if (imageFile.exists()) {
                            picturePath = selectedPicturePath;
                            showPicture(imageFile);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows a picture whose URL is the record's label; the bitmap is downloaded in the background
     * only to measure it, after which ImageUtil loads the URL into the view at the computed size.
     */
    private class ImageField extends FormField implements BackgroundTaskUtil.IBackgroundTask {

        private ImageView imageView;

        private ImageField(ViewGroup parent, DataObject fieldData) {
            this.fieldData = fieldData;
            buildView(parent);
        }

        /**
         * Satisfies the task interface with the FormView's context, the same one the FormField
         * code uses.
         */
        @Override
        public Context getContext() {
            return FormView.this.getContext();
        }

        @Override
        public void onPreExecute(String taskId) {

        }

        @Override
        public Object doInBackground(String taskId, Object param) {
            // Runs off the main thread; its result reaches onPostExecute.
            return ImageUtil.downloadBitmap(getContext().getApplicationContext(), (String) param);
        }

        @Override
        public void onProgressUpdate(String taskId, Object param) {
        }

        @Override
        public void onPostExecute(String taskId, Object result) {
            // A failed or non-bitmap result leaves the empty image view visible and loads nothing.
            if (null != result && result instanceof Bitmap) {
                final Bitmap bitmap = (Bitmap) result;
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // Same sizing as showPicture: with 1080 px at density 3, a 1200x600 bitmap gets
                // round(600 / (1200 / 360) * 3) = 540 px of height at full width, and one narrower
                // than 360 px loads unscaled.
                float displayWidth = metrics.widthPixels / metrics.density;
                if (0 < displayWidth) {
                    if (displayWidth > imageWidth) {
                        ImageUtil.loadUrlWithPlaceholder(
                                getContext().getApplicationContext(),
                                imageView,
                                fieldData.get("label"), R.drawable.form_picture);
                    } else {
                        // scale the height to the screen width
                        int imageDisplayHeight = Math.round((imageHeight / (imageWidth / displayWidth)) * metrics.density);
                        ImageUtil.loadUrlScaledWithPlaceholder(
                                getContext().getApplicationContext(),
                                imageView,
                                fieldData.get("label"), imageDisplayHeight,
                                metrics.widthPixels, R.drawable.form_picture);
                    }
                } else {
                    ImageUtil.loadUrl(getContext().getApplicationContext(), imageView, fieldData.get("label"));
                }
            }
        }

        private void buildView(ViewGroup parent) {
            final String imageUrl = fieldData.get("label");
            // Without a URL nothing is inflated and no download starts, yet the field still
            // exists, so hasField is true and isValid passes.
            if (StringUtil.isEmpty(imageUrl)) return;
            LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.layout_form_image_field, parent);
            imageView = findViewById(R.id.iv_image_field);
            imageView.setVisibility(View.VISIBLE);
            imageView.setPadding(0, 0, 0, 0);
            BackgroundTaskUtil.execute(this, "DownloadImageTask", imageUrl);
        }

        /**
         * Display-only: nothing is sent for this field and it always validates.
         */
        @Override
        JSONObject getData() {
            return null;
        }

        @Override
        boolean isValid() {
            return true;
        }

        @Override
        void showError() {

        }
    }

    /**
     * Read-only heading built in code from "defaultvalue"; size 1 is centred, bold and 20 sp, size
     * 2 centred and 18 sp, and size 3 keeps the TextView defaults.
     */
    private class TextField extends FormField {

        private TextField(ViewGroup parent, DataObject fieldData, int titleSize) {
            this.fieldData = fieldData;
            buildView(parent, titleSize);
        }

        private void buildView(ViewGroup parent, int titleSize) {
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView title = new TextView(getContext());
            title.setTextColor(ThemeColors.get("textcolor"));
            title.setLayoutParams(layoutParams);
            // setTextSize with a plain number uses sp units, so these sizes follow the user's font
            // scale.
            switch (titleSize) {
                case 1:
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(20);
                    title.setTypeface(null, Typeface.BOLD);
                    break;
                case 2:
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(18);
                    break;
            }
            // 12 dp converted to pixels and applied to all four sides.
            int heavyPadding = UiUtil.dpToPx(12);
            title.setPadding(heavyPadding, heavyPadding, heavyPadding, heavyPadding);
            // Reads the values map directly; the text is set and then handed to UiUtil.formatText
            // along with the same string.
            title.setText(fieldData.values.get("defaultvalue"));
            UiUtil.formatText(title, fieldData.values.get("defaultvalue"));
            // index 0 puts the title first in the layout.
            parent.addView(title, 0);
        }

        /**
         * Display-only: nothing is sent and it always validates, so it never blocks a screen.
         */
        @Override
        JSONObject getData() {
            return null;
        }

        @Override
        boolean isValid() {
            return true;
        }

        @Override
        void showError() {
            // do nothing
        }
    }

}
