/*
 * Collects an email address and a message and posts them as passenger feedback. Once the bound
 * service connects, the email field is filled from the logged-in passenger, or set to empty if no
 * passenger is fully logged in. Submitting checks both fields, shows a wait indicator and sends
 * the message with the email appended. Success shows a toast, returns RESULT_OK and closes the
 * screen, while failure shows a notice for the response code. Back is swallowed while the wait
 * indicator is up, so the screen stays open until the reply arrives, and Home key events are
 * always consumed.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.models.Passenger;
import com.rensato.net.Feedback;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

import java.util.regex.Pattern;

public class FeedbackActivity extends BaseActivity {

    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    private EditText mUsernameView;
    private EditText mMessageView;

    public static void create(Context context) {
        final Intent intent = new Intent(context, FeedbackActivity.class);
        tryStartActivity(context, intent, FeedbackActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback);

        bindService();

        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setBackAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        Button sendButton = (Button) findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(new OnClickListenerNo2Tap("feedback_send_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                submit();
            }
        });

        mUsernameView = (EditText) findViewById(R.id.feedback_email);
        mMessageView = (EditText) findViewById(R.id.feedback_message);
    }

    @Override
    protected void serviceConnected() {
        String email = "";
        if (isServiceFullyLoggedIn()) {
            Passenger passenger = flywheelService.getPassenger();
            email = passenger.email;
        }
        mUsernameView.setText(email);
    }

    @Override
    public void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle(getString(R.string.app_name) + ": " + getString(R.string.account_title));
    }

    private boolean isEmailValid(String email) {
        boolean isValid = EMAIL_ADDRESS_PATTERN.matcher(email).matches();
        return isValid;
    }

    private void submit() {
        LogService.d(TAG, "onSubmit");

        // Both inputs are trimmed, so a message made only of spaces counts as empty and an email
        // with surrounding spaces can still match the pattern.
        String username = mUsernameView.getText().toString().trim();
        String message = mMessageView.getText().toString().trim();

        if (username.length() == 0 || !isEmailValid(username)) {
            trackError("check_data", getString(R.string.feedback_error_username));
            App.showToast(R.string.feedback_error_username, Toast.LENGTH_SHORT);
            return;
        }
        if (message.length() == 0) {
            App.showToast(R.string.feedback_error_message, Toast.LENGTH_SHORT);
            trackError("check_data", getString(R.string.feedback_error_message));
            return;
        }

        showPleaseWait();

        Feedback.Listener listener = new Feedback.Listener() {
            @Override
            public void onFeedbackRequestError(int responseCode, String responseString) {
                hidePleaseWait();
                trackError("feedback_screen_response", responseString);
                showErrorResponseCodeNotify(responseCode);
            }

            @Override
            public void onFeedbackRequestDone() {
                hidePleaseWait();
                track("feedback_screen_response", new String[0]);

                App.showToast(R.string.feedback_send_done, Toast.LENGTH_SHORT);
                setResult(RESULT_OK);
                finish();
            }
        };

        Feedback.getInstance().postFeedback(
                "Android passenger feedback",
                message + " " + "email=" + username,
                listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Home is consumed on both key down and key up; Back is consumed only while the wait
        // indicator shows, and otherwise the switch falls through and super handles the event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (isPleaseWaitShown()) {
                    return true;
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (isPleaseWaitShown()) {
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
