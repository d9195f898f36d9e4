/*
 * Collects written feedback and an optional contact, records them as a statistics event, then
 * gathers a log on a worker thread and posts everything as a multipart HTTP request. onCreate
 * requests an interstitial ad, reads whether the screen was opened from the floating window, and
 * wires the views. Submitting starts LogHelper.LogCollector, which reports a log path to mHandler.
 * mHandler then calls submitFeedback, whose thread uploads the form and the log and deletes the
 * log file. The log switch flips the stored log flag and starts or stops LogHelper, and both
 * submit and back ask for the floating window to be shown again when the screen came from it.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talvalia.common.statistics.Statistics;
import com.talvalia.helper.LogHelper;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.application.CMApplication;
import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.upgrade.util.SPhoneHelper;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionFeedbackActivity extends BasicActivity
        implements View.OnClickListener {
    public static final String TAG = LogUtils2.getTag(SuggestionFeedbackActivity.class);

    private EditText feedbackInput = null;
    private EditText contactInput = null;
    private Button submitButton = null;
    private boolean submitting = false;
    private View contentView = null;
    private LinearLayout inputContainer = null;
    /**
     * Set on the first focus of the feedback box, so its starting text is wiped only once.
     */
    private boolean hasClearedHint = false;
    private ImageView toggleIcon;
    private LinearLayout toggleLayout;
    private TextView countryNotice;

    /**
     * True when the launching intent carried key_jump_from_window; submit and back then ask
     * AppCloneController to show the floating window again for windowAppName.
     */
    private boolean jumpFromWindow = false;
    private String windowAppName = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sf;
    }

    /**
     * Builds an interstitial, starts loading it, and shows it from onAdLoaded once it reports
     * loaded; the other listener callbacks do nothing. The ad unit id is the text produced by
     * decode.
     */
    private void MyInterstitial() {
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(decode("01100011 01100001 00101101 01100001 01110000 01110000 00101101 01110000 01110101 01100010 00101101 00110001 00111001 00110100 00111000 00110001 00110010 00110011 00110101 00111001 00110101 00110111 00110110 00111000 00111001 00110100 00110000 00101111 00110010 00110001 00111000 00110000 00110111 00110010 00110001 00110011 00110001 00110101"));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override public void onAdOpened() {
            }

            @Override public void onAdClosed() {
            }

            @Override public void onAdFailedToLoad(int errorCode) {
            }

            @Override public void onAdLeftApplication() {
            }
        });
    }

    /**
     * Turns text made of space-separated 8-digit binary groups into an ASCII string, one byte per
     * group. The array size follows from n groups taking 9n-1 characters: 3 groups are 26
     * characters, and (26+1)/9 = 3. Each match must start where the last one ended and the last
     * must reach the end of the string, so any other character, a group of the wrong length or
     * leftover text throws IllegalArgumentException.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String decode(String s) {
        byte[] bytes = new byte[(s.length() + 1) / 9];
        Pattern byteMatcher = Pattern.compile("([01]{8})(?: |$)");
        Matcher matcher = byteMatcher.matcher(s);
        int pos = 0; // position in the string
        int i = 0; // position in the byte array
        while (matcher.find()) {
            if (matcher.start() != pos) // we skipped something - error!
                throw new IllegalArgumentException();
            // parseInt with radix 2 gives 0 to 255, so 01000001 becomes 65; the cast keeps the low
            // 8 bits.
            bytes[i++] = (byte) Integer.parseInt(matcher.group(1), 2);
            pos = matcher.end();
        }
        if (pos != s.length()) // Something left in the end - error!
            throw new IllegalArgumentException();
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad is requested on every creation of this screen, before the views are wired.
        MyInterstitial();

        jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
        // May be null when the extra is absent; it is only passed on as the message object.
        windowAppName = getIntent().getStringExtra("key_appclone_package_name");
        LogUtils2.log(TAG, "mJumpFromWindow=" + jumpFromWindow);
        LogUtils2.log(TAG, "mWindowAppName=" + windowAppName);
        initViews();
    }

    private void initViews() {
        contentView = findViewById(R.id.scrollView);

        inputContainer = (LinearLayout) findViewById(R.id.layout_input);
        // Tapping the area around the inputs hides the keyboard for whichever view currently has
        // focus.
        inputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboard(false, getCurrentFocus());
            }
        });

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // When opened from the floating window, MSG_SHOW_SHADE asks the controller handler
                // to show that window again for the same package before this screen closes.
                // onBackPressed does the same.
                if (jumpFromWindow) {
                    Handler controllerHandler = AppCloneController.getHandler();
                    if (controllerHandler != null) {
                        Message message = controllerHandler.obtainMessage(AppCloneController.MSG_SHOW_SHADE);
                        message.obj = windowAppName;
                        LogUtils2.log(TAG, "show window: " + windowAppName);
                        controllerHandler.sendMessage(message);
                    }
                }
                // An empty feedback box closes the screen without recording or sending anything,
                // even if a contact was typed.
                if (TextUtils.isEmpty(feedbackInput.getText().toString())) {
                    finish();
                } else {
                    HashMap<String, String> result = new HashMap<>();
                    result.put("feedback_content", String.valueOf(feedbackInput.getText()));
                    result.put("contact_info", String.valueOf(contactInput.getText()));
                    boolean logOn = SettingsUtils.isLogEnabled();
                    // log_check is "1" when logging is on and "2" when it is off.
                    String logIsOn = logOn ? "1" : "2";
                    result.put("log_check", logIsOn);
                    Statistics.logEvent("multiapplock_feedback", result);
                    // The collector runs off the UI thread and reports back to mHandler, which
                    // starts the upload.
                    LogHelper.LogCollector runnable = new LogHelper.LogCollector(mHandler);
                    Thread thread = new Thread(runnable);
                    thread.start();

                    // The time is stored and the screen finishes right away; the upload continues
                    // later through mHandler and a further thread.
                    SettingsUtils.setLastFeedbackTime(System.currentTimeMillis());

                    Toast.makeText(SuggestionFeedbackActivity.this, R.string.feedback_thanks, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        feedbackInput = (EditText) findViewById(R.id.feedback_input);
        // On the first focus the box's starting text is cleared and the normal text color applied;
        // later focus changes leave typed text alone.
        feedbackInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasClearedHint && hasFocus) {
                    hasClearedHint = true;
                    feedbackInput.setText("");
                    feedbackInput.setTextColor(getResources().getColor(R.color.feedback_input_text_color));
                }
            }
        });
        contactInput = (EditText) findViewById(R.id.contact_input);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toggleLayout = (LinearLayout) findViewById(R.id.btn_toggle_log);
        // Clicks on the log switch go to this activity's own onClick.
        toggleLayout.setOnClickListener(this);
        toggleIcon = (ImageView) findViewById(R.id.iv_toggle_log);
        updateToggleIcon();

        countryNotice = (TextView) findViewById(R.id.tv_feedback_country_notice);
        // The country code of the current locale decides the notice: it is shown only for CN and
        // hidden otherwise.
        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            countryNotice.setVisibility(View.VISIBLE);
        } else {
            countryNotice.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored log flag each time, so the icon follows SettingsUtils rather than a local
     * field.
     */
    private void updateToggleIcon() {
        if (SettingsUtils.isLogEnabled()) {
            toggleIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.toggle_on));
        } else {
            toggleIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.toggle_off));
        }
    }

    /**
     * Shows or hides the soft keyboard for view v; a null view does nothing. Showing forces the
     * keyboard, requesting focus first when v is attached to a window; hiding uses v's window
     * token. In this class it is only called with isShown false.
     */
    private void toggleKeyboard(boolean isShown, View v) {
        if (v != null) {
            IBinder iBinder = v.getWindowToken();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (isShown) {
                if (iBinder == null) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    v.requestFocus();
                    imm.toggleSoftInputFromWindow(v.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Only the log switch is handled. The stored flag is read, LogHelper is started or stopped to
     * match the new state, then the flag is inverted and the icon redrawn, so the icon shows the
     * saved value.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_toggle_log:
                boolean enabled = SettingsUtils.isLogEnabled();
                if (enabled) {
                    LogHelper.stopLog();
                } else {
                    LogHelper.startLog();
                }
                SettingsUtils.setLogEnabled(!enabled);
                updateToggleIcon();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the same floating-window message as submit and then finishes, so either way of leaving
     * restores the window.
     */
    @Override
    public void onBackPressed() {
        if (jumpFromWindow) {
            Handler controllerHandler = AppCloneController.getHandler();
            if (controllerHandler != null) {
                Message message = controllerHandler.obtainMessage(AppCloneController.MSG_SHOW_SHADE);
                message.obj = windowAppName;
                LogUtils2.log(TAG, "show window: " + windowAppName);
                controllerHandler.sendMessage(message);
            }
        }
        finish();
    }

    /**
     * Created on the main thread with the default looper, so LogCollector's message is handled
     * there. The message data must hold the log path under LogPath; a missing or empty path sends
     * nothing. The upload URL comes from the feedback.url system property, falling back to the
     * built-in address.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String logPath = msg.getData().getString("LogPath");
            LogUtils2.log(TAG, "log path = " + logPath);
            if (!TextUtils.isEmpty(logPath)) {
                submitFeedback(logPath, System.getProperty("feedback.url", "https://feedback.example/AppClone/api/submit"));
            }
        }
    };

    /**
     * Runs the upload on a new thread because it does network I/O. The log file is deleted only
     * after upload returns; any ClientProtocolException, IOException or JSONException is printed
     * and leaves the file in place.
     */
    private void submitFeedback(final String logPath, final String url) {
        Thread t = new Thread() {
            public void run() {
                try {
                    upload(logPath, url);
                    deleteLogFile();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Builds a multipart POST with fixed app fields, device details from SPhoneHelper, and
            // the contact and feedback text. It attaches the log file when it has content, sends
            // the request over HTTP/1.1 and returns the response's code as a string.
            public String upload(String filePath, String url) throws ClientProtocolException, IOException, JSONException {
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(
                        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpPost httpPost = new HttpPost(url);
                MultipartEntity multipartEntity = new MultipartEntity();

                multipartEntity.addPart("app_id", new StringBody("26"));
                multipartEntity.addPart("chanel", new StringBody("0"));
                multipartEntity.addPart("type", new StringBody("feedback"));
                multipartEntity.addPart("model", new StringBody(SPhoneHelper.getPhoneModel()));
                multipartEntity.addPart("sysversion", new StringBody(SPhoneHelper.getPhoneSdkByString()));
                multipartEntity.addPart("uuid", new StringBody(SPhoneHelper.getUUID(CMApplication.getContext())));
                multipartEntity.addPart("version", new StringBody("" + SPhoneHelper.getVersionCode(CMApplication.getContext())));
                multipartEntity.addPart("contact", new StringBody(String.valueOf(contactInput.getText())));
                multipartEntity.addPart("syslang", new StringBody(SPhoneHelper.getSysLanguage(CMApplication.getContext())));
                multipartEntity.addPart("content", new StringBody(String.valueOf(feedbackInput.getText())));


                // A missing file has length 0, so it takes the havelog no branch and no file part
                // is sent.
                File mFile = new File(filePath);
                if (mFile.length() > 0) {
                    FileBody filebodyLog = new FileBody(mFile);
                    multipartEntity.addPart("havelog", new StringBody("yes"));
                    multipartEntity.addPart("log", filebodyLog);// log
                } else {
                    multipartEntity.addPart("havelog", new StringBody("no"));
                }

                httpPost.setEntity(multipartEntity);

                LogUtils2.log(TAG, "start http post");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity resEntity = httpResponse.getEntity();
                // 100 is returned when there is no response body, when the body is not JSON, or
                // when code is absent or not an integer, because the generic catch swallows those
                // failures.
                int res = 100;
                if (resEntity != null) {
                    String result = EntityUtils.toString(resEntity, "utf-8");
                    LogUtils2.log(TAG, "response entity = " + result);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        res = (Integer) jsonObject.get("code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils2.log(TAG, "resEntity = null");
                }
                if (resEntity != null) {
                    // The body is consumed and the connection manager shut down so the client's
                    // connection is released; each upload makes its own client.
                    resEntity.consumeContent();
                }
                httpClient.getConnectionManager().shutdown();
                return "" + res;
            }

            // Deletes the log at the path given to submitFeedback if it still exists; the result
            // of delete is ignored.
            private void deleteLogFile() {
                File f = new File(logPath);
                if (f.exists()) {
                    f.delete();
                }
            }
        };
        t.start();
    }
}
