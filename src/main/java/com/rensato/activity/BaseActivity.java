/*
 * Provides a shared base for the app's activities. Static maps keyed by class simple name track
 * pending starts, the intent each class was created with, and the live instance of each class.
 * tryStartActivity and tryStartActivityForResult queue a start, and onCreate or onNewIntent clears
 * it. onCreate then registers the instance or finishes a second one, and onPause of a finishing
 * activity or onDestroy removes it. A static parameter map lets activities pass values, with one
 * listener activity per key notified on update. Instances also track one alert dialog and one
 * please-wait dialog, report lifecycle steps to analytics and App, and wrap keyboard, vibration,
 * service and promo-code helpers.
 */
package com.rensato.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.Account;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.Notifications;
import com.rensato.impl.ResponseErrorNotifier;
import com.rensato.net.Passengers;
import com.rensato.passenger.R;
import com.alrolix.FlywheelService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Abstract, so each screen extends it. Every static map below is shared by all subclasses and
 * keyed by getClass().getSimpleName(), so two activity classes with the same simple name share
 * entries.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Set in onCreate to the class simple name and used as the key into instances and
     * createdIntents. A rejected duplicate gets a suffixed value, so its later cleanup never
     * touches the first instance's entries.
     */
    public String TAG;
    /**
     * Set true in onCreate and onStart and false in onStop, so it tells whether the activity is
     * started, not whether it is focused.
     */
    public boolean isRunning = true;

    public static final int VISIBLE = View.VISIBLE;
    public static final int INVISIBLE = View.INVISIBLE;
    public static final int GONE = View.GONE;

    public static final String GUARANTEED_TIP_PRE = "Guaranteed_Tip:";
    public static final String GUARANTEED_TIP_POST = "%|";

    /**
     * used to detect duplicate startActivity* calls
     * these start activity* methods record the intent before they call, then when onCreate is callback fires,
     * the intent is removed from the map so it will be allowed
     */
    private static HashSet<String> createQueue = new HashSet<String>();
    /**
     * Holds the intent of each queued start so onCreate can pick it up and move it into
     * createdIntents; its entries are removed together with the createQueue entries.
     */
    private static HashMap<String, Intent> createQueueIntent = new HashMap<String, Intent>();

    /**
     * in onCreate, queueIntent will be non null, then it's stored in createdIntents in case recreation happens
     */
    private static HashMap<String, Intent> createdIntents = new HashMap<String, Intent>();

    /**
     * cache of all BaseActivity runtime instances
     */
    private static HashMap<String, BaseActivity> instances = new HashMap<String, BaseActivity>();

    /**
     * Subclasses can clear these flags to skip the automatic analytics calls in onResume and
     * onPause.
     */
    protected boolean trackOnResume = true;
    protected boolean trackOnPause = true;

    protected FlywheelService flywheelService;
    /**
     * The one dialog tracked from the show*ButtonDialog methods; registering a new one dismisses
     * the previous one, and finish dismisses it.
     */
    protected AlertDialog alertDialog;

    /**
     * Non-null while a please-wait dialog is tracked; isPleaseWaitShown only reads this field.
     */
    public AlertDialog pleaseWaitDialog = null;

    /*************************
     * PARAMETERS
     * shared values between activities, with one update listener per key.
     */
    private static HashMap<String, Object> startupParams = new HashMap<String, Object>();
    /**
     * Holds one listener per key, so adding a second activity for the same key replaces the first;
     * entries stay until stopListenForParameter removes them.
     */
    private static HashMap<String, BaseActivity> paramsUpdateListeners = new HashMap<String, BaseActivity>();

    /**
     * Overwrites any existing value and notifies no listener; updateParameter is the call that
     * notifies.
     */
    public static void putParameter(String key, Object value) {
        startupParams.put(key, value);
    }

    public static Object getParameter(String key) {
        return startupParams.get(key);
    }

    public static Object removeParameter(String key) {
        return startupParams.remove(key);
    }

    public static void addParameterListener(String parameterTag, BaseActivity listener) {
        paramsUpdateListeners.put(parameterTag, listener);
    }

    public static void stopListenForParameter(String key) {
        paramsUpdateListeners.remove(key);
    }

    /**
     * updates a startup parameter and notifies any listeners
     */
    public static void updateParameter(String key, Object value) {
        // only update params that already exist
        if (startupParams.containsKey(key)) {
            startupParams.put(key, value);
        }

        // The listener is notified even when the key was never put. For example,
        // updateParameter("x", 5) with no stored "x" leaves the map unchanged but still calls
        // onParameterUpdate("x", 5).
        BaseActivity listener = paramsUpdateListeners.get(key);
        if (listener != null) {
            listener.onParameterUpdate(key, value);
        }
    }

    /*************************
     * BASE ACTIVITY
     */

    public static BaseActivity getInstanceOf(Class<?> activityClass) {
        // Returns the registered instance or null. A finishing instance leaves the map at its
        // onPause, so this can return null while that activity is still on screen.
        return instances.get(activityClass.getSimpleName());
    }

    /**
     * Finishes the registered instance of each class passed and skips classes with none. Nothing
     * is removed from instances here; that happens when each activity pauses while finishing.
     */
    public static void finishOnly(Class<?>... except) {
        for (int i = 0; i < except.length; i++) {
            BaseActivity a = instances.get(except[i].getSimpleName());
            if (a != null) {
                a.finish();
            }
        }
    }

    public static void finishAllExcept(Class<?>... except) {
        // Kept instances are taken out of the map first so the finish loop cannot reach them, then
        // they are put back afterwards.
        Vector<BaseActivity> exceptBa = new Vector<BaseActivity>();
        BaseActivity ba;
        for (int i = 0; i < except.length; i++) {
            ba = instances.remove(except[i].getSimpleName());
            if (ba != null) {
                exceptBa.add(ba);
            }
        }

        // Iterates over a clone, so the loop works on a fixed snapshot even if a finish call
        // changes instances.
        for (BaseActivity a : ((HashMap<String, BaseActivity>) instances.clone()).values()) {
            a.finish();
        }

        for (BaseActivity a : exceptBa) {
            // Re-keyed by a.TAG, which equals the simple name used for removal unless that TAG was
            // suffixed as a duplicate.
            instances.put(a.TAG, a);
        }
    }

    /***********
     * starts activity unless it was started before and not created over.
     * @return true if the intent was sent to UI system, false if it was rejected as duplicate.
     */
    public static boolean tryStartActivity(Context context, Intent intent, Class<?> activityClass) {
        // A start for a class is refused while an earlier start of that class has not reached
        // onCreate. onCreate or onNewIntent clears the entry, and a start that throws removes it
        // again. Test mode skips this check.
        if (!BuildConfig.testMode && createQueue.contains(activityClass.getSimpleName())) {
            LogService.d("BaseActivity", "ignoring duplicate startActivity:" + activityClass.getSimpleName());
            return false;
        }
        else {
            // Compares by identity, so only the application context object itself gets
            // FLAG_ACTIVITY_NEW_TASK; an activity context starts the activity in its own task.
            if (context == App.getContext()) {
                //  starting from the application context needs a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            LogService.d("BaseActivity", "starting:" + activityClass.getSimpleName());
            // For example, with two quick taps on the same button, the first start adds the class
            // name here and returns true. The second finds the name and returns false until the
            // new activity's onCreate removes it.
            createQueue.add(activityClass.getSimpleName());
            createQueueIntent.put(activityClass.getSimpleName(), intent);
            try {
                context.startActivity(intent);
            } catch (RuntimeException e) {
                // Clears both queue entries so a failed start does not block every later start of
                // that class, then rethrows the exception to the caller.
                dequeue(activityClass.getSimpleName());
                throw e;
            }
            return true;
        }
    }

    /***********
     * starts activity for result unless it was started before and not created over.
     * @return true if the intent was sent to UI system, false if it was rejected as duplicate.
     */
    public static boolean tryStartActivityForResult(Activity activity, Intent intent, int requestCode, Class<?> activityClass) {
        // Same duplicate rule as tryStartActivity, but no new-task flag is added because the start
        // always comes from an activity.
        if (!BuildConfig.testMode && createQueue.contains(activityClass.getSimpleName())) {
            LogService.d("BaseActivity", "ignoring duplicate startActivityForResult:" + activityClass.getSimpleName());
            return false;
        }
        else {
            LogService.d("BaseActivity", "starting:" + activityClass.getSimpleName());
            createQueue.add(activityClass.getSimpleName());
            createQueueIntent.put(activityClass.getSimpleName(), intent);
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (RuntimeException e) {
                dequeue(activityClass.getSimpleName());
                throw e;
            }
            return true;
        }
    }

    /**
     * Returns the intent recorded when the class was created through a try* method, or null if it
     * was not, or after that activity called finish.
     */
    public static Intent getCreateIntent(Class<?> activityClass) {
        return createdIntents.get(activityClass.getSimpleName());
    }

    public Intent getCreateIntent() {
        return getCreateIntent(this.getClass());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pad the content view by the status and navigation bar insets
        View mainView = findViewById(android.R.id.content);
        // Returning the insets without consuming them lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        isRunning = true;
        // TAG must be set before the queue, intent and registry steps below, which all key on it.
        TAG = getClass().getSimpleName();
        // The pending entry is cleared before the duplicate check, so a later start of this class
        // is accepted even if this instance is about to finish as a duplicate.
        createQueue.remove(TAG);

        LogService.d(TAG, "onCreate");

        // Non-null only when this creation follows a try* start; a recreation or a plain
        // startActivity call reaches here without a queued intent.
        Intent queueIntent = createQueueIntent.remove(TAG);
        if (queueIntent == null) {
            LogService.d("BaseActivity", TAG + ".onCreate queueIntent is null, restoring intent");

            //  if activity is recreated, then queueIntent will be null,
            //  so restore the intent stored at first creation.
            Intent createdIntent = createdIntents.get(TAG);
            if (createdIntent != null) {
                // setIntent changes what getIntent returns, so subclasses read the original start
                // intent after a recreation.
                setIntent(createdIntent);
            } else {
                LogService.d("BaseActivity", TAG + ".onCreate queueIntent is null, createdIntent is null");
            }
        } else {
            //  store for recreation
            createdIntents.put(TAG, queueIntent);
        }

        //  handle duplicates
        if (instances.get(TAG) != null && !BuildConfig.testMode) {
            // In test mode several instances may coexist, each overwriting the registry entry.
            // Otherwise the second instance renames its TAG before finishing, so the cleanup keyed
            // on TAG in finish and doDestroy leaves the first instance's registry and
            // createdIntents entries alone. The early return also skips clearNotification and the
            // opening animation.
            TAG = TAG + "_duplicate_" + "instance";
            finish();
            return;
        }
        
        instances.put(TAG, this);

        // Runs on every non-duplicate creation.
        Notifications.clearNotification();

        // Subclasses override onCreateAnimation to change or drop the slide-in transition.
        onCreateAnimation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Activity.onNewIntent does not replace getIntent, so the new intent reaches only
        // subclasses that override this method.
        super.onNewIntent(intent);
        // a start that reached this existing instance no longer blocks later starts
        dequeue(getClass().getSimpleName());
    }

    /** Drops a queued start of that class, so a later start of it is not refused as a duplicate. */
    private static void dequeue(String className) {
        createQueue.remove(className);
        createQueueIntent.remove(className);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogService.d(TAG, "onStart");

        UI.applyCustomFont(this);
        // Called on both onStart and onResume, so App gets two foreground calls for one visit.
        App.activityForegrounded(this);
        isRunning = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogService.d(TAG, "onResume");

        App.activityForegrounded(this);
        if (trackOnResume) AnalyticsService.trackOnResume(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogService.d(TAG, "onPause");

        if (trackOnPause) AnalyticsService.trackOnPause(TAG);

        // release the instance as soon as the activity is finishing
        if (isFinishing()) {
            // Leaving the registry as soon as a finishing activity pauses lets getInstanceOf
            // return null and lets a new instance of the class register before this one's
            // onDestroy. doDestroy() runs at most once per instance and only removes the registry
            // entry while it still points at this instance.
            doDestroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogService.d(TAG, "onStop");

        // Paired with the activityForegrounded calls in onStart and onResume.
        App.activityBackgrounded(this);
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        LogService.d(TAG, "onDestroy");

        // Runs before super.onDestroy. For an activity already cleaned up at onPause, it returns
        // at once because destroyDone is set.
        doDestroy();

        super.onDestroy();
    }

    /**
     * Set by doDestroy so the registry removal and App.activityDestroyed run once, although both
     * onPause and onDestroy call it.
     */
    private boolean destroyDone = false;

    private void doDestroy() {
        if (destroyDone) return;
        destroyDone = true;
        // Identity check: if a newer instance of the class has already registered under TAG, its
        // entry is kept. A duplicate's suffixed TAG matches no entry.
        if (instances.get(TAG) == this) {
            instances.remove(TAG);
        }
        App.activityDestroyed(this);
    }

    @Override
    public void finish() {

        // The tracked dialog is dismissed before super.finish so its window does not outlive the
        // activity; a failing dismiss is printed and ignored.
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            alertDialog = null;
        }

        super.finish();
        LogService.d(TAG, "finish");

        // Android applies a transition override made right after finish to the closing animation,
        // so this call follows super.finish.
        onFinishAnimation();

        hideKeyboard();

        // Dropping the stored intent means a later creation of this class gets no restored intent
        // unless it is queued again.
        createdIntents.remove(TAG);
    }

    public void startListenForParameter(String paramName) {
        // Makes this activity the only listener for paramName, replacing any earlier listener for
        // that key.
        BaseActivity.addParameterListener(paramName, this);
    }

    /**
     * Called directly from updateParameter on the caller's thread.
     */
    public void onParameterUpdate(String name, Object value) {
        //  override this to get param updates
    }

    public void onCreateAnimation() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onFinishAnimation() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public AlertDialog showOKDialog(int titleId, int contentId) {
        // The OK button has no callback, so it only dismisses the dialog.
        return showOKDialog(getString(titleId), getString(contentId));
    }

    public AlertDialog showOKDialog(String title, String content) {
        return show1ButtonDialog(title, content, getString(R.string.ok), null);
    }

    public AlertDialog show1ButtonDialog(int titleId, int contentId, int buttonTextId, final OnClickCallback positiveCallback) {
        String text1 = getString(titleId);
        String text2 = getString(contentId);
        String text3 = getString(buttonTextId);
        return show1ButtonDialog(text1, text2, text3, positiveCallback);
    }

    public AlertDialog show1ButtonDialog(String title, String content, String buttonText, final OnClickCallback positiveCallback) {
        // Returns null and shows nothing when the activity is finishing or show() throws, so
        // callers must handle a null dialog.
        if (isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.flywheel_alert_dialog, null));
        final AlertDialog ad = builder.create();
        // Not cancelable, so back presses and outside touches cannot close it; only its buttons
        // dismiss it.
        ad.setCancelable(false);

        try {
            // The dialog is shown before its views are looked up because an AlertDialog builds its
            // content on show; findViewById before that would return null.
            ad.show();
        } catch (Exception e) {
            LogService.e(TAG, "show1ButtonDialog fails", e);
            return null;
        }

        // A null title or content hides its container, while an empty string still shows it.
        ad.findViewById(R.id.alert_dialog_title_container).setVisibility(title != null ? VISIBLE : GONE);
        TextView text = (TextView) ad.findViewById(R.id.alert_dialog_title);
        text.setText(title);
        UI.applyCustomFont(text);

        ad.findViewById(R.id.alert_dialog_content_container).setVisibility(content != null ? VISIBLE : GONE);
        text = (TextView) ad.findViewById(R.id.alert_dialog_content);
        text.setText(content);
        UI.applyCustomFont(text);

        ad.findViewById(R.id.alert_dialog_buttons_container).setVisibility(VISIBLE);
        // With one button the separator is hidden, and the negative button is hidden below.
        ad.findViewById(R.id.alert_dialog_button_separator_1).setVisibility(GONE);

        Button button1 = (Button) ad.findViewById(R.id.alert_dialog_positive_button);
        button1.setVisibility(VISIBLE);
        button1.setText(buttonText);
        button1.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (positiveCallback != null) {
                    positiveCallback.onClick();
                }
                ad.dismiss();
            }
        });

        button1 = (Button) ad.findViewById(R.id.alert_dialog_negative_button);
        button1.setVisibility(GONE);

        // Registering dismisses any earlier tracked dialog, so at most one such dialog stays open
        // per activity.
        registerAlertDialog(ad);

        return ad;
    }

    /**
     * Each id goes through getString, so an unknown id throws; use the String overload with null
     * to hide the title or content.
     */
    public AlertDialog show2ButtonDialog(int titleId, int contentId, int buttonPositiveTextId, final OnClickCallback positiveCallback,
                                         int buttonNegativeTextId, final OnClickCallback negativeCallback) {
        String text1 = getString(titleId);
        String text2 = getString(contentId);
        String text3 = getString(buttonPositiveTextId);
        String text4 = getString(buttonNegativeTextId);
        return show2ButtonDialog(text1, text2, text3, positiveCallback, text4, negativeCallback);
    }

    public AlertDialog show2ButtonDialog(String title, String content, String buttonPositiveText, final OnClickCallback positiveCallback,
                                         String buttonNegativeText, final OnClickCallback negativeCallback) {
        if (isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.flywheel_alert_dialog, null));
        final AlertDialog ad = builder.create();
        ad.setCancelable(false);

        try {
            ad.show();
        } catch (Exception e) {
            LogService.e(TAG, "show2ButtonDialog fails", e);
            return null;
        }

        ad.findViewById(R.id.alert_dialog_title_container).setVisibility(title != null ? VISIBLE : GONE);
        TextView text = (TextView) ad.findViewById(R.id.alert_dialog_title);
        text.setText(title);
        UI.applyCustomFont(text);

        ad.findViewById(R.id.alert_dialog_content_container).setVisibility(content != null ? VISIBLE : GONE);
        text = (TextView) ad.findViewById(R.id.alert_dialog_content);
        text.setText(content);
        UI.applyCustomFont(text);

        ad.findViewById(R.id.alert_dialog_buttons_container).setVisibility(VISIBLE);
        // Two buttons need the first separator; the second separator keeps whatever visibility the
        // layout gives it.
        ad.findViewById(R.id.alert_dialog_button_separator_1).setVisibility(VISIBLE);

        Button button1 = (Button) ad.findViewById(R.id.alert_dialog_positive_button);
        button1.setVisibility(VISIBLE);
        button1.setText(buttonPositiveText);
        button1.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (positiveCallback != null) {
                    positiveCallback.onClick();
                }
                ad.dismiss();
            }
        });

        button1 = (Button) ad.findViewById(R.id.alert_dialog_negative_button);
        button1.setVisibility(VISIBLE);
        button1.setText(buttonNegativeText);
        button1.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (negativeCallback != null) {
                    negativeCallback.onClick();
                }
                ad.dismiss();
            }
        });

        registerAlertDialog(ad);

        return ad;
    }

    public AlertDialog show3ButtonDialog(int titleId, int contentId, int buttonNeutralTextId, final OnClickCallback neutralCallback,
                                         int buttonPositiveTextId, final OnClickCallback positiveCallback,
                                         int buttonNegativeTextId, final OnClickCallback negativeCallback) {
        String text1 = getString(titleId);
        String text2 = getString(contentId);
        String text3 = getString(buttonNeutralTextId);
        String text4 = getString(buttonPositiveTextId);
        String text5 = getString(buttonNegativeTextId);
        return show3ButtonDialog(text1, text2, text3, neutralCallback, text4, positiveCallback, text5, negativeCallback);
    }

    public AlertDialog show3ButtonDialog(String title, String content, String buttonNeutralText, final OnClickCallback neutralCallback,
                                         String buttonPositiveText, final OnClickCallback positiveCallback,
                                         String buttonNegativeText, final OnClickCallback negativeCallback) {
        if (isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.flywheel_alert_dialog, null));
        final AlertDialog ad = builder.create();
        ad.setCancelable(false);

        try {
            ad.show();
        } catch (Exception e) {
            LogService.e(TAG, "show2ButtonDialog fails", e);
            return null;
        }

        ad.findViewById(R.id.alert_dialog_title_container).setVisibility(title != null ? VISIBLE : GONE);
        TextView text = (TextView) ad.findViewById(R.id.alert_dialog_title);
        text.setText(title);
        UI.applyCustomFont(text);

        ad.findViewById(R.id.alert_dialog_content_container).setVisibility(content != null ? VISIBLE : GONE);
        text = (TextView) ad.findViewById(R.id.alert_dialog_content);
        text.setText(content);
        UI.applyCustomFont(text);

        ad.findViewById(R.id.alert_dialog_buttons_container).setVisibility(VISIBLE);
        ad.findViewById(R.id.alert_dialog_button_separator_1).setVisibility(VISIBLE);
        // Both separators are shown when there are three buttons.
        ad.findViewById(R.id.alert_dialog_button_separator_2).setVisibility(VISIBLE);

        Button button = (Button) ad.findViewById(R.id.alert_dialog_neutral_button);
        button.setVisibility(VISIBLE);
        button.setText(buttonNeutralText);
        button.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (neutralCallback != null) {
                    neutralCallback.onClick();
                }
                ad.dismiss();
            }
        });

        button = (Button) ad.findViewById(R.id.alert_dialog_positive_button);
        button.setVisibility(VISIBLE);
        button.setText(buttonPositiveText);
        button.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (positiveCallback != null) {
                    positiveCallback.onClick();
                }
                ad.dismiss();
            }
        });

        button = (Button) ad.findViewById(R.id.alert_dialog_negative_button);
        button.setVisibility(VISIBLE);
        button.setText(buttonNegativeText);
        button.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (negativeCallback != null) {
                    negativeCallback.onClick();
                }
                ad.dismiss();
            }
        });

        registerAlertDialog(ad);

        return ad;
    }

    /**
     * Only dismisses and replaces the tracked dialog; the caller has already shown the new one.
     */
    private void registerAlertDialog(AlertDialog dialog) {
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                //  window manager can go wrong
                e.printStackTrace();
            }
        }
        alertDialog = dialog;
    }

    public void showPleaseWait() {
        showPleaseWait(R.string.please_wait);
    }

    public void showPleaseWait(int textResourceId) {
        showPleaseWait(getString(textResourceId));
    }

    public void showPleaseWait(int textResourceId, int iconResourceId, long timerMS) {
        showPleaseWait(getString(textResourceId), iconResourceId, timerMS);
    }

    public void showPleaseWait(String text) {
        showPleaseWait(text, -1, -1);
    }

    public void showPleaseWait(String text, int iconResourceId, long timerMS) {
        // Hiding first means a repeat call replaces the open dialog instead of stacking a second
        // one.
        hidePleaseWait();

        // Checked after hiding, so a finishing activity still loses its old dialog.
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.flywheel_progress_dialog, null));
        pleaseWaitDialog = builder.create();
        pleaseWaitDialog.setCancelable(false);
        try {
            pleaseWaitDialog.show();
        } catch (Exception e) {
            LogService.e(TAG, "showPleaseWait fails", e);
            pleaseWaitDialog = null;
            return;
        }


        TextView textView = (TextView) pleaseWaitDialog.findViewById(R.id.content);
        // Null or empty text hides the label and leaves only the progress icon.
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        textView.setText(text);
        UI.applyCustomFont(textView);

        ProgressBar progressBar = (ProgressBar) pleaseWaitDialog.findViewById(R.id.icon);
        // -1 keeps the layout's drawable, 0 removes the indeterminate drawable, and any other
        // value is loaded as a drawable resource. For example, showPleaseWait(text) passes -1 and
        // keeps the default.
        if (iconResourceId != -1) {
            if (iconResourceId == 0) {
                progressBar.setIndeterminateDrawable(null);
            } else {
                progressBar.setIndeterminateDrawable(getResources().getDrawable(iconResourceId));
            }
        }

        // -1 means no auto-hide; for example, 3000 hides the dialog after 3 seconds. The runnable
        // calls hidePleaseWait, which dismisses whichever please-wait dialog is current when it
        // fires.
        if (timerMS != -1) {
            getWindow().getDecorView()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hidePleaseWait();
                        }
                    },
                            timerMS);
        }
    }

    public void hidePleaseWait() {
        // Does nothing when no dialog is tracked, and the field is cleared even if dismiss throws.
        if (pleaseWaitDialog != null) {
            try {
                pleaseWaitDialog.dismiss();
            } catch(Exception e) {
                //  window manager can go wrong
            }
            pleaseWaitDialog = null;
        }
    }

    public boolean isPleaseWaitShown() {
        return pleaseWaitDialog != null;
    }

    void showErrorResponseCodeNotify(int responseCode) {
        // Codes below 100, such as 0 for no response, get the poor-network dialog, and 500 and
        // above, such as 503, get the server-error dialog. Anything in between, such as 404, shows
        // a short toast chosen by getErrorResponseCodeId.
        if (responseCode < 100) {
            showOKDialog(R.string.notifications_poor_network_title, R.string.notifications_poor_network_body);
        }
        else if (responseCode >= 500) {
            showOKDialog(R.string.server_error_title, R.string.server_error_body);
        }
        else {
            App.showToast(getErrorResponseCodeId(responseCode), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Package-private and delegating, so a subclass in this package can override it to map codes
     * to other message ids.
     */
    int getErrorResponseCodeId(int serverResponseCode) {
        return ResponseErrorNotifier.getErrorResponseCodeId(serverResponseCode);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so it works whichever view has focus; flag 0 hides
        // the keyboard even if it was shown explicitly.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showKeyboard(EditText editText) {
        // Focus is requested first because showSoftInput acts on the focused view; SHOW_IMPLICIT
        // lets the system decline the request.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onLowMemory() {
        super.onLowMemory();
        LogService.d(TAG, "onLowMemory");
    }

    /***********
     * SERVICE BINDINGS
     */

    public static void vibrate(long milliseconds) {
        // Uses the application context, so it can be called from static code with no activity at
        // hand.
        Vibrator vibrator = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    protected void bindService() {
        LogService.d(TAG, "bindService");

        // The service object comes from getInstance() rather than a ServiceConnection, so
        // isServiceConnected turns true as soon as this returns a non-null value, before
        // serviceConnected runs.
        flywheelService = FlywheelService.getInstance();

        //  notify serviceConnected later on the UI thread
        UI.invokeLater(new Runnable() {
            @Override
            public void run() {
                serviceConnected();
            }
        });
    }

    protected void unbindService() {
        // Only logs; flywheelService stays set, so isServiceConnected stays true afterwards.
        LogService.d(TAG, "unbindService");
    }

    /**
     * called on the UI thread after bindService; override to react to the connected service
     */
    protected void serviceConnected() {
        // do nothing
    }

    public boolean isServiceConnected() {
        return flywheelService != null;
    }

    public boolean isServiceLoggedIn() {
        // The null check runs first, so flywheelService is not dereferenced before bindService.
        return isServiceConnected() && flywheelService.isLoggedIn();
    }

    public boolean isServiceFullyLoggedIn() {
        return isServiceConnected() && flywheelService.isFullyLoggedIn();
    }

    public String minuteOrMinutesText(int numMinutes)
    {
        // The first numMinutes picks the plural form for the current locale, and the second fills
        // the format argument; in English, 1 gives the singular string and 5 the plural one.
        return getResources().getQuantityString(R.plurals.minutes, numMinutes, numMinutes);
    }

    public void submitPromoCode(final String promoCode, final Passengers.PromoCodeListener promocodeListener) {

        LocationService.LocationChangeListener locationChangeListener = new LocationService.LocationChangeListener() {
            @Override
            public void makeUseOfNewLocation(Location location) {
                // Null fixes are ignored and the listener stays registered. The promo code is
                // posted on the first non-null location, and then listeners are removed and
                // updates stopped.
                if (location != null) {
                    Passengers.getInstance().postPromoCode(promoCode, promocodeListener, location);
                    LocationService.getInstance().removeAllListeners();
                    LocationService.getInstance().stopLocationUpdates();
                }
            }
        };
        // Clearing first leaves this listener as the only one registered.
        LocationService.getInstance().removeAllListeners();
        LocationService.getInstance().addListener(locationChangeListener);
    }


    /******************
     * SIMPLE ANALYTICS WRAPPER
     *****************/

    public void trackError(String action, String... data) {
        // Each event carries this activity's TAG, so a rejected duplicate reports under its
        // suffixed name.
        AnalyticsService.trackErrorEvent(action, TAG, data);
    }

    public void track(String action, String... data) {
        AnalyticsService.trackEvent(action, TAG, data);
    }

    /**
     * Calls with only String arguments choose the String... overload; this Object... overload
     * takes any other mix.
     */
    public void track(String action, Object... data) {
        AnalyticsService.trackEvent(action, TAG, data);
    }
}
