/*
 * Sends form-encoded POST requests and keeps the session cookie that each request carries. post
 * picks a plain or helper-built client from the scheme of HttpCummunicateUtil.DOMAIN. It builds
 * the request with getHttpRequest, which puts cookieStr in the Cookie header, and reads the reply
 * with getRequestResult. That reader refreshes cookieStr on each 200 reply, from Set-Cookie
 * headers for the login URL and otherwise from the stored "cookie" preference. The one shared
 * instance's cookieStr is also read by DataParsing.
 */
package com.ixlelio.mailboxuser.activity.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 通信的client封装
 */
public class HttpCommunicateClient {

	public static HttpCommunicateClient instance;
	/**
	 * Sent as the Cookie header of every request and read by DataParsing for the userid. It stays
	 * empty until a 200 reply sets it.
	 */
	public String cookieStr="";
	public static HttpCommunicateClient getInstance()
	{
		if(instance == null)
		{
			instance = new HttpCommunicateClient();
		}
		return instance;
	}
	/**
	 * post请求
	 * @param xml  请求的xml数据
	 * @param url 请求的目的地址
	 */
	public synchronized String post(String xml, URI url,Context context)
	{
		String Result = null;
		try 
		{
			HttpResponse httpResponse = null;
			// The scheme is the text before the first ':' of DOMAIN, so DOMAIN must contain one.
			// With a scheme other than http or https no request is sent and httpResponse stays
			// null.
			if(HttpCummunicateUtil.DOMAIN.substring(0,HttpCummunicateUtil.DOMAIN.indexOf(":")).equals("http")){
				Log.e("netlog", "http request");
				// http请求，域名以http开头时
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = getHttpRequest(xml, url);
				httpResponse=client.execute(post);
			}else if(HttpCummunicateUtil.DOMAIN.substring(0,HttpCummunicateUtil.DOMAIN.indexOf(":")).equals("https")){
				Log.e("netlog", "https request");
				// https请求，域名以https开头时
				HttpClient client = HttpClientHelper.getHttpClient();
				HttpPost post = getHttpRequest(xml, url);
				httpResponse=client.execute(post);
			}
			Result= getRequestResult(httpResponse, url,context);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// http请求出现异常时重新请求一次，https请求不改用http
			if(!"https".equalsIgnoreCase(url.getScheme())){// http请求异常时重新请求
				String tempURL=url.toString().replace("https", "http");
				Log.e("netlog", "https catch-----  ");
				try {
					URI tempUri=new URI(tempURL);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost post = getHttpRequest(xml, tempUri);
					HttpResponse httpResponse=client.execute(post);
					Result= getRequestResult(httpResponse, url,context);
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return Result;
	}
	
	/**
	 * 得到一个请求request
	 */
	private HttpPost getHttpRequest(String params, URI url) {
		HttpPost request =  new HttpPost();
		request.setURI(url);
		Log.v("aaa", "getHttpRequest cookie header set");
		// cookieStr is read when the request is built, so a cookie changed by a reply applies from
		// the next request on.
		request.setHeader("Cookie", cookieStr);
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		 //inputXml是接口参数
	     nameValuePairs.add(new BasicNameValuePair("inputXml", params));
		try {
			// The XML travels as the single form field inputXml; if UTF-8 encoding is refused, the
			// request goes out without a body.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return request;
	}
	/**
	 * 从接口返回到的客户端请求结果中，用字符串的方式取出XML部分的内容
	 */
	private String getRequestResult(HttpResponse response, URI url,Context context) {

		String result = null;
		// Non-200 replies return null without touching the cookie or reading the body.
		if (response.getStatusLine().getStatusCode() == 200) {
			try {
				if(url.equals(new URI(HttpCummunicateUtil.LOGIN_QUEST_URL))){//登录接口获取cookie
				Header[] heads = response.getAllHeaders();// 返回响应的所有消息头
				// A login starts a new session, so the cookies of an earlier one are dropped.
				cookieStr = "";
				for (Header h : heads) {
					if ("Set-Cookie".equals(h.getName())) {// 获取
						String str = h.getValue();
						int a = str.indexOf("Version=");
						// Each Set-Cookie value is cut just before "Version=", or without one just
						// after its first ";" (the whole value if it has none), and appended to
						// cookieStr.
						if (a < 0) {
							// For "sid=abc; Path=/", a is 8 and "sid=abc;" is kept; for "a=1;
							// Version=1", a is 5 and "a=1; " is kept.
							a = str.indexOf(";") < 0 ? str.length() : str.indexOf(";") + 1;
						}
						cookieStr += str.substring(0, a);
					}
				}
				}else{//其他接口从SharedPreferences中获取cookie
					// Any other URL reloads cookieStr from storage, replacing the login value; an
					// absent entry makes it empty.
					SharedPreferences sp = context.getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE);
					cookieStr=sp.getString("cookie", "");//取得cookie
				}
				Log.v("aaa", "getRequestResult cookie updated");
				setCookieStr(cookieStr);
				result=EntityUtils.toString(response.getEntity());
			} catch (java.io.IOException e) {
	 			e.printStackTrace();
			}catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	public String getCookieStr() {
		return cookieStr;
	}
	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}
}
