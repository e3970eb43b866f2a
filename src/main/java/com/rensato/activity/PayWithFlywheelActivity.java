/*
 * Lets the passenger pick a nearby driver from a list or type a driver code, then hands the choice
 * to PayWithFlywheelController.tapRequestRide. The list arrives as an optional "drivers"
 * parcelable extra, and updateDriverList either shows it or hides it. The fields driver and
 * driverCode are shared state, and each path sets one and clears the other. Picking a row sets
 * driver and clears the code, while the request button takes the code and clears driver. When a
 * login, signup, payment or missing-details screen returns OK, the request is retried with the
 * same state.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.rensato.DriverListAdapter;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.controller.PayWithFlywheelController;
import com.rensato.controller.SignupLoginMenuController;
import com.rensato.impl.LogService;
import com.rensato.models.NearestDriverResult;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.view.ClearableEditText;
import com.rensato.view.ScreenHeader;

import java.util.ArrayList;

public class PayWithFlywheelActivity extends BaseFragmentActivity {

  private View driver_list_header, driver_code_header, find_drivers_view;
  private ListView driver_list_view;
  private ClearableEditText driver_code_text_view;

  public static void create(final Context context) {
    Intent intent = new Intent(context, PayWithFlywheelActivity.class);
    tryStartActivity(context, intent, PayWithFlywheelActivity.class);
  }

  /**
   * With null drivers no extra is added, so the list reads back as null and is hidden.
   */
  public static void create(final Context context, final ArrayList<NearestDriverResult> drivers) {
    Intent intent = new Intent(context, PayWithFlywheelActivity.class);
    if (drivers != null)
      intent.putParcelableArrayListExtra("drivers", drivers);
    tryStartActivity(context, intent, PayWithFlywheelActivity.class);
  }

  public static void createForResult(final Activity activity, final int requestCode) {
    Intent intent = new Intent(activity, PayWithFlywheelActivity.class);
    tryStartActivityForResult(activity, intent, requestCode, PayWithFlywheelActivity.class);
  }

  private DriverListAdapter mDriverListAdapter;

  private CheckedTextView prevCheckedItem;
  private Ride.Driver driver;
  private String driverCode;

  private AdapterView.OnItemClickListener driverClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Each row view's tag is cast to NearestDriverResult, so the adapter's rows must carry one.
      // A tap requests the ride at once, with no separate confirm step.
      NearestDriverResult driverResult = (NearestDriverResult) view.getTag();
      driver = driverResult.toRideDriver();
      track("pay_with_flywheel_driver_select_android ","select_driver",driver.id);
      driverCode = null;

      requestRide();
    }
  };

  private TextWatcher driverCodeTextWatcher = new TextWatcher() {

    public void afterTextChanged(Editable s) {
      // Typing any character drops the list choice. Clearing the text to empty leaves driver
      // unchanged.
      if (s.length() > 0) {
        if (prevCheckedItem != null) {
          prevCheckedItem.setChecked(false);
          prevCheckedItem = null;
        }
        driver = null;
      }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };

  public PayWithFlywheelController controller;
  public SignupLoginMenuController signupLoginMenuController;
  ArrayList<NearestDriverResult> driverList;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.paywithflywheel_activity);
    bindService();

    controller = new PayWithFlywheelController(this);

    ((ScreenHeader) findViewById(R.id.header)).setBackAction(new Runnable() {
      @Override
      public void run() {
        controller.tapBack();
      }
    });

    driver_list_header = findViewById(R.id.driver_list_header);
    driver_code_header = findViewById(R.id.driver_code_header);
    find_drivers_view = findViewById(R.id.find_drivers_view);

    driver_list_view = (ListView) findViewById(R.id.driver_list_view);

    driver_code_text_view = (ClearableEditText) findViewById(R.id.driver_code_text_view);
    driver_code_text_view.addTextChangedListener(driverCodeTextWatcher);
    Button requestRideButton = (Button) findViewById(R.id.next_button);
    requestRideButton.setOnClickListener(new OnClickListenerNo2Tap("pay_with_flywheel_request_ride_button", TAG) {

      public void onClick(final View view) {
        super.onClick(view);
        LogService.d(PayWithFlywheelActivity.this.TAG, "pay_with_flywheel_request_ride_button tap");
        // The typed code is used even when empty. driver is cleared so the controller sees only
        // the code.
        driverCode = driver_code_text_view.getText().toString();
        driver = null;
        if(driverCode != null){
          track("pay_with_flywheel_promo_code_enter_android","code",driverCode);
        }

        requestRide();
      }
    });

    signupLoginMenuController = new SignupLoginMenuController(this, R.id.login_signup_menu);
    signupLoginMenuController.setupLoginAction(new Runnable() {
      @Override
      public void run() {
        Intent i = new Intent(PayWithFlywheelActivity.this, LoginActivity.class);
        // Request codes are resource IDs, and onActivityResult matches them after converting.
        startActivityForResult(i, R.id.LOGIN_REQUEST_CODE);
      }
    });
    signupLoginMenuController.setupSignupAction(new Runnable() {
      @Override
      public void run() {
        Intent i = new Intent(PayWithFlywheelActivity.this, CreateAccountActivity.class);
        startActivityForResult(i, R.id.CREATE_ACCOUNT_REQUEST_CODE);
      }
    });

    driverList = getIntent().getParcelableArrayListExtra("drivers");
    updateDriverList(driverList);

  }

  @Override
  public void onDestroy() {
    unbindService();
    signupLoginMenuController.destroy();
    controller.destroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // The incoming code is converted before both super and the switch, so every case compares
    // against the converted value.
    int correctRequestCode = convertRequestCode(requestCode);
    LogService.d(TAG, "onActivityResult requestCode: " + correctRequestCode + " resultCode: " + resultCode + " data: "
            + data);
    super.onActivityResult(correctRequestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      // Each of these four flows retries requestRide with the current driver or code. Other codes,
      // and any result that is not OK, do nothing here.
      switch (correctRequestCode) {
      case R.id.CREATE_ACCOUNT_REQUEST_CODE:
      case R.id.LOGIN_REQUEST_CODE:
      case R.id.ADD_PAYMENT_REQUEST_CODE:
      case R.id.MISSING_DETAILS_REQUEST_CODE:
        requestRide();
        break;
      default:
        break;
      }
    }
  }

  private void updateDriverList(ArrayList<NearestDriverResult> drivers) {
    // For null or empty input the count is tracked as 0, and the list and both headers are hidden.
    // Otherwise a new adapter is built on the list, the list and code header are shown, and the
    // row tap listener is attached.
    if (drivers == null || drivers.isEmpty()) {
      track("pay_with_flywheel_num_of_drivers ","num_drivers",0);
      driver_list_view.setVisibility(View.GONE);
      driver_list_header.setVisibility(View.GONE);
      driver_code_header.setVisibility(View.GONE);
    } else {
      track("pay_with_flywheel_num_of_drivers ","num_drivers",drivers.size());
      driver_list_view.setVisibility(View.VISIBLE);

      mDriverListAdapter = new DriverListAdapter(getApplicationContext(), drivers);
      driver_list_view.setAdapter(mDriverListAdapter);
      mDriverListAdapter.notifyDataSetChanged();
      driver_list_view.setOnItemClickListener(driverClickListener);
      driver_code_header.setVisibility(View.VISIBLE);
    }
    // The find-drivers view is hidden in both branches.
    find_drivers_view.setVisibility(View.GONE);
  }

  private void requestRide() {
    controller.tapRequestRide(driver, driverCode);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    final int keyCode = ev.getKeyCode();

    // Home, back and menu presses are consumed on ACTION_DOWN, so default handling never sees
    // them. On ACTION_UP, home and back go first to the signup/login menu controller; if it does
    // not consume them, controller.tapBack runs. A menu ACTION_UP falls through to super.
    switch (ev.getAction()) {
    case KeyEvent.ACTION_DOWN:
      switch (keyCode) {
      case KeyEvent.KEYCODE_HOME:
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_MENU:
        return true;
      }
      break;

    case KeyEvent.ACTION_UP:
      switch (keyCode) {
      case KeyEvent.KEYCODE_HOME:
      case KeyEvent.KEYCODE_BACK:
        if (signupLoginMenuController.onBackPressed())
          return true;
        controller.tapBack();
        return true;
      }
      break;
    }

    return super.dispatchKeyEvent(ev);
  }
}
