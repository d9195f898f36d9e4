/*
 * Lets the user pick a safety question and answer for the app lock or, when opened for a password
 * reset, checks an answer against the stored one. onCreate reads the intent extras, and initViews
 * then lays out either the editable setup form or the fixed reset form. The default question
 * replaces the answer field with month and day wheels built by setupWheels. showQuestionPicker
 * changes the shared flags useDefaultQuestion, customQuestion and questionKey. The save click
 * reads those flags to build the answer and hash it with PasswordHasher, then either stores it
 * through SettingsUtils or compares it with the stored hash before opening
 * AppLockPasswordActivity.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.ui.widget.WheelPopup;
import com.bellevo.appclonemultiaccount.ui.widget.WheelView;
import com.bellevo.appclonemultiaccount.utils.DensityUtils;
import com.bellevo.appclonemultiaccount.utils.PasswordHasher;
import com.bellevo.appclonemultiaccount.utils.ResourceUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.util.ArrayList;

public class AppLockSafeQuestionActivity extends BasicActivity implements View.OnClickListener {
    /**
     * Screen title taken from the KEY_TITLE extra. It stays null when the extra is absent and is
     * then replaced by the select-a-question string.
     */
    private String title;

    /**
     * Set from the key_jump_from_window extra. It decides whether the package name is passed on
     * after a successful reset and whether onBackPressed notifies the controller.
     */
    private boolean fromWindow = false;
    private String appPackageName = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_suggest;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(KEY_TITLE)) {
                title = intent.getStringExtra(KEY_TITLE);
            }
            // isPasswordReset must be set here, before initViews runs, because initViews chooses
            // between the setup form and the reset form from it.
            if (intent.hasExtra(KEY_PASSWORD_RESET)) {
                isPasswordReset = intent.getBooleanExtra(KEY_PASSWORD_RESET, false);
            }
            if (intent.hasExtra("key_jump_from_window")) {
                fromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
            }
            if (intent.hasExtra("key_appclone_package_name")) {
                appPackageName = getIntent().getStringExtra("key_appclone_package_name");
            }
        }

        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.inc_top_title);
        rlTitle.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockSafeQuestionActivity.this.finish();
            }
        });
        titleText = (TextView) findViewById(R.id.tv_title);
        if (null == title) {
            title = ResourceUtils.getString(R.string.select_a_question);
        }
        updateTitle();

        // Loaded before initViews so that getMonthList, reached through setupWheels, has names for
        // the month wheel; if it were still null the wheel would get an empty list.
        monthNames = getResources().getStringArray(R.array.hybrid);
        initViews();
    }

    private void updateTitle() {
        // Skips the update when the view has not been found or the title is empty, leaving the
        // current text in place.
        if (null != titleText && !TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    private void initViews() {
        saveBtn = (TextView) findViewById(R.id.bt_save);
        questionSelect = (LinearLayout) findViewById(R.id.ll_suggest_question_select);
        saveBtn.setOnClickListener(this);
        answerParentLayout = findViewById(R.id.answer_layout);
        problemText = (EditText) findViewById(R.id.question);
        answerText = (EditText) findViewById(R.id.tv_answer);

        // The question field starts non-focusable; only choosing the custom entry in the picker
        // makes it editable.
        problemText.setFocusable(false);

        // Setup mode starts on question 0, the date-style default, and lets the question row open
        // the picker.
        if (!isPasswordReset) {
            problemText.setText(ResourceUtils.getString(R.string.what_is_your_favorite_color));
            answerText.requestFocus();
            questionSelect.setOnClickListener(this);
            titleText.setText(ResourceUtils.getString(R.string.select_a_question));
            updateTitle();
        }
        // Reset mode shows the saved question, fixed and uneditable, and hides the picker row. A
        // stored resource key is shown by name; an empty key, which the custom entry saves, falls
        // back to the stored question text.
        if (isPasswordReset) {
            problemText.setFocusable(false);
            problemText.setFocusableInTouchMode(false);
            String questionKey = SettingsUtils.getQuestionKey();
            if (!TextUtils.isEmpty(questionKey)) {
                problemText.setText(ResourceUtils.getStringByName(questionKey));
            } else {
                problemText.setText(SettingsUtils.getQuestionText());
            }
            answerText.setHint(ResourceUtils.getString(R.string.what_is_birthday));
            // In reset mode the saved setting decides whether the date wheels are used, so the
            // answer is entered the same way it was first given.
            useDefaultQuestion = SettingsUtils.isUseDefaultQuestion();
            questionSelect.setVisibility(View.GONE);
            titleText.setText(ResourceUtils.getString(R.string.answer_the_question));
            updateTitle();
        }
        // The wheels are inflated from the ViewStub only here, so dateCalendarLayout, monthWheel
        // and dayWheel stay null when this branch is skipped.
        if (useDefaultQuestion) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.date_calendar_layout_stub);
            viewStub.setLayoutResource(R.layout.activity_set_date);
            dateCalendarLayout = viewStub.inflate();
            answerText.setVisibility(View.INVISIBLE);
            int month = -1;
            int day = -1;
            String answer = answerText.getText().toString();
            // An existing "M/D" answer preselects the wheels: "3/12" gives month 3 and day 12.
            // Text that does not split into two numbers leaves both at -1, which setupWheels
            // treats as keeping its defaults.
            if (!TextUtils.isEmpty(answer)) {
                String[] monthdays = answer.split("/");
                if (monthdays.length == 2) {
                    try {
                        month = Integer.valueOf(monthdays[0]);
                        day = Integer.valueOf(monthdays[1]);
                    } catch (NumberFormatException e) {
                        // keep the default day
                    }
                }
            }
            setupWheels(month, day);
        }
    }

    /**
     * Builds seven picker rows whose ids are their indexes 0 to 6, so the shared click handler
     * recovers the chosen index from v.getId().
     */
    private void showQuestionPicker() {
        ArrayList<WheelPopup.WheelItem> list = new ArrayList<>();
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = v.getId();
                // Both flags are cleared first so the branches below set one mode: index 6 gives a
                // custom question, index 0 the date default, and 1 to 5 plain text answers.
                customQuestion = false;
                useDefaultQuestion = false;
                answerText.setText("");
                String newQuestion = getQuestionTitle(index);
                // The custom entry clears the question text and makes the field editable so the
                // user can type their own question.
                if (index == 6) {
                    customQuestion = true;
                    newQuestion = "";
                    problemText.setFocusableInTouchMode(true);
                    problemText.requestFocus();
                }
                if (index == 0) {
                    useDefaultQuestion = true;
                }
                // Indexes 0 to 5 give a resource key; index 6 gives an empty key, which makes
                // reset mode show the stored text instead.
                questionKey = getQuestionKey(index);
                problemText.setFocusable(customQuestion);
                answerText.setVisibility(useDefaultQuestion ? View.INVISIBLE : View.VISIBLE);
                // The wheel layout exists only if initViews inflated it, hence the null check.
                if (dateCalendarLayout != null) {
                    dateCalendarLayout.setVisibility(useDefaultQuestion ? View.VISIBLE : View.INVISIBLE);
                }
                problemText.setText(newQuestion);
                answerText.requestFocus();
                // An empty question, as with the custom entry, moves focus back to the question
                // field so it is filled in first.
                if (TextUtils.isEmpty(newQuestion)) {
                    answerText.setText("");
                    problemText.requestFocus();
                }
                WheelPopup.dismiss();
            }
        };
        for (int i = 0; i < 7; i++) {
            list.add(new WheelPopup.WheelItem(i, getQuestionTitle(i), click));
        }
        // The popup is not shown while the activity is finishing. It is anchored to the question
        // row with an offset of 145 dp upward, converted to pixels.
        if (!isFinishing()) {
            int dismissOffset = -DensityUtils.dp2px(this, 145.0F);
            WheelPopup.show(questionSelect, dismissOffset, list);
        }
    }

    /**
     * Maps a picker index to the key saved by SettingsUtils.setQuestionKey; every index outside 0
     * to 5 yields an empty string.
     */
    private String getQuestionKey(int position) {
        String questionKey;
        switch (position) {
            case 0:
                questionKey = "app_lock_safe_question_zero";
                break;
            case 1:
                questionKey = "app_lock_safe_question_one";
                break;
            case 2:
                questionKey = "app_lock_safe_question_two";
                break;
            case 3:
                questionKey = "app_lock_safe_question_three";
                break;
            case 4:
                questionKey = "app_lock_safe_question_four";
                break;
            case 5:
                questionKey = "app_lock_safe_question_five";
                break;
            default:
                questionKey = "";
                break;
        }
        return questionKey;
    }

    /**
     * Returns the display text for a picker index; any index outside 0 to 5, including the custom
     * entry 6, gives the generic safety question title.
     */
    private String getQuestionTitle(int position) {
        int questionId;
        switch (position) {
            case 0:
                questionId = R.string.what_is_your_favorite_color;
                break;
            case 1:
                questionId = R.string.what_was_your_first_car_called;
                break;
            case 2:
                questionId = R.string.who_was_your_favorite_teacher;
                break;
            case 3:
                questionId = R.string.what_is_your_best_friend_name;
                break;
            case 4:
                questionId = R.string.who_is_the_most_important_person_to_you;
                break;
            case 5:
                questionId = R.string.what_is_the_place_you_would_like_to_go;
                break;
            default:
                questionId = R.string.preference_app_lock_safe_question_title;
                break;
        }
        return ResourceUtils.getString(questionId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_suggest_question_select:
                showQuestionPicker();
                break;
            case R.id.bt_save:
                // For the date question the answer text is rebuilt from the wheels as month/day,
                // both 1-based: month index 0 with day index 9 becomes "1/10".
                if (useDefaultQuestion) {
                    selectedMonth = monthWheel.getSelected() + 1;
                    selectedDay = dayWheel.getSelected() + 1;
                    answerText.setText(selectedMonth + "/" + selectedDay);
                }
                String problem = problemText.getText().toString().trim();
                String answer = answerText.getText().toString().trim();
                // Both texts are trimmed. If either is empty the screen stays open, shows a toast
                // and focuses the missing field.
                if (TextUtils.isEmpty(problem)) {
                    problemText.requestFocus();
                    Toast.makeText(AppLockSafeQuestionActivity.this, ResourceUtils.getString(R.string.please_input_problem), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(answer)) {
                    answerText.requestFocus();
                    Toast.makeText(AppLockSafeQuestionActivity.this, ResourceUtils.getString(R.string.please_input_answer), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the hash of the answer is stored or compared, so at reset time the same
                    // trimmed text must be entered for it to match.
                    String hashAnswer = PasswordHasher.hash(answer);
                    if (isPasswordReset) {
                        // A matching answer opens AppLockPasswordActivity to set a new password
                        // and closes this screen with RESULT_OK. The window extras are forwarded
                        // only when this screen was opened from the window.
                        if (SettingsUtils.getAnswerHash().equals(hashAnswer)) {
                            Intent intent = new Intent(AppLockSafeQuestionActivity.this, AppLockPasswordActivity.class);
                            if (fromWindow) {
                                intent.putExtra("key_jump_from_window", fromWindow);
                                intent.putExtra("key_appclone_package_name", appPackageName);
                            }
                            intent.putExtra("launch_mode", true);
                            intent.putExtra("extra_title", getString(R.string.reset_password));
                            startActivity(intent);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            // A wrong answer shows an error and clears the field for another try,
                            // leaving the screen open.
                            Toast.makeText(AppLockSafeQuestionActivity.this, ResourceUtils.getString(R.string.error_answer), Toast.LENGTH_SHORT).show();
                            answerText.getText().clear();
                        }
                    } else {
                        // Default mode is recorded by comparing the question text with the
                        // favorite-color string, so any question with exactly that text counts as
                        // the date question.
                        SettingsUtils.setUseDefaultQuestion(ResourceUtils.getString(R.string.what_is_your_favorite_color).equals(problem));
                        SettingsUtils.setQuestionKey(questionKey);
                        SettingsUtils.setQuestionText(problem);
                        SettingsUtils.setAnswerHash(hashAnswer);
                        SettingsUtils.setQuestionConfigured(true);
                        SettingsUtils.setPasswordProtected(true);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    private LinearLayout questionSelect;
    private EditText problemText;
    private EditText answerText;
    private TextView saveBtn;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private View dateCalendarLayout;
    private View answerParentLayout;

    private String[] monthNames;

    /**
     * Mode flags shared by initViews, the picker handler and the save click. useDefaultQuestion
     * starts true because the setup form opens on question 0.
     */
    private boolean isPasswordReset = false;
    private boolean useDefaultQuestion = true;
    private boolean customQuestion = false;
    /**
     * Key of the chosen question. It starts as the key for index 0 to match the initial default
     * question.
     */
    private String questionKey = "app_lock_safe_question_zero";

    /**
     * Fixed year used only to size February in buildDayList; 2016 passes isLeapYear, so February
     * shows 29 days. month and day are the wheel defaults, which setupWheels replaces with any
     * parsed answer.
     */
    private int year = 2016;
    private int month = 5;
    private int day = 14;
    /**
     * Hold the wheel values read at save time.
     */
    private int selectedMonth = month;
    private int selectedDay = day;
    private TextView titleText;
    private static final String KEY_TITLE = "title";
    private static final String KEY_PASSWORD_RESET = "password_reset";

    /**
     * Arguments of -1 mean no parsed value and keep the field defaults.
     */
    private void setupWheels(int givenMonth, int givenDay) {
        if (givenMonth != -1) {
            month = givenMonth;
        }
        if (givenDay != -1) {
            day = givenDay;
        }
        selectedMonth = month;
        selectedDay = day;
        monthWheel = (WheelView) findViewById(R.id.month_wheel_view);
        dayWheel = (WheelView) findViewById(R.id.day_wheel_view);
        monthWheel.setData(getMonthList());
        // The day list is built for month + 1, which treats month as a 0-based wheel index; the
        // listener below does the same with index + 1.
        dayWheel.setData(buildDayList(year, month + 1));
        monthWheel.setOnSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelect(int index, String data) {
                // Changing the month rebuilds the day list for that month's length and reselects
                // the remembered day.
                dayWheel.setData(buildDayList(year, index + 1));
                dayWheel.setDefault(day);
            }

            @Override
            public void onScrolled(int index, String data) {

            }
        });
        monthWheel.setDefault(month);
        dayWheel.setDefault(day);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the question picker so it does not stay up over the paused screen.
        WheelPopup.dismiss();
    }

    private ArrayList<String> getMonthList() {
        ArrayList<String> list = new ArrayList<>();
        // Returns an empty list when the names have not been loaded.
        if (null != monthNames) {
            for (String name : monthNames) {
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Lists day numbers for a 1-based month: 31 for long months, 28 or 29 for February by the leap
     * rule, and 30 otherwise. Each number is formatted to width 2, so 5 becomes " 5".
     */
    public ArrayList<String> buildDayList(int year, int month) {
        ArrayList<String> list = new ArrayList<>();
        int days = 30;
        if (isLongMonth(month)) {
            days = 31;
        } else if (month == 2) {
            days = 28;
            if (isLeapYear(year)) {
                days = 29;
            }
        }
        for (int i = 1; i <= days; i++) {
            list.add(String.format("%2d", i));
        }
        return list;
    }

    /**
     * True only for the seven 31-day months, numbered 1 to 12.
     */
    private static boolean isLongMonth(int month) {
        boolean result = false;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Gregorian rule: 2016 and 2000 are leap years, while 1900 is not.
     */
    private static boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    @Override
    public void onBackPressed() {
        // Only when opened from the window is the package name handed to the controller's handler
        // as MSG_SHOW_RESET. With no handler or an empty name, nothing is sent.
        if (fromWindow) {
            Handler controllerHandler = AppCloneController.getHandler();
            if (null != controllerHandler && !TextUtils.isEmpty(appPackageName)) {
                Message msg = controllerHandler.obtainMessage(AppCloneController.MSG_SHOW_RESET);
                msg.obj = appPackageName;
                controllerHandler.sendMessage(msg);
            }
        }
        // RESULT_OK is returned on back as well as on save, so a caller cannot tell the two apart
        // by the result code.
        setResult(Activity.RESULT_OK);
        finish();
        super.onBackPressed();
    }
}
