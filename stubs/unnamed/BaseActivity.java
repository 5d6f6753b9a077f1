// Stand-in for the UI host's activity (the Dart engine's host, not in this project): a plain Activity.
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
