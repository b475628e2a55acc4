/*
 * Runs a multi-screen form. onCreateView loads the form's screens and shows the first, and
 * showScreen builds a FormView per field, filling in sticky values and any answers the screen
 * already has. While the user types, watchers report each field's validity and data here. Next
 * checks the fields, stores the screen's answers and moves on, pushing the screen for Back. Submit
 * gathers the answers in the order the screens were shown and restarts the form.
 */
package com.melvovio.app.modules.forms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.DataObject;
import com.melvovio.app.utils.database.Database;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.ColorUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one screen of the form given by argument "formid", a FormView for each of its fields, and
 * one button: Next, or Submit on the last screen. Back goes to the screen before, with its answers.
 */
public class FormHostFragment extends Fragment implements View.OnClickListener {

    private List<DataObject> screens;
    private String screenId;
    private boolean lastScreen;
    /**
     * Set by a field through onNextScreenAvailable so the last screen offers Next instead of
     * Submit; each new screen starts with it false.
     */
    private boolean nextScreenAvailable;
    private LinearLayout fieldList;
    private Button nextButton;
    /**
     * The FormViews of the screen shown, in field order; rebuilt by each showScreen.
     */
    private final List<FormView> formViews = new ArrayList<>();
    /**
     * The screens shown before this one, the latest on top.
     */
    private final Deque<String> history = new ArrayDeque<>();
    /**
     * By screen id, the answers given there by field id: a JSONObject, or a JSONArray of them.
     */
    private final Map<String, Map<String, Object>> answers = new HashMap<>();
    /**
     * Sticky field values by field id, gathered at each Next but written to the preferences only
     * when the form is submitted.
     */
    private final Map<String, String> stickyValues = new HashMap<>();
    /**
     * The last validity each field's watcher reported, by field id; a stored false stops Next even
     * when the field's own check passes.
     */
    private final Map<String, Boolean> fieldValid = new HashMap<>();
    private FormView activeFormView;
    private OnBackPressedCallback backCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts disabled, so Back leaves the screen as usual until a screen has been pushed; each
        // press shows the latest screen and turns the callback off once history is empty.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                showScreen(history.pop());
                setEnabled(!history.isEmpty());
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screens = Database.findAllSorted("formscreens", "formid", getArguments().getString("formid"), "sortorder +0");
        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        fieldList = new LinearLayout(getContext());
        fieldList.setOrientation(LinearLayout.VERTICAL);
        nextButton = new Button(getContext());
        nextButton.setOnClickListener(this);
        content.addView(fieldList);
        content.addView(nextButton);
        final ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(content);
        // A new view starts again at the first screen; answers already held for screens are still
        // put back when those screens are shown.
        history.clear();
        if (!screens.isEmpty()) showScreen(screens.get(0).get("id"));
        return scrollView;
    }

    private SharedPreferences stickyPrefs() {
        return requireContext().getSharedPreferences("form_sticky", Context.MODE_PRIVATE);
    }

    /**
     * Position of the screen with this id in screens, or -1 when none has it.
     */
    private int indexOf(String id) {
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).get("id").equals(id)) return i;
        }
        return -1;
    }

    private void showScreen(String id) {
        screenId = id;
        // With three screens, the third one's index 2 equals 3 - 1, so it is the last.
        lastScreen = indexOf(id) == screens.size() - 1;
        nextScreenAvailable = false;
        fieldList.removeAllViews();
        formViews.clear();
        // Answers kept from an earlier visit, or from live edits through onFieldDataChanged.
        final Map<String, Object> given = answers.get(id);
        for (DataObject field : Database.findAllSorted("formfields", "formscreenid", id, "sortorder +0")) {
            final FormView formView = new FormView(this, field);
            formView.setLastFormScreen(lastScreen);
            // A sticky value applies only after a submission has stored one for this field id.
            if (formView.isSticky() && stickyPrefs().contains(formView.getFieldId())) {
                formView.setStickyValue(stickyPrefs().getString(formView.getFieldId(), ""));
            }
            // Runs after the sticky value, so an answer already given on this screen replaces it.
            if (null != given) restore(formView, given.get(formView.getFieldId()));
            formViews.add(formView);
            fieldList.addView(formView);
        }
        updateButton();
    }

    /**
     * Sets an answer back into its field, each option of a multiple answer in turn; copies are
     * handed on, as setData may change what it is given.
     */
    private void restore(FormView formView, Object answer) {
        try {
            if (answer instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) answer).length(); i++) {
                    formView.setData(new JSONObject(((JSONArray) answer).getJSONObject(i).toString()));
                }
            } else if (answer instanceof JSONObject) {
                formView.setData(new JSONObject(answer.toString()));
            }
        } catch (JSONException e) {
            // A broken answer is logged and skipped; the field keeps what it had.
            AppLog.Dev.error("Form", "Error while restoring an answer : " + e.getMessage());
        }
    }

    private void updateButton() {
        // On the last screen the button reads Submit unless a field has reported a next screen.
        nextButton.setText(Localization.getString(getContext(),
                !lastScreen || nextScreenAvailable ? "form_action_next" : "form_action_submit"));
    }

    /**
     * Next or Submit: every field is checked and shows its error if invalid. Otherwise the screen
     * that a field names follows, else the next screen in order, else the form is submitted.
     */
    @Override
    public void onClick(View v) {
        boolean valid = true;
        final Map<String, Object> screenAnswers = new LinkedHashMap<>();
        for (FormView formView : formViews) {
            // Views without a field are neither checked nor part of the answers.
            if (!formView.hasField()) continue;
            // Either the view's own required check or the watcher's last report can mark the field
            // invalid.
            if ((formView.isRequired() && !formView.isValid()) || Boolean.FALSE.equals(fieldValid.get(formView.getFieldId()))) {
                formView.showError();
                // The loop goes on after a failure, so every invalid field shows its error at
                // once.
                valid = false;
            }
            screenAnswers.put(formView.getFieldId(), formView.getData());
            if (formView.isSticky()) stickyValues.put(formView.getFieldId(), formView.getStickyValue());
        }
        if (!valid) return;
        // Replaces the live-edit map with the answers read now, in field order.
        answers.put(screenId, screenAnswers);
        String next = null;
        for (FormView formView : formViews) {
            final String id = formView.getNextScreenId();
            // An empty id or "0" names no screen; the first field in order that names one decides.
            if (!"".equals(id) && !"0".equals(id)) {
                next = id;
                break;
            }
        }
        // Without a named screen the next one by sort order follows, unless this is the last.
        if (null == next && !lastScreen) next = screens.get(indexOf(screenId) + 1).get("id");
        if (null == next) {
            submit();
        } else {
            // Pushed before showing the next screen, so Back returns here with the answers just
            // stored.
            history.push(screenId);
            backCallback.setEnabled(true);
            showScreen(next);
        }
    }

    /**
     * Saves the answers of the screens on the way to this one in one row of formsubmissions, as a
     * JSON array, keeps the sticky values for the next time, and starts the form again.
     */
    private void submit() {
        final JSONArray data = new JSONArray();
        // push puts the latest first, so the descending iterator yields the earliest; after A then
        // B with C shown, history holds B, A and the data comes out A, B, C.
        for (Iterator<String> shown = history.descendingIterator(); shown.hasNext(); ) {
            // Every screen in history has answers, since onClick stores them before pushing.
            addAnswers(data, answers.get(shown.next()));
        }
        addAnswers(data, answers.get(screenId));
        final Map<String, String> row = new HashMap<>();
        row.put("formid", getArguments().getString("formid"));
        row.put("data", data.toString());
        Database.save("formsubmissions", row);
        final SharedPreferences.Editor sticky = stickyPrefs().edit();
        for (Map.Entry<String, String> value : stickyValues.entrySet()) {
            sticky.putString(value.getKey(), value.getValue());
        }
        sticky.apply();
        // Emptied before the first screen is built again, so it comes back with only the sticky
        // values filled in.
        answers.clear();
        history.clear();
        backCallback.setEnabled(false);
        ColorUtils.showAlert(getActivity(), false, "", Localization.getString(getActivity(), "form_alert_message_submitted"));
        showScreen(screens.get(0).get("id"));
    }

    /**
     * Null answers are left out; a multiple answer goes in as one nested JSONArray.
     */
    private static void addAnswers(JSONArray data, Map<String, Object> screenAnswers) {
        for (Object answer : screenAnswers.values()) {
            if (null != answer) data.put(answer);
        }
    }

    /**
     * Called by a field's text watcher as its text changes.
     */
    public void setFieldValid(String fieldId, boolean valid) {
        fieldValid.put(fieldId, valid);
    }

    /**
     * Keeps a field's new answer on its screen at once; Next reads every field again.
     */
    public void onFieldDataChanged(DataObject field, Object data) {
        // Edits before any screen is shown are dropped.
        if (null == screenId) return;
        if (!answers.containsKey(screenId)) answers.put(screenId, new LinkedHashMap<String, Object>());
        // A later change of the same field replaces the earlier one.
        answers.get(screenId).put(field.get("id"), data);
    }

    public void onNextScreenAvailable() {
        nextScreenAvailable = true;
        updateButton();
    }

    public void onNextScreenUnavailable() {
        nextScreenAvailable = false;
        updateButton();
    }

    /**
     * The FormView whose permission and picture results this screen hands on.
     */
    public void setActiveFormView(FormView formView) {
        activeFormView = formView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reaches here from MainActivity; without an active FormView the result is dropped.
        if (null != activeFormView) activeFormView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != activeFormView) activeFormView.onActivityResult(requestCode, resultCode, data);
    }
}
