/*
 * Runs the sign-in screen. A login or forgot-password request is posted on an AsyncTask, and the
 * reply is turned into a numeric code for handlerMg (101/102 for login, 201/202 for password
 * reset), which updates the UI on the main thread. The background tasks write the result fields
 * and isUser, and onPostExecute and the handler read them afterwards. onCreate must call findViews
 * before setListenerEvent and handleRememberLogin, because both use the views it assigns. Session
 * data (cookie, store id, user id, logo URL, navigation flags) goes to the "smart_scan_user"
 * preferences; remember-login and tier go to "sharedpreferences_login".
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.bean.GeneralResult;
import com.ixlelio.mailboxuser.activity.http.DataParsing;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.sqlite.MailBoxService;
import com.ixlelio.mailboxuser.activity.util.DialogBuilderUtil;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;
import com.ixlelio.mailboxuser.activity.util.ImageUtil;
import com.ixlelio.mailboxuser.activity.util.IntentHelperUtil;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.ProgressDialogUtil;
import com.ixlelio.mailboxuser.activity.util.TaskRemoveListenedService;
import com.madx.updatechecker.lib.UpdateRunnable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * submit your account and password for login operation.
 *
 *
 */
public class LoginActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Set by LoginAsyncTask: -1 before any reply to the current attempt, 1 when the reply contains
	 * the "CDATA[C]" marker, 0 otherwise. Login counts as successful only when it is 1.
	 */
	private int isUser = -1;
	private EditText editTextUserName, editTextPassword;
	private Thread loginThread;
	private Button loginBt, sendBt;
	private TextView forgetPassword, mVersion;
	private CheckBox rememberLogin;
	private String userNameStr, passwordStr, yourUserName;
	private GeneralResult forgotPWRequestResult, loginRequestResult;
	private EditText editYourUserName;
	private View forgetPasswordPopup;
	private PopupWindow forgetPasswordPopupWindow;
	private SharedPreferences loginPreferences;
	/**
	 * Created once in handleRememberLogin and reused by handler case 101, so a login result must
	 * not arrive before onCreate has finished.
	 */
	private SharedPreferences.Editor loginPrefsEditor;
	private MailboxUserApplication mailBoxApp;
	private MailBoxService mailBoxService;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread even though the codes come from AsyncTask callbacks.
	 */
	private Handler handlerMg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A successful login saves the remember choice and the tier, flags the navigation
			// source, then opens MainActivity.
			case 101:

				// Commit the edits!
				if (rememberLogin.isChecked()) {
					loginPrefsEditor.putBoolean("save_login", true)
							.putString("login_username", userNameStr).commit();
				} else {
					// clear() wipes the whole "sharedpreferences_login" file on commit. It runs
					// before the tier is written through a separate editor below, so the tier
					// survives.
					loginPrefsEditor.clear();
					loginPrefsEditor.commit();
				}

				// Store tier info for login activity Start

				Log.e("dev", "ddd--- " + loginRequestResult.getTier());
				SharedPreferences shareTier = LoginActivity.this
						.getSharedPreferences("sharedpreferences_login",
								LoginActivity.MODE_PRIVATE);
				shareTier.edit().putString("tier", loginRequestResult.getTier())
						.apply();

				// Store tier info for login activity end

				ProgressDialogUtil.dismissProgressDialog();
				// Records that MainActivity was reached from login; MessagesActivity writes
				// "from_notification" under the same key.
				getSharedPreferences("smart_scan_user",
						MODE_PRIVATE).edit()
						.putString("go_to_main_activity", "from_login_activity")
						.apply();
				startActivity(IntentHelperUtil.getInstance().getIntent(
						LoginActivity.this, MainActivity.class));
				LoginActivity.this.overridePendingTransition(
						R.anim.in_from_bottom, R.anim.out_to_top);
				break;
			// A server "failure" status shows the server's message first. Otherwise isUser 0 gives
			// access denied, and isUser -1 or 1 gives timeout. Example: a reply with the CDATA[C]
			// marker but a message other than "success" and a non-failure status leaves isUser at
			// 1 and shows the timeout dialog.
			case 102:

				ProgressDialogUtil.dismissProgressDialog();
				if (null != loginRequestResult&& "failure".equals(loginRequestResult.getStatus())) {
					DialogBuilderUtil.showWarningMessageDialog(
							LoginActivity.this, loginRequestResult.getMessage());
				} else {
					if (isUser == 0) {

						DialogBuilderUtil.showWarningMessageDialog(
								LoginActivity.this, R.string.access_denied);
					} else {

						DialogBuilderUtil.showWarningMessageDialog(
								LoginActivity.this, R.string.timeout);

					}

				}
				break;
			// The reset request succeeded: close the popup and show the server's message as a
			// toast.
			case 201:
				ProgressDialogUtil.dismissProgressDialog();
				forgetPasswordPopupWindow.dismiss();
				Toast.makeText(LoginActivity.this,
						forgotPWRequestResult.getMessage(), Toast.LENGTH_LONG)
						.show();
				break;
			// An "inform" status shows the server's own text; a null result or any other status
			// shows the generic login-fail dialog.
			case 202:
				ProgressDialogUtil.dismissProgressDialog();
				if (forgotPWRequestResult != null
						&& "inform".equals(forgotPWRequestResult.getStatus())) {
					DialogBuilderUtil.showWarningMessageDialog(
							LoginActivity.this,
							forgotPWRequestResult.getMessage());
				} else {
					DialogBuilderUtil.showWarningMessageDialog(
							LoginActivity.this, R.string.login_fail,
							R.string.try_again);
				}

				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);


		// Disable the SNI extension for TLS connections.
		System.setProperty("jsse.enableSNIExtension", "false");


		startService(new Intent(this, TaskRemoveListenedService.class));

		mailBoxApp = (MailboxUserApplication) getApplication();
		// Hands this handler to the application object so it is reachable outside the activity.
		mailBoxApp.setmHandler(handlerMg);

		// Every creation of this screen resets the remembered tab to the inbox.
		getSharedPreferences("smart_scan_user",
				MODE_PRIVATE).edit()
				.putString("current_tab", "inbox_tab").commit();

		mailBoxService = MailBoxService.getInstance(this);

		new UpdateRunnable(this, new Handler()).start();

		// findViews must come first because the later calls dereference the view fields.
		findViews();
		setVersions();
		setListenerEvent();
		handleRememberLogin();

	}

	/**
	 * Initialize all the views
	 */
	private void findViews() {
		editTextUserName = (EditText) findViewById(R.id.user_name);
		editTextPassword = (EditText) findViewById(R.id.password);
		rememberLogin = (CheckBox) findViewById(R.id.checkbox);
		loginBt = (Button) findViewById(R.id.loginBt);
		forgetPassword = (TextView) findViewById(R.id.forgetpassword);
		mVersion = (TextView) findViewById(R.id.version);

	}

	/**
	 * Set versions
	 */
	private void setVersions() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		mVersion.setText(getString(R.string.copyright1) + " Example Corp. "
				+ sdf.format(new Date()));

	}

	/**
	 * Set listener event
	 */
	private void setListenerEvent() {
		loginBt.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
	}

	/**
	 * Handle remember login
	 */
	private void handleRememberLogin() {
		loginPreferences = getSharedPreferences(
				"sharedpreferences_login", MODE_PRIVATE);
		loginPrefsEditor = loginPreferences.edit();
		boolean saveLogin = loginPreferences.getBoolean("save_login", false);
		if (saveLogin) {
			// Only the username is restored; the password field always starts empty because no
			// password is saved.
			editTextUserName.setText(loginPreferences.getString("login_username", ""));
			rememberLogin.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Disappear keyboard
		MailBoxUserUtil.disappearKeyBoard(v);
		// The keyboard is hidden before dispatch, whichever control was tapped.
		switch (v.getId()) {
		case R.id.loginBt:
			handleLogin();

			break;
		case R.id.forgetpassword:
			forgetPasswordPopup(v);

			break;
		// send_email is the popup's button, which gets this listener in forgetPasswordPopup. A
		// blank or whitespace-only username shows a warning instead of sending.
		case R.id.send_email:
			if (!("").equals(editYourUserName.getText().toString().trim())) {
				sendEmail();
			} else {
				DialogBuilderUtil.showWarningMessageDialog(LoginActivity.this,
						R.string.forgot_username);
				break;

			}
		}
	}

	/**
	 * Handle login
	 * 
	 *
	 */
	public void handleLogin() {
		userNameStr = editTextUserName.getText().toString();
		passwordStr = editTextPassword.getText().toString();
		Log.e("dev","userNameStr----"+editTextUserName.getText().toString());
		// The check is exact, so a username of spaces passes here, unlike the trimmed check on the
		// forgot-password field.
		if (("").equals(userNameStr) || ("").equals(passwordStr)) {
			Toast.makeText(LoginActivity.this, "username or password should input !", Toast.LENGTH_SHORT).show();

			return;

		} else {
			// The progress dialog shown here is dismissed only by handler cases 101 and 102 once
			// the task reports back.
			if (mailBoxApp.hasAvaliableNetWork()) {
				ProgressDialogUtil.showProgressDialog(LoginActivity.this,
						R.string.wait);
				String body = HttpCummunicateUtil.getLoginRequestBody(
						userNameStr, passwordStr);
				new LoginAsyncTask().execute(body);
			} else {
				ProgressDialogUtil.showWarningMessageDialog(
						LoginActivity.this, R.string.offline);
			}
		}
	}

	/**
	 * Show forgot password dialog
	 * 
	 * @param v
	 *            view
	 *
	 */
	private void forgetPasswordPopup(View v) {
		// Each tap inflates a new popup and replaces editYourUserName and sendBt, which the send
		// branch of onClick then uses.
		forgetPasswordPopup = getLayoutInflater().inflate(
				R.layout.forgetpassword_popup, null);
		forgetPasswordPopupWindow = new PopupWindow(forgetPasswordPopup,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// An ARGB colour with partial alpha, giving a translucent black backdrop over the screen.
		ColorDrawable popupBgColor = new ColorDrawable(0xB0000000);
		forgetPasswordPopupWindow.setBackgroundDrawable(popupBgColor);
		forgetPasswordPopupWindow.setFocusable(true);
		forgetPasswordPopupWindow.setOutsideTouchable(true);
		forgetPasswordPopupWindow.showAtLocation(v, Gravity.CENTER_HORIZONTAL,
				0, 0);
		editYourUserName = (EditText) forgetPasswordPopup
				.findViewById(R.id.your_username);
		// During each edit, onTextChanged sets the unselected drawable and afterTextChanged then
		// sets the selector, so every edit ends with the selector background. sendBt is assigned
		// below, before the user can type.
		editYourUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				sendBt.setBackground(getResources().getDrawable(
						R.drawable.send_button_unselected));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				sendBt.setBackground(getResources().getDrawable(
						R.drawable.send_button_seletor));
			}
		});
		sendBt = (Button) forgetPasswordPopup.findViewById(R.id.send_email);
		sendBt.setOnClickListener(this);

	}

	/**
	 * Send email to reset password
	 */
	private void sendEmail() {
		if (mailBoxApp.hasAvaliableNetWork()) {
			ProgressDialogUtil.showProgressDialog(LoginActivity.this,
					R.string.wait);
			// The raw text is sent untrimmed, although only its trimmed form was checked for
			// emptiness.
			yourUserName = editYourUserName.getText().toString();
			String body = HttpCummunicateUtil
					.getForgotPWRequestBody(yourUserName);
			new ForgetPasswordAsyncTask().execute(body);
		} else {
			ProgressDialogUtil.showWarningMessageDialog(LoginActivity.this,
					R.string.offline);
		}

	}

	/**
	 * Time of the last back press that showed the toast; 0 means none yet.
	 */
	private long lastClickBackTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Double-back to exit: a press at t=0 shows the toast, and a second press at t=1500 ms
			// finishes the activity. A second press at t=2500 ms instead shows the toast again and
			// restarts the window.
			if (System.currentTimeMillis() - lastClickBackTime > 2000) {
				Toast.makeText(LoginActivity.this,
						R.string.press_again, Toast.LENGTH_SHORT).show();
				lastClickBackTime = System.currentTimeMillis();
				return true;
			} else {
				finish();
				return super.onKeyDown(keyCode, event);
			}
		} else {
			// Any other key, and held-down repeats of back, are consumed and never reach the
			// default handling.
			return true;
		}
	}


	/**
	 * Perform forgot password in the background, using new thread
	 *
	 *
	 */
	class ForgetPasswordAsyncTask extends AsyncTask<String, Void, GeneralResult> {

		@Override
		protected GeneralResult doInBackground(String... params) {
			try {
				// Any exception is only printed and leaves the field null, which onPostExecute
				// treats as failure.
				forgotPWRequestResult = null;
				// The body built by sendEmail arrives as params[0].
				URI url = new URI(HttpCummunicateUtil.FORGOTPW_QUEST_URL);
				String response = HttpCommunicateClient.getInstance().post(
						params[0], url, getApplicationContext());
				forgotPWRequestResult = DataParsing.getInstance().parsingXMLData(
                        response);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// onPostExecute reads the field rather than this return value; both hold the same
			// object.
			return forgotPWRequestResult;
		}

		@Override
		protected void onPostExecute(GeneralResult result) {
			super.onPostExecute(result);
			// A null result (network or parse failure) and any status other than "success" both
			// lead to 202.
			if (forgotPWRequestResult != null) {
                if ("success".equals(forgotPWRequestResult.getStatus())) {
                    handlerMg.obtainMessage(201).sendToTarget();
                } else {
                    handlerMg.obtainMessage(202).sendToTarget();
                }
			} else {
                handlerMg.obtainMessage(202).sendToTarget();
            }

		}

	}

	/**
	 * Perform login in the background, using new thread
	 *
	 *
	 */
	class LoginAsyncTask extends AsyncTask<String, Void, GeneralResult> {

		@Override
		protected GeneralResult doInBackground(String... params) {
            // Posts the login body, classifies the raw reply, parses it, stores the cookie and the
            // store and user ids taken from it, then makes a second request for the logo path.
            try {
                URI url = null;
                String response = "";

                url = new URI(HttpCummunicateUtil.LOGIN_QUEST_URL);
                response = HttpCommunicateClient.getInstance().post(params[0],
                        url, getApplicationContext());

                // Nothing is parsed or stored when the client returns null; the result then stays
                // null and isUser -1, which shows as a timeout.
                loginRequestResult = null;
                isUser = -1;
                if (response != null) {
                    // The marker is searched in the raw response text before any XML parsing.
                    if (response.contains("CDATA[C]")) {
                        isUser = 1;
                    } else {
                        isUser = 0;
                    }


                    loginRequestResult = DataParsing.getInstance().parsingXMLData(
                            response);
                    // The cookie comes from the shared client after the login post, so it reflects
                    // that response.
                    getSharedPreferences(
                            "smart_scan_user",
                            MODE_PRIVATE)
                            .edit()
                            .putString("cookie",
                                    HttpCommunicateClient.getInstance().getCookieStr())
                            .commit();

                    // store_id is what MessagesActivity later checks to decide whether a session
                    // exists.
                    String storeid = HttpCummunicateUtil.getCookieElement(
                            HttpCommunicateClient.getInstance().getCookieStr(), "storeid=");
                    getSharedPreferences(
                            "smart_scan_user",
                            MODE_PRIVATE).edit()
                            .putString("store_id", storeid).commit();


                    String userid = HttpCummunicateUtil.getCookieElement(
                            HttpCommunicateClient.getInstance().getCookieStr(), "userid=");
                    getSharedPreferences(
                            "smart_scan_user",
                            MODE_PRIVATE).edit()
                            .putString("user_id", userid).commit();

                    // Get logo start

                    URI logoURL = new URI(HttpCummunicateUtil.LogoPath_QUEST_URL);
                    // A checked exception from the logo request is caught below after
                    // loginRequestResult is already set, so the login outcome still follows the
                    // parsed reply.
                    String logoResponse = HttpCommunicateClient.getInstance().post(
                            null, logoURL, getApplicationContext());

                    String logoURLString = ImageUtil.getLogoImagePath(
                            DataParsing.getInstance().parsingLogoData(logoResponse));
                    getSharedPreferences("smart_scan_user",
                            MODE_PRIVATE).edit()
                            .putString("logo_url", logoURLString).commit();
                    // Get logo end
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
			return loginRequestResult;
		}

		@Override
		protected void onPostExecute(GeneralResult result) {
			super.onPostExecute(result);
			if (loginRequestResult != null) {
                // Success is read from the message field and needs the CDATA[C] marker too, while
                // case 102 reads failure from the status field.
                if ("success".equals(loginRequestResult.getMessage())
                        && isUser == 1) {
                    handlerMg.obtainMessage(101).sendToTarget();
                } else {
                    handlerMg.obtainMessage(102).sendToTarget();
                }
			} else {
                handlerMg.obtainMessage(102).sendToTarget();
            }

		}

	}

}
