/*
 * Sends a logout request as soon as the service is created and stops itself once the server
 * reports success. onCreate starts an AsyncTask whose background step posts the logout body to the
 * logout URL and parses the XML reply. onPostExecute runs on the main thread and calls stopService
 * only when the status is "success", so after a failed request or any other status the service
 * keeps running. Binding is not supported, because onBind returns null.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.ixlelio.mailboxuser.activity.bean.GeneralResult;
import com.ixlelio.mailboxuser.activity.http.DataParsing;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;

import java.net.URI;

public class LogoutService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		new LoginOutTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	class LoginOutTask extends AsyncTask<Void, Void, GeneralResult> {

		@Override
		protected GeneralResult doInBackground(Void... params) {
			GeneralResult generalResult = null;
			try {
				String result = HttpCommunicateClient
						.getInstance()
						.post(HttpCummunicateUtil.getlogoutRequestBody("M"),
								new URI(
										HttpCummunicateUtil.LOGIN_OUT_REQUEST_URL),
										getApplicationContext());
				generalResult = DataParsing.getInstance().parsingXMLData(result);
				Log.e("tester", "onTaskRemoved------doInBackground1111 ");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return generalResult;
		}

		@Override
		protected void onPostExecute(GeneralResult result) {
			super.onPostExecute(result);
			if (result != null) {
				if ("success".equals(result.getStatus())) {
					LogoutService.this.stopService(new Intent(LogoutService.this,LogoutService.class));
					Log.e("tester", "onTaskRemoved------success ");
				}
			}else{
				Log.e("tester", "onTaskRemoved------fail ");
			}
		}
	}

}
