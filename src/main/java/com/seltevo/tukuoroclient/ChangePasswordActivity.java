/*
 * Screen for changing the account password. Three fields are checked in order against the stored
 * password and each other, and only when all pass is the change sent to the server. A progress
 * dialog covers the call; on success the stored credentials take the new password and the screen
 * closes, otherwise an alert is shown. The OK button and the Done action on the repeat field start
 * the same validation.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyFactory;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsAccess;
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils;

public class ChangePasswordActivity extends Activity {

	private Button btn_ok;
	private Button btn_cancel;
	private EditText ed_oldPassword;
	private EditText ed_newPassword;
	private EditText ed_rptPassword;
	private Validator vldOldPass;
	private Validator vldNewPass;
	private Validator vldRptPass;
	private Registry reg = new Registry(this);
	private SettingsAccess settings = new SettingsAccess(this);
	private ActivityInstanceUtils utils = new ActivityInstanceUtils(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		ed_oldPassword = (EditText) findViewById(R.id.oldPassword);
		ed_newPassword = (EditText) findViewById(R.id.newPassword);
		ed_rptPassword = (EditText) findViewById(R.id.rptPassword);
		btn_ok = (Button) findViewById(R.id.button_ok);
		btn_cancel = (Button) findViewById(R.id.button_cancel);

		utils.setFocusFlow(ed_oldPassword, ed_newPassword, ed_rptPassword);
		// Ponemos el título en la activity
		utils.setTitle(R.string.change_password_title);
		// Ponemos un listener al botón ok
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				validateAndChangePassword();
			}

		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the Done action is consumed by returning true; other actions fall through to
		// default handling.
		ed_rptPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean controlKey = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateAndChangePassword();
					controlKey = true;
				}

				return controlKey;
			}

		});

		// Each getError returns a string resource id, or 0 when the text is valid. Empty text
		// gives enter_old_password; text that differs from the stored password, e.g. "abd" against
		// "abc", gives old_password_incorrect.
		vldOldPass = new Validator(ed_oldPassword) {
			@Override
			protected int getError(String text) {
				String savedPassword = reg.getPassword();
				return !text.equals("") ? (!text.equals(savedPassword)) ? R.string.old_password_incorrect : 0
						: R.string.enter_old_password;
			}
		};

		vldNewPass = new Validator(ed_newPassword) {
			@Override
			protected int getError(String text) {
				String oldPassword = reg.getPassword();
				// A new password equal to the stored one is rejected, as is an empty one.
				return (text != null && !text.equals("")) ? (oldPassword.equals(text)) ? R.string.old_and_new_passwords_same
						: 0
						: R.string.enter_new_password;
			}
		};

		vldRptPass = new Validator(ed_rptPassword) {
			@Override
			protected int getError(String text) {
				String newPassword = ed_newPassword.getText().toString();
				// The repeat field is compared with the current new-password text, so editing the
				// new password after this check needs another validation.
				return (!newPassword.equals(text)) ? R.string.repeated_new_password_wrong : 0;
			}
		};
	}

	/**
	 * validate shows the message on its own field, or clears it, and reports true only when
	 * getError returned 0.
	 */
	private abstract class Validator {
		final EditText item;

		Validator(EditText item) {
			this.item = item;
		}

		public Boolean validate() {
			int error = getError(item.getText().toString());
			if (error != 0) {
				item.setError(getString(error));
			} else {
				item.setError(null);
			}
			return error == 0;
		}

		protected abstract int getError(String text);
	}

	/**
	 * True while any of the three fields still shows an error.
	 */
	private boolean hasErrors() {

		return ed_oldPassword.getError() != null || ed_newPassword.getError() != null
				|| ed_rptPassword.getError() != null;
	}

	private void validateAndChangePassword() {
		// && stops at the first failing validator, so only that field is marked and later fields
		// keep their earlier error state.
		if (vldOldPass.validate() && vldNewPass.validate() && vldRptPass.validate()) {
			ChangePassword();
		}
	}

	private void ChangePassword() {
		final String oldPassword = ed_oldPassword.getText().toString();
		final String newPassword = ed_newPassword.getText().toString();

		// The endless dialog is dismissed in both callbacks, whatever the outcome.
		final ProgressDialog pd = utils.buildProgress().setMessage(R.string.communicating_with_tuku_server).setEndless()
				.Show();

		TukuServiceProxy proxy = new TukuServiceProxyFactory().GetProxy(this, settings.getServerAddress());

		proxy.ChangePassword(reg.getUsername(), oldPassword, newPassword, new TukuServiceProxy.ChangePasswordListener() {

			@Override
			public void OnResult(boolean success) {
				pd.dismiss();
				if (success) {
					// Both stored copies of the password are updated before the screen closes.
					reg.rememberLogin(reg.getUsername(), newPassword);
					reg.savePassword(newPassword);
					utils.toast(R.string.password_changed);
					ChangePasswordActivity.this.finish();
				} else {
					// A refusal from the server and a communication error show the same alert.
					utils.Alert(R.string.could_not_change_password);
				}

			}

			@Override
			public void OnError(Exception cause) {
				pd.dismiss();
				utils.Alert(R.string.could_not_change_password);
			}
		});

	}

	/**
	 * Empty before and on-change methods let a subclass implement only afterTextChanged.
	 */
	abstract class TextChangedListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	}
}
