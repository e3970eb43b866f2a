/*
 * Collects an email-style username, checks it against EMAIL_ADDRESS_PATTERN and, if it matches,
 * sends a reset request through the PasswordReset singleton with this activity as the listener.
 * submit starts the request and shows the wait indicator. Exactly one of the two callbacks then
 * hides it: success shows a toast, tracks and closes the screen, while an error leaves it open for
 * another try. While the indicator is up, the back key is swallowed.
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
import com.rensato.net.PasswordReset;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends BaseActivity implements com.rensato.net.PasswordReset.Listener {

    public final Pattern EMAIL_ADDRESS_PATTERN =  Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
            + "\\@"
            + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
            + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    String mUsername;

    /**
     * The username extra is read back in onCreate to prefill the field.
     */
    public static void create(Context context, String username) {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        intent.putExtra("username", username);
        tryStartActivity(context, intent, ResetPasswordActivity.class);
    }

    private EditText usernameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_password);

        ((ScreenHeader) findViewById(R.id.header)).setBackAction(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, TAG);

        ((Button) findViewById(R.id.reset_password_submit_button)).setOnClickListener(new OnClickListenerNo2Tap("submit_button", TAG) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                submit();
            }
        });

        usernameView = (EditText) findViewById(R.id.reset_password_username_field);
        // Extras are null when the activity is started without them, and the username may be
        // absent. In either case the field is left empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String username = bundle.getString("username");
            if (username != null) {
                usernameView.setText(username);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(
                getString(R.string.app_name)
                        + ": "
                        + getString(R.string.reset_password_title)
        );
    }

    private boolean isEmailValid(String email) {
        Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(email);
        return matcher.matches();
    }

    private void submit() {
        LogService.d(TAG, "submit");

        // Trimmed before validation, so surrounding spaces neither fail the match nor get sent.
        mUsername = usernameView.getText().toString().trim();

        // Validate
        if (mUsername.length() == 0 || !isEmailValid(mUsername)) {
            trackError("reset_pswd_verify_data", "invalid_email");
            App.showToast(R.string.reset_password_error_email, Toast.LENGTH_SHORT);
            return;
        }

        track("reset_pswd_verify_data");

        // Both listener callbacks call hidePleaseWait, so the indicator is cleared on success and
        // on error.
        showPleaseWait();
        PasswordReset.getInstance().postPasswordResetRequest(mUsername, this);
    }

    @Override
    public void onPasswordResetRequestDone() {
        hidePleaseWait();
        App.showToast(R.string.reset_password_reset_done, Toast.LENGTH_SHORT);

        track("password_recovery");
        finish();
    }

    @Override
    public void onPasswordResetRequestError(int responseCode, String jsonString) {
        hidePleaseWait();

        // No finish here, so the user can correct the address and submit again.
        showErrorResponseCodeNotify(responseCode);
        trackError("password_recovery", jsonString);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The same test runs on both ACTION_DOWN and ACTION_UP, so neither half of a matching key
        // press reaches the base class. Home is always consumed, and back only while the wait
        // indicator is shown.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_HOME) || ((keyCode == KeyEvent.KEYCODE_BACK && isPleaseWaitShown()))) {
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_HOME) || ((keyCode == KeyEvent.KEYCODE_BACK && isPleaseWaitShown()))) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
