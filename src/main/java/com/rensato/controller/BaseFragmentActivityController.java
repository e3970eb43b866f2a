/*
 * Gives controllers a held activity and resolves string resources through it, either plain or
 * formatted with arguments; the activity must be non-null before getString is called.
 */
package com.rensato.controller;

import com.rensato.activity.BaseFragmentActivity;

/*
base class for activity-related UI
 */
public class BaseFragmentActivityController extends BaseController {
  public BaseFragmentActivity activity;

  public BaseFragmentActivityController(BaseFragmentActivity a) {
    activity = a;
  }

  public String getString(int id) {
    return activity.getString(id);
  }

  public String getString(int id, Object... args) {
    return activity.getString(id, args);
  }

}
