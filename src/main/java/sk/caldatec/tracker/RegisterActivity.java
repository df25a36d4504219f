/*
 * Collects registration details, validates them when the button is clicked and, if they pass,
 * hands them to a background task that calls the registration web service and reports the outcome
 * in a dialog. onCreate binds the fields, prefills email and password from the launching intent's
 * extras and builds the list of mandatory fields. onClick runs the empty-field, email and
 * password-match checks in that order and stops at the first failure. RegisterTask shows a
 * progress dialog, calls WSHttpClient.registerUser off the UI thread and, on success, closes the
 * activity once the user confirms.
 */
package sk.caldatec.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.caldatec.utils.DatabaseHelper;
import sk.caldatec.utils.GlobalUtils;
import sk.caldatec.utils.Params;
import sk.caldatec.wsutils.HttpSessionTransportSE;
import sk.caldatec.wsutils.WSHttpClient;

public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Fields whose emptiness blocks registration; the company field is not in this list, so it may
	 * stay blank.
	 */
	private List<View> requiredCtrls;
	private EditText ctrlEmail;
	private EditText ctrlName;
	private EditText ctrlSurname;
	private EditText ctrlCompany;
	private EditText ctrlPwd;
	private EditText ctrlPwdCheck;
	private Button btnRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		ctrlEmail = (EditText) this.findViewById(R.id.ctrlEmail);
		ctrlName = (EditText) this.findViewById(R.id.ctrlName);
		ctrlSurname = (EditText) this.findViewById(R.id.ctrlSurname);
		ctrlCompany = (EditText) this.findViewById(R.id.ctrlCompany);
		ctrlPwd = (EditText) this.findViewById(R.id.ctrlPwd);
		ctrlPwdCheck = (EditText) this.findViewById(R.id.ctrlPwdCheck);
		btnRegister = (Button) this.findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);

		// Each field is prefilled only when the caller supplied that extra, so a plain launch
		// leaves both fields as laid out.
		Intent srcData = this.getIntent();
		String val = srcData.getStringExtra(Params.PARAM_LOGIN);
		if (val != null)
			ctrlEmail.setText(val);
		val = srcData.getStringExtra(Params.PARAM_PWD);
		if (val != null)
			ctrlPwd.setText(val);

		requiredCtrls = new ArrayList<View>(5);
		requiredCtrls.add(ctrlEmail);
		requiredCtrls.add(ctrlName);
		requiredCtrls.add(ctrlSurname);
		requiredCtrls.add(ctrlPwd);
		requiredCtrls.add(ctrlPwdCheck);
	}

	/**
	 * Builds one line per empty mandatory field, using the field's hint as its label, and returns
	 * null when every field has text, which onClick treats as passing.
	 */
	protected String checkEmptyFields() {
		StringBuilder msg = new StringBuilder();

		for (int i = 0; i < requiredCtrls.size(); i++) {
			View ctrl = requiredCtrls.get(i);

			// Exact class comparison, so only views whose runtime class is EditText itself are
			// checked and any other view in the list is skipped.
			if (ctrl.getClass().equals(EditText.class)) {
				String hint = ((EditText) ctrl).getHint().toString();
				String val = ((EditText) ctrl).getText().toString();
				if (val == null || val.length() == 0)
					msg.append(hint + "\n");
			}
		}

		return msg.length() == 0 ? null : msg.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegister:
			String msg = checkEmptyFields();
			if (msg != null) {
				GlobalUtils.messageBox(this, getString(R.string.required_fields_title), getString(R.string.required_fields_msg)
						+ "\n" + msg, android.R.drawable.ic_dialog_alert);
				break;
			}

			// Runs only after the empty-field check, so the empty-string shortcut in checkMail is
			// not reached from here.
			if (!checkMail(ctrlEmail.getText().toString())) {
				GlobalUtils.messageBox(this, getString(R.string.required_fields_title), getString(R.string.email_err_msg),
						android.R.drawable.ic_dialog_alert);
				break;
			}

			String pwd = ctrlPwd.getText().toString();
			String pwdCheck = ctrlPwdCheck.getText().toString();
			if (!pwd.equals(pwdCheck)) {
				GlobalUtils.messageBox(this, getString(R.string.required_fields_title), getString(R.string.pwdmatch_err_msg),
						android.R.drawable.ic_dialog_alert);
				break;
			}

			// An empty company becomes null, so the service receives no company rather than an
			// empty string.
			String company = ctrlCompany.getText().toString();
			if (company != null && company.length() == 0)
				company = null;
			RegisterTask registerTask = new RegisterTask(this, ctrlEmail.getText().toString(), ctrlName.getText().toString(), ctrlSurname
					.getText().toString(), company, pwd);
			registerTask.execute();
			break;
		}
	}

	protected static boolean checkMail(String email) {
		if (email == null || email.length() == 0)
			return true;

		Pattern pattern = Pattern.compile("^\\w([-._\\w]*\\w)?@\\w[-._\\w]*\\w\\.\\w{2,}$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * A positive result means registered; RESULT_ALREADY_REGISTERED and RESULT_REGISTRATION_ERROR
	 * pick the error dialogs, and RESULT_REGISTRATION_ERROR is also used when the service call
	 * throws.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Integer> {
		public static final int RESULT_ALREADY_REGISTERED = -1;
		public static final int RESULT_REGISTRATION_ERROR = -2;
		private Context ctx;
		private String email;
		private String firstName;
		private String lastName;
		private String company;
		private String pwdHash;
		private ProgressDialog progressDlg;

		public RegisterTask(Context ctx, String email, String firstName, String lastName, String company, String pwd) {
			this.ctx = ctx;
			this.email = email;
			this.firstName = firstName;
			this.lastName = lastName;
			this.company = company;
			// The password is hashed here, so the task keeps only pwdHash and never the typed
			// password.
			pwdHash = GlobalUtils.getSHAHashString(pwd);
			progressDlg = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Created and shown on the UI thread before the background call starts; onPostExecute
			// dismisses it.
			progressDlg = new ProgressDialog(this.ctx);
            progressDlg.setTitle(R.string.titleRegister);
            progressDlg.setMessage(this.ctx.getString(R.string.register_processing));
            progressDlg.setIndeterminate(true);
            progressDlg.show();
		}

		@Override
		protected Integer doInBackground(Void... param) {
			int success;

			HttpSessionTransportSE transport = new HttpSessionTransportSE("https://tracker.example/tracker_test/import/importsession.asmx", Params.WS_TIMEOUT);
			// A separate helper for the worker thread is handed to registerUser and closed in
			// finally, whether the call returns or throws.
			DatabaseHelper db = new DatabaseHelper(this.ctx);
			try {
				// registerUser's return value becomes the result code, and the language string
				// resource is sent along with the user's details.
				success = WSHttpClient.registerUser(transport, email, firstName, lastName, company, pwdHash, ctx.getString(R.string.lang), db);
			} catch (Exception e) {
				success = RESULT_REGISTRATION_ERROR;
			} finally {
				db.close();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Any exception from dismissing the progress dialog is ignored, so the outcome dialog
			// is still shown.
			try {
	            if(progressDlg != null && progressDlg.isShowing())
	                progressDlg.dismiss();
			} catch(Exception e) {
			}

			// Any positive value counts as success, and its OK button calls the activity's finish,
			// closing registration; zero or a negative value other than the two codes matches no
			// case and shows no message.
			if (result > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
				builder.setTitle(R.string.titleRegister);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(R.string.register_success_msg);
				builder.setNegativeButton(R.string.btnOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();
			} else {
				switch (result) {
				case RESULT_ALREADY_REGISTERED:
					GlobalUtils.messageBox(this.ctx, R.string.titleRegister, R.string.register_already_registered_msg, android.R.drawable.ic_dialog_alert);
					break;
				case RESULT_REGISTRATION_ERROR:
					GlobalUtils.messageBox(this.ctx, R.string.titleRegister, R.string.register_error_msg, android.R.drawable.ic_dialog_alert);
					break;
				}
			}
		}
	}
}
