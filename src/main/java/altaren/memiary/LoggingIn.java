/*
 * Checks the saved account with the server through MemiaryAPIHelper.getUser while a progress
 * indicator shows. A good account returns RESULT_OK; otherwise the server's error, or the
 * exception's message, is shown, and its button returns RESULT_CANCELED.
 */
package altaren.memiary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class LoggingIn extends Activity implements IMemiaryLoginResultsReceiver {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_error);

		findViewById(R.id.errorButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		MemiaryAPIHelper.getUser(this);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void gotUser(final boolean status, String message, final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status) {
					setResult(RESULT_OK);
					finish();
				} else {
					showError(errorMessage);
				}
			}
		});
	}

	@Override
	public void errorGettingUser(final Exception e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showError(e.getMessage());
			}
		});
	}

	private void showError(String error) {
		findViewById(R.id.waitingLayout).setVisibility(View.GONE);
		((TextView) findViewById(R.id.errorText)).setText(error);
		findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
	}
}
