/*
 * Shows an arrival-time message for a destination and sends it by SMS (to a picked contact or a
 * typed number) or by email. create passes the destination and an ETA offset as extras. onCreate
 * turns that offset into an absolute time and keeps it across recreation through the saved state.
 * Each of the three buttons starts a sub-screen with its own request code, and onActivityResult
 * uses that code to pick the send path. The screen closes with RESULT_OK after a successful send
 * and shows a toast on failure. The three message builders share the address and formatted time,
 * and the SMS and email texts add the app-wide share_eta_msg.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.App;
import com.rensato.models.Place;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.utils.MessagingUtils;
import com.rensato.view.ScreenHeader;

import java.util.TimeZone;

public class ShareEtaActivity extends BaseActivity
{
	private static final String DESTINATION = "DESTINATION";
	private static final String ETA = "ETA";
	/**
	 * Request codes that onActivityResult uses to tell the three send paths apart.
	 */
	private static final int PICK_CONTACT_REQUEST = 1;
	private static final int ENTER_PHONE_REQUEST = 2;
	private static final int ENTER_EMAIL_REQUEST = 3;

	private Place mDestination;
	private long mEta;

	/**
	 * eta is an offset in milliseconds, which onCreate adds to the current time. The destination
	 * is read back with getSerializableExtra.
	 */
	public static void create(Context context, Place destination, long eta)
	{
		Intent intent = new Intent(context, ShareEtaActivity.class);
		intent.putExtra(DESTINATION, destination);
		intent.putExtra(ETA, eta);
		tryStartActivity(context, intent, ShareEtaActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_eta);

		ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
		header.setBackAction(new Runnable()
		{
			public void run()
			{
				setResult(RESULT_OK);
				finish();
			}
		}, TAG);

		mDestination = (Place) getIntent().getSerializableExtra(DESTINATION);
		// 600000 gives ten minutes after this call, and a missing extra gives now. A recreated
		// screen keeps the time it computed first.
		mEta = System.currentTimeMillis() + getIntent().getLongExtra(ETA, 0);
		if (savedInstanceState != null)
			mEta = savedInstanceState.getLong(ETA, mEta);


		TextView share_eta_body = (TextView) findViewById(R.id.share_eta_body);
		// The on-screen body is computed once, from the restored or newly computed time.
		share_eta_body.setText(getEtaMessage());

		findViewById(R.id.share_eta_method_phone_contacts).setOnClickListener(new OnClickListenerNo2Tap("share_eta_contacts_view",TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				// The picker is limited to phone entries, so the returned URI has the NUMBER
				// column read in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				startActivityForResult(intent, PICK_CONTACT_REQUEST);
			}
		});

		findViewById(R.id.share_eta_method_enter_phone).setOnClickListener(new OnClickListenerNo2Tap("share_eta_phone_number_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				// The phone and email entry screens differ only in the boolean flag and the
				// request code.
				EnterPhoneEmailActivity.createForResult(ShareEtaActivity.this, ENTER_PHONE_REQUEST, false);
			}
		});

		findViewById(R.id.share_eta_method_enter_email).setOnClickListener(new OnClickListenerNo2Tap("share_eta_email_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				EnterPhoneEmailActivity.createForResult(ShareEtaActivity.this, ENTER_EMAIL_REQUEST, true);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under the same ETA key as the intent extra, but here it holds the absolute time,
		// not the offset.
		outState.putLong(ETA, mEta);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Closes any entry screen this activity opened, so it does not outlive this activity.
		finishOnly(EnterPhoneEmailActivity.class);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Results other than RESULT_OK are ignored and the screen stays open.
		if ((requestCode == PICK_CONTACT_REQUEST) && (resultCode == RESULT_OK))
		{
			// Any exception from the query, the cursor or the send is reported the same way as a
			// failed send.
			try
			{
				// Get the URI and query the content provider for the phone number
				Uri contactUri = data.getData();
				Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
				String contact_phone_number;
				try
				{
					cursor.moveToFirst();
					int phoneIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
					contact_phone_number = cursor.getString(phoneIndex);
				}
				finally
				{
					// The cursor is closed before sending, even when reading the number throws.
					cursor.close();
				}

				// Only a successful send closes the screen; a failure keeps it open so the user
				// can try another method.
				if (MessagingUtils.sendSms(this, contact_phone_number, getSmsMessage()))
				{
					setResult(RESULT_OK);
					track("share_eta_send_sms");
					finish();
				}
				else
				{
					trackError("share_eta_send_sms");
					App.showToast(R.string.action_failed, Toast.LENGTH_SHORT);
				}
			}
			catch (Exception e)
			{
				trackError("share_eta_send_sms");
				App.showToast(R.string.action_failed, Toast.LENGTH_SHORT);
			}
		}
		else if ((requestCode == ENTER_PHONE_REQUEST) && (resultCode == RESULT_OK))
		{
			// The typed number arrives in the entry screen's "RESULT" extra.
			if (MessagingUtils.sendSms(this, data.getStringExtra("RESULT"), getSmsMessage()))
			{
				track("share_eta_send_sms");
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				trackError("share_eta_send_sms");
				App.showToast(R.string.action_failed, Toast.LENGTH_SHORT);
			}
		}
		else if ((requestCode == ENTER_EMAIL_REQUEST) && (resultCode == RESULT_OK))
		{
			if (MessagingUtils.sendEmail(this, data.getStringExtra("RESULT"), getEmailSubject(), getEmailMessage()))
			{
				setResult(RESULT_OK);
				track("share_eta_send_email");
				finish();
			}
			else
			{
				App.showToast(R.string.action_failed, Toast.LENGTH_SHORT);
				trackError("share_eta_send_email");
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	private String getEtaMessage()
	{
		// Uses the on-screen string resource; the SMS and email builders use their own resources
		// with the same address and time arguments.
		String address = mDestination.getFullAddress();
		String time = Ride.getFormattedTime(mEta, TimeZone.getDefault().getID());
		return getString(R.string.share_eta_body, address, time);
	}

	private String getSmsMessage()
	{
		String customMsg;

		String address = mDestination.getFullAddress();
		String time = Ride.getFormattedTime(mEta, TimeZone.getDefault().getID());

		customMsg = getString(R.string.share_eta_sms_body, address, time);

		// The app-wide message is appended after a space for SMS, while the email version uses a
		// newline.
		if ((App.applicationContext != null) && !TextUtils.isEmpty(App.applicationContext.share_eta_msg))
			customMsg += " " + App.applicationContext.share_eta_msg;

		return customMsg;
	}

	private String getEmailSubject()
	{
		String text = getString(R.string.share_eta_email_subject);

		return text;
	}

	private String getEmailMessage()
	{
		String customMsg;

		String address = mDestination.getFullAddress();
		String time = Ride.getFormattedTime(mEta, TimeZone.getDefault().getID());

		customMsg = getString(R.string.share_eta_email_body, address, time);

		if ((App.applicationContext != null) && !TextUtils.isEmpty(App.applicationContext.share_eta_msg))
			customMsg += "\n" + App.applicationContext.share_eta_msg;

		return customMsg;
	}
}
