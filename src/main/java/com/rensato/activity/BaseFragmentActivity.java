/*
 * Base activity that keeps process-wide static registries keyed by each activity's simple class
 * name. tryStartActivity queues a class and its intent. onCreate takes that intent back out,
 * records it for later re-creation and registers the live instance, or finishes the new instance
 * if one is already registered. doDestroy, run from onPause when finishing and from onDestroy,
 * drops the instance and its parameter listeners. Each activity also manages at most one tracked
 * alert dialog and one progress dialog, and remaps request codes wider than 16 bits so results can
 * be matched back.
 */
package com.rensato.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.Account;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.impl.Notifications;
import com.rensato.impl.ResponseErrorNotifier;
import com.rensato.models.GuaranteedTip;
import com.rensato.passenger.R;
import com.alrolix.FlywheelService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public abstract class BaseFragmentActivity extends FragmentActivity
{
	/**
	 * Holds the simple class name, set in onCreate and null before it; it keys every static map,
	 * so a changed value changes which entries later calls touch.
	 */
	public String TAG;
	/**
	 * isActive is cleared in onStop and set again in onStart; isRunning is cleared in onPause and
	 * set again in onResume.
	 */
	public boolean isActive = true;
	public boolean isRunning = true;

	/**
	 * Subclasses can set these to false to skip the analytics calls made in onResume and onPause.
	 */
	protected boolean trackOnResume = true;
	protected boolean trackOnPause = true;

	public static final int VISIBLE = View.VISIBLE;
	public static final int INVISIBLE = View.INVISIBLE;
	public static final int GONE = View.GONE;

	/**
	 * Simple names of activities started through tryStartActivity* whose onCreate has not run yet;
	 * while a name is here, further starts of that class are refused.
	 */
	private static HashSet<String> createQueue = new HashSet<String>();
	/**
	 * Intent handed to the start call, removed by the started activity's onCreate.
	 */
	private static HashMap<String, Intent> createQueueIntent = new HashMap<String, Intent>();
	/**
	 * Intent each registered activity was first created with, kept so that a re-created instance
	 * with no queued intent can get it back; finish removes it.
	 */
	private static HashMap<String, Intent> createdIntents = new HashMap<String, Intent>();

	/**
	 * Live activity per simple name, so at most one instance per class is reachable here.
	 */
	private static HashMap<String, BaseFragmentActivity> instances = new HashMap<String, BaseFragmentActivity>();

	/**
	 * Process-wide key/value store for passing objects between activities without putting them in
	 * an intent.
	 */
	private static HashMap<String, Object> startupParams = new HashMap<String, Object>();
	/**
	 * Holds one listener per key; registering another activity for the same key replaces the
	 * previous one.
	 */
	private static HashMap<String, BaseFragmentActivity> paramsUpdateListeners = new HashMap<String, BaseFragmentActivity>();

	/**
	 * Maps the 16-bit code actually sent to the platform back to the full request code the caller
	 * passed.
	 */
	private static HashMap<Integer, Integer> requestCodeMap = new HashMap<Integer, Integer>();

	/**
	 * Most recently registered alert dialog; registering a new one or finishing the activity
	 * dismisses it.
	 */
	protected AlertDialog alertDialog;
	/**
	 * Non-null only while a progress dialog created by showPleaseWait is believed shown.
	 */
	public AlertDialog pleaseWaitDialog = null;

	/**
	 * Set by bindService; isServiceConnected and the login checks test it for null.
	 */
	protected FlywheelService flywheelService;

	//
	// static
	//
	public static void putParameter(String key, Object obj)
	{
		startupParams.put(key, obj);
	}

	public static Object getParameter(String key)
	{
		return startupParams.get(key);
	}

	public static Object removeParameter(String key)
	{
		return startupParams.remove(key);
	}

	public static void addParameterListener(String key, BaseFragmentActivity activity)
	{
		paramsUpdateListeners.put(key, activity);
	}

	public static void stopListenForParameter(String key)
	{
		paramsUpdateListeners.remove(key);
	}

	/**
	 * Only overwrites a key that was already stored, so an update never creates a parameter, but
	 * the listener for the key is notified either way with the new object.
	 */
	public static void updateParameter(String key, Object obj)
	{
		if (startupParams.containsKey(key))
			startupParams.put(key, obj);

		BaseFragmentActivity activity = paramsUpdateListeners.get(key);
		if (null != activity)
			activity.onParameterUpdate(key, obj);
	}

	/**
	 * Lookup is by simple name, so the result is whichever instance registered under that name, or
	 * null if none has.
	 */
	public static BaseFragmentActivity getInstanceOf(Class<?> klass)
	{
		return instances.get(klass.getSimpleName());
	}

	// this keeps the activities that do not get destroyed
	public static void finishAllExcept(Class<?>... clazzes)
	{
		// Staying activities are pulled out first so the finish loop skips them, then put back
		// under their TAG, which equals their simple name for any registered instance.
		Vector<BaseFragmentActivity> staying = new Vector<BaseFragmentActivity>();
		for (int i = 0; i < clazzes.length; i++)
		{
			BaseFragmentActivity activity = instances.remove(clazzes[i].getSimpleName());
			if (activity != null)
				staying.add(activity);
		}

		// Finishing works on a copy so that any change to instances while activities finish cannot
		// disturb the iteration; finished activities stay in the map until their own doDestroy
		// runs.
		HashMap<String, BaseFragmentActivity> clone = (HashMap<String, BaseFragmentActivity>)instances.clone();
		for (BaseFragmentActivity activity : clone.values())
			activity.finish();

		// now put back the ones that are staying
		for (BaseFragmentActivity activity : staying)
			instances.put(activity.TAG, activity);
	}

	/**
	 * Returns false without starting anything when the class is still queued, for example after a
	 * double tap before the first instance reached onCreate; test builds skip this guard.
	 */
	public static boolean tryStartActivity(Context context, Intent intent, Class<?> clazz)
	{
		// disable duplicate startActivity. Removed on show
		if (!BuildConfig.testMode && createQueue.contains(clazz.getSimpleName()))
		{
			LogService.d("BaseFragmentActivity", "ignoring duplicate startActivity:" + clazz.getSimpleName());
			return false;
		}
		if (context == App.getContext())
		{
			// starting from the application context requires a new task
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		LogService.d("BaseFragmentActivity", "starting:" + clazz.getSimpleName());
		// The queued name is cleared only by the started activity's onCreate, so until then every
		// further start of this class is refused.
		createQueue.add(clazz.getSimpleName());
		createQueueIntent.put(clazz.getSimpleName(), intent);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Same queueing as tryStartActivity but always starts from an Activity, so no new-task flag is
	 * needed; the request code passes through this class's startActivityForResult override.
	 */
	public static boolean tryStartActivityForResult(Activity context, Intent intent, int requestCode, Class<?> clazz)
	{
		// disable duplicate startActivity. Removed on show
		if (!BuildConfig.testMode && createQueue.contains(clazz.getSimpleName()))
		{
			LogService.d("BaseFragmentActivity", "ignoring duplicate startActivityForResult:" + clazz.getSimpleName());
			return false;
		}
		LogService.d("BaseFragmentActivity", "starting:" + clazz.getSimpleName());
		createQueue.add(clazz.getSimpleName());
		createQueueIntent.put(clazz.getSimpleName(), intent);
		context.startActivityForResult(intent, requestCode);
		return true;
	}

	/**
	 * Returns the intent stored for the class in createdIntents, or null once that activity has
	 * finished.
	 */
	public static Intent getCreateIntent(Class<?> clazz)
	{
		return createdIntents.get(clazz.getSimpleName());
	}

	public Intent getCreateIntent()
	{
		return getCreateIntent(getClass());
	}

	//
	// override
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// apply the system bar insets as padding of the content view
		View content = this.findViewById(android.R.id.content);
		// Pads the content view by the status and navigation bar insets; each dispatch sets the
		// padding again instead of adding to it.
		ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(
					WindowInsetsCompat.Type.navigationBars() |
							WindowInsetsCompat.Type.statusBars());
			 content.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			// Returning the insets unconsumed lets child views still receive them.
			return windowInsets;
		});


		isActive = true;
		isRunning = true;

		TAG = this.getClass().getSimpleName();
		// Clearing the queued name here allows this class to be started again.
		createQueue.remove(TAG);

		LogService.d(TAG, "onCreate");
		// A null queued intent means the activity was started without tryStartActivity or was
		// re-created, for example after being killed; the last recorded creation intent is then
		// reinstated with setIntent.
		Intent queueIntent = createQueueIntent.remove(TAG);
		if (queueIntent == null)
		{
			// maybe the activity was killed; restore the intent it was created with
			LogService.d("BaseFragmentActivity", TAG + ".onCreate queueIntent is null, restoring intent");
			Intent createdIntent = createdIntents.get(TAG);
			if (createdIntent != null)
			{
				setIntent(createdIntent);
			}
			else
			{
				LogService.d("BaseFragmentActivity", TAG + ".onCreate queueIntent is null, createdIntent is null");
			}
		}
		else if (instances.get(TAG) == null || BuildConfig.testMode)
		{
			// The intent is recorded only for the first instance (or always in test builds) so a
			// duplicate that is about to finish cannot overwrite it.
			createdIntents.put(TAG, queueIntent);
		}

		// only allow one instance of an activity when debugging is off.
		if (instances.get(TAG) != null && !BuildConfig.testMode)
		{
			// Renaming TAG before finishing makes this duplicate's doDestroy remove the renamed
			// key, leaving the original instance's registration in place.
			TAG += "_duplicate_instance";
			finish();
		}
		else
		{
			// Registration happens only for the instance that survives, so instances never points
			// at a duplicate.
			instances.put(TAG, this);
			Notifications.clearNotification();
			onCreateAnimation();

			if (Account.getInstance().isCrashlyticsEnabled())
			{
				if (!BuildConfig.testMode)
				{
				}
			}

		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		LogService.d(TAG, "onStart");

		UI.applyCustomFont(this);

		// Reports the activity as foreground on both start and resume, balanced by
		// activityBackgrounded in onStop.
		App.activityForegrounded(this);
		isActive = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isRunning = true;
		LogService.d(TAG, "onResume");

		App.activityForegrounded(this);
		if (trackOnResume)
			AnalyticsService.trackOnResume(TAG);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isRunning = false;
		LogService.d(TAG, "onPause");

		if (trackOnPause)
			AnalyticsService.trackOnPause(TAG);

		// When finishing, deregistration is done here rather than waiting for onDestroy, which can
		// arrive much later; a new instance of the class started meanwhile is then not treated as
		// a duplicate.
		if (isFinishing())
		{
			doDestroy();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LogService.d(TAG, "onStop");

		App.activityBackgrounded(this);
		isActive = false;
	}

	@Override
	public void onDestroy()
	{
		LogService.d(TAG, "onDestroy");

		// doDestroy may already have run from onPause; removing the same map entries again has no
		// further effect.
		doDestroy();
		super.onDestroy();
	}

	/**
	 * Removes this activity from the instance registry and from every parameter key it listens to,
	 * then tells App it was destroyed.
	 */
	private void doDestroy()
	{
		instances.remove(TAG);
		// Removing through values() deletes every key whose listener is this activity, not just
		// the first one found.
		paramsUpdateListeners.values().removeAll(Collections.singleton(this));
		App.activityDestroyed(this);
	}

	//
	// interface
	//

	public void startListenForParameter(String key)
	{
		addParameterListener(key, this);
	}

	public void onParameterUpdate(String key, Object obj)
	{

	}

	/**
	 * Default slide-in transition for a newly created activity; subclasses override it to change
	 * or drop the animation.
	 */
	public void onCreateAnimation()
	{
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void onFinishAnimation()
	{
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * The tracked dialog is dismissed before finishing so it does not outlive the activity's
	 * window; a dismiss failure is only printed.
	 */
	@Override
	public void finish()
	{
		if (null != alertDialog)
		{
			try
			{
				alertDialog.dismiss();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			alertDialog = null;
		}
		super.finish();
		LogService.d(TAG, "finish");
		// The transition override is applied right after super.finish so it affects this finish's
		// animation.
		onFinishAnimation();
		hideKeyboard();
		// Dropping the recorded intent means a later launch of this class won't have the old
		// intent restored onto it.
		createdIntents.remove(TAG);
	}

	public void showOKDialog(int stringResTitle, int stringResContent)
	{
		showOKDialog(getString(stringResTitle), getString(stringResContent));
	}

	public AlertDialog showOKDialog(String title, String content)
	{
		return oneButtonDialog(title, content, getString(R.string.ok), null);
	}

	public AlertDialog oneButtonDialog(int stringResTitle, int stringResContent, int stringResOK, OnClickCallback callback)
	{
		return oneButtonDialog(getString(stringResTitle), getString(stringResContent), getString(stringResOK), callback);
	}

	/**
	 * Returns null when the activity is finishing or the dialog can't be shown, so callers must
	 * check before using the result; a null title or message hides its container.
	 */
	public AlertDialog oneButtonDialog(String title, String message, String ok, final OnClickCallback callback)
	{
		if (isFinishing())
			return null; // done after the context is dead

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Bulky hack to get our custom view
		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.flywheel_alert_dialog, null);
		builder.setView(v);

		final AlertDialog dialog = builder.create();
		// Not cancelable, so back or an outside touch cannot close it; only the button does.
		dialog.setCancelable(false);
		try
		{
			// The dialog is shown before its views are looked up, because the custom layout's
			// views are only reachable through the dialog once it has been shown.
			dialog.show();
		}
		catch (Exception ex)
		{
			LogService.e(TAG, "oneButtonDialog fails", ex);
			return null;
		}

		dialog.findViewById(R.id.alert_dialog_title_container).setVisibility(null == title ? View.GONE : View.VISIBLE);
		TextView textView = (TextView)dialog.findViewById(R.id.alert_dialog_title);
		textView.setText(title);
		UI.applyCustomFont(textView);

		dialog.findViewById(R.id.alert_dialog_content_container).setVisibility(null == message ? View.GONE : View.VISIBLE);
		textView = (TextView)dialog.findViewById(R.id.alert_dialog_content);
		textView.setText(message);
		UI.applyCustomFont(textView);

		dialog.findViewById(R.id.alert_dialog_buttons_container).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.alert_dialog_button_separator_1).setVisibility(View.GONE);
		Button button = (Button)dialog.findViewById(R.id.alert_dialog_positive_button);
		button.setVisibility(View.VISIBLE);
		button.setText(ok);
		button.setOnClickListener(new OnClickListenerNo2Tap()
		{
			@Override
			public void onClick(View v)
			{
				super.onClick(v);
				// The callback runs before the dialog is dismissed; a null callback just closes
				// the dialog.
				if (null != callback)
					callback.onClick();
				dialog.dismiss();
			}
		});
		button = (Button)dialog.findViewById(R.id.alert_dialog_negative_button);
		button.setVisibility(View.GONE);

		// Tracking the new dialog dismisses any earlier tracked one, so each activity shows at
		// most one of these dialogs at a time.
		registerAlertDialog(dialog);
		return dialog;
	}

	public AlertDialog twoButtonDialog(int stringResTitle, int stringResContent, int stringResOK, OnClickCallback okCallback,
		int stringResCancel, OnClickCallback cancelCallbck)
	{
		return twoButtonDialog(getString(stringResTitle), getString(stringResContent), getString(stringResOK), okCallback,
			getString(stringResCancel), cancelCallbck);
	}

	/**
	 * Same flow as oneButtonDialog, adding the negative button and the first separator between the
	 * two buttons; each button runs its own callback, if any, then dismisses.
	 */
	public AlertDialog twoButtonDialog(String title, String message, String ok, final OnClickCallback okCallback,
		String cancel, final OnClickCallback cancelCallbck)
	{
		if (isFinishing())
			return null; // done after the context is dead

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Bulky hack to get our custom view
		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.flywheel_alert_dialog, null);
		builder.setView(v);

		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		try
		{

			dialog.show();
		}
		catch (Exception ex)
		{
			LogService.e(TAG, "twoButtonDialog fails", ex);
			return null;
		}

		dialog.findViewById(R.id.alert_dialog_title_container).setVisibility(null == title ? View.GONE : View.VISIBLE);
		TextView textView = (TextView)dialog.findViewById(R.id.alert_dialog_title);
		textView.setText(title);
		UI.applyCustomFont(textView);

		dialog.findViewById(R.id.alert_dialog_content_container).setVisibility(null == message ? View.GONE : View.VISIBLE);
		textView = (TextView)dialog.findViewById(R.id.alert_dialog_content);
		textView.setText(message);
		UI.applyCustomFont(textView);
		
		dialog.findViewById(R.id.alert_dialog_buttons_container).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.alert_dialog_button_separator_1).setVisibility(View.VISIBLE);
		Button button = (Button)dialog.findViewById(R.id.alert_dialog_positive_button);
		button.setVisibility(View.VISIBLE);
		button.setText(ok);
		button.setOnClickListener(new OnClickListenerNo2Tap()
		{
			@Override
			public void onClick(View v)
			{
				super.onClick(v);
				if (null != okCallback)
					okCallback.onClick();
				dialog.dismiss();
			}
		});
		button = (Button)dialog.findViewById(R.id.alert_dialog_negative_button);
		button.setVisibility(View.VISIBLE);
		button.setText(cancel);
		button.setOnClickListener(new OnClickListenerNo2Tap()
		{
			@Override
			public void onClick(View v)
			{
				super.onClick(v);
				if (null != cancelCallbck)
					cancelCallbck.onClick();
				dialog.dismiss();
			}
		});
		registerAlertDialog(dialog);
		return dialog;
	}

	public AlertDialog threeButtonDialog(int stringResTitle, int stringResContent, int stringResSwitch, OnClickCallback switchCallback,
										 int stringResYes, OnClickCallback yesCallback, int stringResNo, OnClickCallback noCallback)
	{
		return threeButtonDialog(getString(stringResTitle), getString(stringResContent), getString(stringResSwitch), switchCallback,
								 getString(stringResYes), yesCallback, getString(stringResNo), noCallback);
	}

	/**
	 * Same flow with all three buttons and both separators shown; the neutral text and callback go
	 * to a separate neutral button.
	 */
	public AlertDialog threeButtonDialog(String title, String message, String neutral, final OnClickCallback neutralCallback,
										 String positive, final OnClickCallback positiveCallback, String negative, final OnClickCallback negativeCallback)
	{
			if (isFinishing())
				return null; // done after the context is dead

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Bulky hack to get our custom view
			LayoutInflater li = getLayoutInflater();
			View v = li.inflate(R.layout.flywheel_alert_dialog, null);
			builder.setView(v);

			final AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			try
			{

				dialog.show();
			}
			catch (Exception ex)
			{
				LogService.e(TAG, "twoButtonDialog fails", ex);
				return null;
			}

			dialog.findViewById(R.id.alert_dialog_title_container).setVisibility(null == title ? View.GONE : View.VISIBLE);
			TextView textView = (TextView)dialog.findViewById(R.id.alert_dialog_title);
			textView.setText(title);
			UI.applyCustomFont(textView);

			dialog.findViewById(R.id.alert_dialog_content_container).setVisibility(null == message ? View.GONE : View.VISIBLE);
			textView = (TextView)dialog.findViewById(R.id.alert_dialog_content);
			textView.setText(message);
			UI.applyCustomFont(textView);

			dialog.findViewById(R.id.alert_dialog_buttons_container).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.alert_dialog_button_separator_1).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.alert_dialog_button_separator_2).setVisibility(View.VISIBLE);
			Button button = (Button)dialog.findViewById(R.id.alert_dialog_neutral_button);
			button.setVisibility(View.VISIBLE);
			button.setText(neutral);
			button.setOnClickListener(new OnClickListenerNo2Tap()
			{
				@Override
				public void onClick(View v)
				{
					super.onClick(v);
					if (null != neutralCallback)
					{
						neutralCallback.onClick();
					}
					dialog.dismiss();
				}
			});
			button = (Button)dialog.findViewById(R.id.alert_dialog_positive_button);
			button.setVisibility(View.VISIBLE);
			button.setText(positive);
			button.setOnClickListener(new OnClickListenerNo2Tap()
			{
				@Override
				public void onClick(View v)
				{
					super.onClick(v);
					if (null != positiveCallback)
					{
						positiveCallback.onClick();
					}
					dialog.dismiss();
				}
			});
			button = (Button)dialog.findViewById(R.id.alert_dialog_negative_button);
			button.setVisibility(View.VISIBLE);
			button.setText(negative);
			button.setOnClickListener(new OnClickListenerNo2Tap()
			{
				@Override
				public void onClick(View v)
				{
					super.onClick(v);
					if (null != negativeCallback)
					{
						negativeCallback.onClick();
					}
					dialog.dismiss();
				}
			});
			registerAlertDialog(dialog);
			return dialog;
	}

	// two button dialog with a centered, enlarged message
	public AlertDialog twoButtonCenterGravityDialog(String title, String content, String ok, OnClickCallback okCallback,
														String cancel, OnClickCallback cancelCallbck)
	{
			// twoButtonDialog may return null, so the centering and the 23sp text size are applied
			// only to a dialog that was actually shown.
			AlertDialog alert = twoButtonDialog(title, content, ok, okCallback, cancel, cancelCallbck);
			if (alert != null)
			{
				TextView msg = (TextView) alert.findViewById(R.id.alert_dialog_content);
				msg.setGravity(Gravity.CENTER);
				msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
			}

			return alert;
	}


	/**
	 * Dismisses the previously tracked dialog, ignoring failures, before tracking the new one.
	 */
	private void registerAlertDialog(AlertDialog dialog)
	{
		if (null != alertDialog)
		{
			try
			{
				alertDialog.dismiss();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		alertDialog = dialog;
	}

	public void showPleaseWait()
	{
		showPleaseWait(R.string.please_wait);
	}

	public void showPleaseWait(int strId)
	{
		showPleaseWait(getString(strId));
	}

	public void showPleaseWait(int strId, int drawaleRes, long delayTime)
	{
		showPleaseWait(getString(strId), drawaleRes, delayTime);
	}

	public void showPleaseWait(String content)
	{
		showPleaseWait(content, -1, -1);
	}

	/**
	 * drawableRes -1 keeps the layout's own indicator, 0 clears it and any other value replaces
	 * it; delayTime -1 means no auto-close.
	 */
	public void showPleaseWait(String content, int drawableRes, long delayTime)
	{
		// Any progress dialog already shown is closed first, so at most one is tracked.
		hidePleaseWait();
		if (isFinishing())
			return; // done after the context is dead

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Bulky hack to get our custom view
		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.flywheel_progress_dialog, null);
		builder.setView(v);

		pleaseWaitDialog = builder.create();
		pleaseWaitDialog.setCancelable(false);
		try
		{
			pleaseWaitDialog.show();

		}
		catch (Exception ex)
		{

			LogService.e(TAG, "showPleaseWait fails", ex);
			pleaseWaitDialog = null;
			return;
		}

		TextView textView = (TextView)pleaseWaitDialog.findViewById(R.id.content);
		// An empty or null message hides the text view, leaving only the progress indicator.
		textView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
		textView.setText(content);

		UI.applyCustomFont(textView);

		ProgressBar bar = (ProgressBar)pleaseWaitDialog.findViewById(R.id.icon);
		if (-1 != drawableRes)
		{
			if ((drawableRes == 0))
				bar.setIndeterminateDrawable(null);
			else
				bar.setIndeterminateDrawable(getResources().getDrawable(drawableRes));
		}

		// With a delay, for example 3000, hidePleaseWait is posted to the decor view and runs
		// about three seconds later on the UI thread.
		if (-1 != delayTime)
		{
			// set auto close
			// postDelayed runs on the UI thread, make sure to call only UI related functions
			// also specifying a delay time doesn't guarantee exact delivery of the runnable
			getWindow().getDecorView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					hidePleaseWait();
				}
			}, delayTime);
		}
	}

	/**
	 * Dismiss failures are ignored; the field is cleared either way so isPleaseWaitShown reports
	 * false afterwards.
	 */
	public void hidePleaseWait()
	{
		if (null != pleaseWaitDialog)
		{
			try
			{
				pleaseWaitDialog.dismiss();
			}
			catch (Exception ignore)
			{

			}
			pleaseWaitDialog = null;
		}
	}

	public boolean isPleaseWaitShown()
	{
		return null != pleaseWaitDialog;
	}

	void showErrorResponseCodeNotify(int errorResponseCode)
	{
		// Codes below 100, such as 0, get the poor-network dialog; 500 and above, e.g. 503, get
		// the server-error dialog; anything in between, e.g. 404, becomes a short toast whose text
		// comes from ResponseErrorNotifier.
		if (errorResponseCode < 100)
		{
			showOKDialog(R.string.notifications_poor_network_title, R.string.notifications_poor_network_body);
		}
		else if (errorResponseCode >= 500)
		{
			showOKDialog(R.string.server_error_title, R.string.server_error_body);
		}
		else
		{
			App.showToast(getErrorResponseCodeId(errorResponseCode), Toast.LENGTH_SHORT);
		}
	}

	int getErrorResponseCodeId(int errorResponseCode)
	{
		return ResponseErrorNotifier.getErrorResponseCodeId(errorResponseCode);
	}

	public void trackError(String event, String... params)
	{
		AnalyticsService.trackErrorEvent(event, TAG, params);
	}

	public void track(String event, Object... params)
	{
		AnalyticsService.trackEvent(event, TAG, params);
	}

	public void track(String event, String... params)
	{
		AnalyticsService.trackEvent(event, TAG, params);
	}

	// interface

	public void hideKeyboard()
	{
		// Uses the decor view's window token, so the keyboard is hidden whichever view currently
		// has focus.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	void showKeyboard(EditText editText)
	{
		// Focus is requested first because the input method shows for the focused editor.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideView(final View view, boolean reverse)
	{
		Animation animation = AnimationUtils.loadAnimation(BaseFragmentActivity.this, reverse ? R.anim.slide_down_r
			: R.anim.slide_down);
		// The view is set GONE only when the slide ends, so it stays visible while animating;
		// reverse picks the _r animation.
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}

	public void showView(final View view, boolean reverse)
	{
		Animation animation = AnimationUtils
			.loadAnimation(BaseFragmentActivity.this, reverse ? R.anim.slide_up_r : R.anim.slide_up);
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				// Visibility is set as the animation starts so the slide-up can be seen.
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
			}
		});
		view.startAnimation(animation);
	}

	// Service
	protected void bindService()
	{
		LogService.d(TAG, "bindService");

		// The service field is set immediately, so isServiceConnected is already true before
		// serviceConnected runs in the runnable passed to UI.invokeLater.
		flywheelService = FlywheelService.getInstance();
		UI.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				serviceConnected();
			}
		});

	}

	protected void unbindService()
	{
		LogService.d(TAG, "unbindService");
	}

	/**
	 * Does nothing here; it is meant for subclasses to override, and bindService schedules it.
	 */
	public void serviceConnected()
	{

	}

	public boolean isServiceConnected()
	{
		return null != flywheelService;
	}

	public boolean isServiceLoggedIn()
	{
		// The null check runs first, so these return false instead of dereferencing an unset
		// service.
		return isServiceConnected() && flywheelService.isLoggedIn();
	}

	public boolean isServiceFullyLoggedIn()
	{
		return isServiceConnected() && flywheelService.isFullyLoggedIn();
	}

	// Converter
	public String minuteOrMinutesText(Long min)
	{
		// 1 gives "1 minute"; any other value, for example 0 or 5, uses the plural "minutes".
		if (min == 1)
			return min + " minute";
		else
			return min + " minutes";
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// -1 passes through unchanged; a code that fits in 16 bits is sent as is, and any earlier
		// mapping for it is dropped so convertRequestCode returns it unchanged.
		if (requestCode != -1)
		{
			// Example: 0x12345 (74565) is sent as its low 16 bits, 0x2345 (9029), and 9029 is
			// mapped back to 74565; negative codes other than -1 also take this path.
			if ((requestCode & 0xffff0000) != 0)
			{
				// if the requestCode is out of range, we now keep an array to keep track of it
				int key = requestCode & 0xffff;
				requestCodeMap.put(key, requestCode);
				requestCode = key;
			}
			else
				requestCodeMap.remove(requestCode);
		}
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Looks up the code received with a result and returns the full code originally requested, or
	 * the same code if none was mapped.
	 */
	public int convertRequestCode(int requestCode)
	{
		Integer code = requestCodeMap.get(requestCode);
		return (code == null) ? requestCode : code;
	}

	//
	// tips
	//

	public void hideTipViews()
	{
		// Assumes the current layout contains guarantee_view; the whole container is hidden.
		ViewGroup guarantee_tip = (ViewGroup)this.findViewById(R.id.guarantee_view);
		guarantee_tip.setVisibility(View.GONE);
	}

	public void showGuaranteedTipView(final Runnable startTripRunnable)
	{

	}

	// showGuaranteedTipView
	// tipClick handles clicks on the whole guarantee_view, buttonClick the tip button and
	// allDriversBusyClick the "no thanks" text (pass null for tipClick to react only to the buttons)
	public void showGuaranteedTipView(GuaranteedTip tip, OnClickListenerNo2Tap tipClick
		, OnClickListenerNo2Tap buttonClick,
		OnClickListenerNo2Tap allDriversBusyClick, boolean allDriversBusy)
	{
		// The amount is shown with a percent sign, e.g. 15 becomes "15%", passed as the format
		// argument of the button string.
		int amount = tip.amount;

		ViewGroup guarantee_tip = (ViewGroup)this.findViewById(R.id.guarantee_view);
		guarantee_tip.setVisibility(View.VISIBLE);
		guarantee_tip.setOnClickListener(tipClick);
		TextView tipTitle = (TextView)guarantee_tip.findViewById(R.id.title);
		tipTitle.setText(tip.title);
		TextView tipContent = (TextView)guarantee_tip.findViewById(R.id.body);
		tipContent.setText(tip.message);

		Button leftbutton = (Button)guarantee_tip.findViewById(R.id.guarantee_tip_button);
		leftbutton.setText(getString(allDriversBusy ? R.string.guarantee_button_all_drivers_busy : R.string.guarantee_button,
			String.valueOf(amount) + "%"));
		leftbutton.setOnClickListener(buttonClick);

		// allDriversBusy switches both the button wording and this text between their two
		// variants.
		TextView rightButton = (TextView)guarantee_tip.findViewById(R.id.no_thanks);
		rightButton.setText(getString(allDriversBusy ? R.string.no_thanks : R.string.guarantee_no_button));
		UI.textViewTouchListener(rightButton);
		rightButton.setOnClickListener(allDriversBusyClick);
	}
}
