package com.rensato.activity;

/**
 * The start screen, entered afresh after the account is deleted; it is the splash screen.
 */
public class StartupActivity extends SplashActivity {
}
