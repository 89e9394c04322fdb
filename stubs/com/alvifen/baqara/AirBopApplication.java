/*
 * Stand-in for the push-messaging base of the Application: no push server here, so it only is
 * the Application.
 */
package com.alvifen.baqara;

import android.app.Application;

public class AirBopApplication extends Application {
}
