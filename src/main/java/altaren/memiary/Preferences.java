/*
 * Shows the settings screen built from the preferences XML resource; its values are saved to the
 * default shared preferences that MemiaryService reads.
 */
package altaren.memiary;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Preferences extends PreferenceActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ViewDay.DEBUG == true) Log.d("Memiary","Preferences: created...");
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
    }
}
