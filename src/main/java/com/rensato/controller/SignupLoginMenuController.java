/*
 * Manages an overlay menu with log-in, sign-up and cancel buttons that starts hidden and is shown
 * on request. Every button hides the menu; log-in and sign-up then run the Runnable registered
 * with setupLoginAction or setupSignupAction, if one is set. Touches on the overlay outside the
 * buttons close it, and onBackPressed closes it when it is open and reports whether it did.
 */
package com.rensato.controller;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.activity.BaseFragmentActivity;
import com.rensato.impl.LogService;
import com.rensato.passenger.R;

/**
 * SignupLoginMenuController is intented to control the user interactions (and processes behing them) for
 * the Signup-Login menu (layout.signup_login_menu). It is also responsible for preparing data to display on the screen.
 * It can be constructed for an existing view for an user-initiated action, and shown to the user when necessary.
 */
public class SignupLoginMenuController extends BaseFragmentActivityController {
    /**
     * Container looked up by the viewId given to the constructor. It and its three buttons must
     * exist in the activity's layout before the constructor runs.
     */
    private ViewGroup loginMenu;
    /**
     * Optional callbacks; when one is null, its button only hides the menu.
     */
    private Runnable signupAction;
    private Runnable loginAction;

    /**
     * @param viewId must point to layout.signup_login_menu id (R.id...)
     */
    public SignupLoginMenuController(final BaseFragmentActivity act, int viewId) {
        super(act);

        loginMenu = (ViewGroup) act.findViewById(viewId);
        loginMenu.setVisibility(View.GONE);
        act.findViewById(R.id.login_menu_log_in).setOnClickListener(
                new OnClickListenerNo2Tap("login_menu_log_in_view", TAG) {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        LogService.d(TAG, "login tap");
                        loginMenu.setVisibility(View.GONE);
                        if (loginAction != null) {
                            loginAction.run();
                        }
                    }
                });

        act.findViewById(R.id.login_menu_sign_up).setOnClickListener(
                new OnClickListenerNo2Tap("login_menu_sing_up_view", TAG) {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        LogService.d(TAG, "signup tap");
                        loginMenu.setVisibility(View.GONE);
                        if (signupAction != null) {
                            signupAction.run();
                        }
                    }
                });

        act.findViewById(R.id.login_menu_cancel).setOnClickListener(
                new OnClickListenerNo2Tap("login_menu_cancel_view", TAG) {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        LogService.d(TAG, "login menu cancel tap");
                        loginMenu.setVisibility(View.GONE);
                    }
                });

        // Returning true for every event, ACTION_DOWN included, makes the overlay receive the rest
        // of the gesture. As a result ACTION_UP arrives here, and views behind the overlay never
        // get the touch.
        loginMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // a tap outside the menu buttons hides the menu; all touches are consumed
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LogService.d(TAG, "login menu outside tap");
                    track("login_menu_outside_tap");
                    loginMenu.setVisibility(View.GONE);
                    return true;
                }
                return true;
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the view and callback references so they are not held after destroy.
        loginMenu = null;
        signupAction = null;
        loginAction = null;
    }

    public void showSignupLoginMenu() {
        LogService.d(TAG, "showSignupLoginMenu");
        loginMenu.setVisibility(View.VISIBLE);
    }

    public void setupSignupAction(Runnable action) {
        signupAction = action;
    }

    public void setupLoginAction(Runnable action) {
        loginAction = action;
    }

    public boolean onBackPressed() {
        // Returns true only when the menu was open and has now been closed, so the caller can
        // consume the back press. A false result leaves back handling to the caller.
        boolean res = loginMenu.getVisibility() == View.VISIBLE;
        if (res) loginMenu.setVisibility(View.GONE);
        return res;
    }
}
