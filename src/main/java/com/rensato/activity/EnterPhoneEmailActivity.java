/*
 * Collects one line of text and returns it to the caller: a phone number by default, or an email
 * address when the EMAIL extra is true. createForResult puts the mode into the intent, and
 * onCreate reads it back and switches the header, hint and input type for email mode. The Done
 * button returns the typed text and the mode flag with RESULT_OK, while the header's back action
 * returns RESULT_CANCELED with no data. The service is bound in onCreate and unbound in onDestroy.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.passenger.R;
import com.rensato.view.ClearableEditText;
import com.rensato.view.ScreenHeader;

public class EnterPhoneEmailActivity extends BaseActivity {
    private ClearableEditText mEditText;

    private boolean mEmailMode;

    public static final String RESULT = "RESULT";
    public static final String EMAIL = "EMAIL";

    public static void createForResult(Activity activity, int requestCode,
            boolean emailMode) {
        Intent intent = new Intent(activity, EnterPhoneEmailActivity.class);
        intent.putExtra(EMAIL, emailMode);
        tryStartActivityForResult(activity, intent, requestCode, EnterPhoneEmailActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_phone_email);

        bindService();

        // Defaults to false, so an intent without this extra runs in phone mode.
        mEmailMode = getIntent().getBooleanExtra(EMAIL, false);

        // Set up text field
        mEditText = (ClearableEditText) findViewById(R.id.text);

        // Back action
        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setBackAction(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        if (mEmailMode) {
            header.setText(getString(R.string.enter_email_header));
            mEditText.setHint(getString(R.string.enter_email_hint));
            // Only email mode sets the input type here; phone mode keeps the one from the layout.
            mEditText.setInputType(33);
        }

        // Done action
        findViewById(R.id.done).setOnClickListener(new OnClickListenerNo2Tap("enter_phone_email_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(RESULT, mEditText.getText().toString());
                // The mode is sent back so a caller that uses one request code for both modes can
                // tell which kind of value it got.
                resultIntent.putExtra(EMAIL, mEmailMode);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

    }

    @Override
    public void onStart() {
        // When the service is already connected at start, setup runs here; otherwise
        // serviceConnected runs it once the connection arrives.
        if (isServiceConnected()) {
            setupView();
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    @Override
    public void serviceConnected() {
        // The isRunning check skips setup when the connection arrives while isRunning is not set.
        if (isRunning) {
            setupView();
        }
    }

    private void setupView() {
    }
}
