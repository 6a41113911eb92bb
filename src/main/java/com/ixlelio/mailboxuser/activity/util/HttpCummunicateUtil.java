/*
 * Every request URL is built at class load from one base, DOMAIN plus the mobile API path. Each
 * body method wraps its values in one root element through element, which escapes &, < and >, and
 * getCookieElement reads single values back out of a cookie string. Example:
 * getLoginRequestBody("a&b", "x") gives
 * <Login><UserName>a&amp;b</UserName><Password>x</Password></Login>.
 */
package com.ixlelio.mailboxuser.activity.util;

/**
 * The server's address, its request URLs and the inputXml bodies posted to them.
 */
public class HttpCummunicateUtil {

	/**
	 * Scheme, host and port of the mailbox server, from the system property "mailbox.domain";
	 * by default this machine.
	 */
	public static final String DOMAIN = System.getProperty("mailbox.domain",
			"https://localhost:8443");
	/**
	 * Read once when the class loads, so the property must be set before any of these URLs is
	 * first used.
	 */
	private static final String API = DOMAIN + "/SASsy/mobile/";

	public static final String LOGIN_QUEST_URL = API + "login";
	public static final String FORGOTPW_QUEST_URL = API + "forgotPassword";
	public static final String LogoPath_QUEST_URL = API + "logo";
	public static final String LOGIN_OUT_REQUEST_URL = API + "logout";
	public static final String SERVICECOFIG_REQUEST_URL = API + "serviceConfig";
	public static final String MailBoxList_QUEST_URL = API + "mailboxList";
	public static final String CHECK_REFRESH = API + "checkRefresh";
	public static final String READ_REQUEST_URL = API + "read";
	public static final String DELETED_MAIL_URL = API + "delete";
	public static final String DONE_ACTION_QUEST_URL = API + "doneAction";
	public static final String SAVE_TOKEN = API + "saveToken";
	public static final String REPORT_API = API + "usageReport";
	public static final String GET_IMAGE = API + "getImage";

	public static String getLoginRequestBody(String userName, String password) {
		return "<Login>" + element("UserName", userName)
				+ element("Password", password) + "</Login>";
	}

	public static String getForgotPWRequestBody(String userName) {
		return "<ForgotPassword>" + element("UserName", userName)
				+ "</ForgotPassword>";
	}

	public static String getlogoutRequestBody(String deviceType) {
		return "<Logout>" + element("DeviceType", deviceType) + "</Logout>";
	}

	public static String getCheckRefreshActionRequestBody(String userId) {
		return "<CheckRefresh>" + element("UserId", userId) + "</CheckRefresh>";
	}

	public static String getReadActionRequestBody(String actionId) {
		return "<Read>" + element("ActionId", actionId) + "</Read>";
	}

	public static String getDeletedRequestBody(String envelopeId) {
		return "<Delete>" + element("EnvelopeId", envelopeId) + "</Delete>";
	}

	/**
	 * The address is sent only for a Forward; a null one is left out.
	 */
	public static String getDoneActionRequestBody(String actionId,
			String actionName, String address) {
		// The element order is fixed: id, then name, then the address when one is given.
		return "<DoneAction>" + element("ActionId", actionId)
				+ element("ActionName", actionName)
				+ (address == null ? "" : element("Address", address))
				+ "</DoneAction>";
	}

	public static String getTokenBody(String token) {
		return "<SaveToken>" + element("Token", token) + "</SaveToken>";
	}

	/**
	 * id is the picture (or envelope) id without its count digit, index the page; the envelope
	 * itself is asked for with its own id twice and index "0".
	 */
	public static String getImageFile(String id, String envelopeId, String index) {
		// Elements come in a fixed order: Id, EnvelopeId, Index.
		return "<GetImage>" + element("Id", id) + element("EnvelopeId", envelopeId)
				+ element("Index", index) + "</GetImage>";
	}

	/**
	 * The value after the last name (such as "userid=") in a "name=value; " cookie string, or ""
	 * when the name is absent; after a second login the newer value stands last.
	 */
	public static String getCookieElement(String cookieStr, String name) {
		// lastIndexOf makes the latest setting win. The name is matched as plain text, so it must
		// include its "=" to avoid matching a value.
		int start = cookieStr == null ? -1 : cookieStr.lastIndexOf(name);
		if (start < 0) {
			return "";
		}
		start += name.length();
		// The value runs to the next ';' or to the end. Example: "a=1; userid=7; b=2" with
		// "userid=" finds the name at 5, starts at 12 and ends at 13, giving "7".
		int end = cookieStr.indexOf(';', start);
		return (end < 0 ? cookieStr.substring(start) : cookieStr.substring(start, end)).trim();
	}

	private static String element(String name, String value) {
		// A null value gives an empty element. & is replaced first so the &lt; and &gt; added
		// afterwards are not escaped again; quotes are left unchanged, which is enough for element
		// text.
		String text = value == null ? "" : value.replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}
}
