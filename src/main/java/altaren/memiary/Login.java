/*
 * Asks for the account's username and password and saves them as the preferences that
 * ViewDay.login and MemiaryAPIHelper read, then returns RESULT_OK. Back returns RESULT_CANCELED.
 */
package altaren.memiary;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

public class Login extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		findViewById(R.id.submitLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(Login.this).edit()
					.putString(ViewDay.KEY_USERNAME, ((EditText) findViewById(R.id.edit_username)).getText().toString())
					.putString(ViewDay.KEY_PASSWORD, ((EditText) findViewById(R.id.edit_password)).getText().toString())
					.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
