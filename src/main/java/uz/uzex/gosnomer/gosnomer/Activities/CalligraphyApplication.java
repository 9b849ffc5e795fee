/*
 * Declares an Application subclass that adds no members of its own.
 */
package uz.uzex.gosnomer.gosnomer.Activities;

import android.app.Application;

public class CalligraphyApplication extends Application {
}
