// Stand-in for the Android support library's AppCompatActivity (not in support-v4 r7); the app only extends it.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Adds nothing to FragmentActivity, unlike the library class.
 */
public class AppCompatActivity extends FragmentActivity {
}
