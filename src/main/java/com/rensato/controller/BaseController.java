package com.rensato.controller;

import android.os.Handler;
import android.os.Message;

import com.rensato.impl.AnalyticsService;

/**
 * Base for controllers
 */
public class BaseController implements Handler.Callback {

  /**
   * Tag to filter logs
   */
  public String TAG = getClass().getSimpleName();


  /**
   * Handler for ui operations
   */
  public Handler mHandler = new Handler(this);

  /**
   * Handle messages
   * @param msg incoming message
   * @return true if message was handled, false otherwise
   */
  @Override
  public boolean handleMessage(Message msg) {
    // No message is handled here; this always returns false.
    switch (msg.what) {

    }
    return false;
  }

  /**
   * Destroy controller
   */
  public void destroy() {
    // Drops pending callbacks so none run after destroy. mHandler is null afterwards, and a second
    // call does nothing.
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
  }
  /*
  send error event to analytics
   */
  public void trackError(String step, String... reason) {
    AnalyticsService.trackErrorEvent(step, TAG, reason);
  }

  public void track(String event, Object... args){
    AnalyticsService.trackEvent(event, TAG, args);
  }
  /**
   * String arguments select this overload, which is more specific than Object....
   */
  public void track(String event, String... message){
    AnalyticsService.trackEvent(event, TAG, message);
  }
}
