/*
 * Static helpers for the ad SDK, covering setup, request targeting, device lookups, hashing, JSON,
 * layout attributes and files. initializeSDK stores the api key, process id and start time in the
 * default SharedPreferences, and checks the manifest permissions and the browser activity's
 * configChanges. getStringFinalTargetParams adds a hashed account email, a hashed phone number and
 * a geo type to the request's target parameters. State is shared through the static isInitialized
 * flag and the preference keys for the api key, pid and start time, so initializeSDK must run
 * before getApiKey or getStartTimeSec return stored values.
 */
package com.elmelia.ads.mp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.elmelia.ads.mp.bridge.MVDOBrowserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MVDOAdUtil {

	/**
	 * Tag for most of this class's log output, taken from the simple class name.
	 */
	private static String LOG_TAG = MVDOAdUtil.class.getSimpleName();

	/**
	 * Set only by initializeSDK, and only when both permissions are granted; once true, later
	 * initializeSDK calls skip storing the key and pid. This differs from isInitialized(Context),
	 * which tests for a stored api key instead.
	 */
	public static boolean isInitialized = false;
	/**
	 * Read only by log; while false, every log call does nothing.
	 */
	private static boolean isDisplayDevLog = false;

	/**
	 * Writes at debug level only when dev logging is on, and drops null messages.
	 */
	public static void log(String tag, String msg) {
		if (isDisplayDevLog && (msg != null)) {
			Log.d(tag, msg);
		}
	}


	/**
	 * prepare target parameters to be passed along requesting ad
	 * 
	 * @param adrequest
	 * @return
	 */
	public static String getStringFinalTargetParams(MVDOAdRequest adrequest, Context context) {
		// Starts empty, so a null request yields an empty string rather than null.
		String targetParams = "";
		if (adrequest != null) {
			targetParams = adrequest.getStringTargetParams();
			try {
				// getEmailId is called up to three times here, and each call rescans the accounts.
				// When an email is found this adds "emailhash=" with 32 uppercase hex digits and a
				// closing "|"; any exception just leaves the segment out.
				if (getEmailId(context) != null && !getEmailId(context).equals("")) {
					targetParams = targetParams + "emailhash=" + md5(getEmailId(context)) + "|";
				}
			} catch (Exception e) {
			}

			try {
				// The line number can be null or empty, and then the telhash segment is skipped;
				// otherwise it is MD5-hashed like the email.
				if (getMobileNumber(context) != null && !getMobileNumber(context).equals("")) {
					targetParams = targetParams + "telhash=" + md5(getMobileNumber(context)) + "|";
				}
			} catch (Exception e) {
			}

			// Geo type is 1 when the request has a location, else 3 when it has a geo value, else
			// 2, so location wins when both are set. For example, a request with only geo ends in
			// "geoType=3".
			String geoType = "2";

			if (adrequest.getLocation() != null) {
				geoType = "1";
			} else if (adrequest.getGeo() != null) {
				geoType = "3";
			}

			try {
				// geoType is always the final segment and, unlike the hash segments, has no
				// trailing "|".
				targetParams = targetParams + "geoType=" + geoType;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return targetParams;
	}

	protected static boolean isMraidTag(String adHtml) {
		// Case-insensitive search for mraid.js anywhere in the markup; null input counts as not
		// MRAID.
		return adHtml != null && adHtml.toLowerCase(Locale.ENGLISH).contains("mraid.js");
	}

	protected static String getStringFromIs(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte b[] = new byte[4096];
		// Reads to end of stream in 4 KB chunks and decodes with the platform default charset. The
		// stream is not closed here, so the caller still owns it.
		for (int n; (n = is.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		return out.toString();
	}

	/**
	 * device id
	 * 
	 * @param context
	 * @return
	 */
	protected static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return the api key
	 */
	protected static String getApiKey(Context context) {
		/* Read the api key from preferences */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Null until setApiKey has committed a key, and isInitialized(Context) relies on that.
		String key = settings.getString(MVDOConstants.PREF_KEY_API_KEY, null);
		log(LOG_TAG, "getting the api key = " + key);
		return key;
	}

	/**
	 * @param apiKey
	 */
	protected static void setApiKey(String apiKey, Context context) {
		log(LOG_TAG, "Setting apikey into the preferences " + apiKey);
		/* Store the api key in preferences */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MVDOConstants.PREF_KEY_API_KEY, apiKey);
		// commit writes synchronously, so the key can be read as soon as initializeSDK returns.
		editor.commit();
	}

	/**
	 * set the process pid into prefernces to check the second app launch
	 * 
	 * @param context
	 */
	protected static void setProcessPid(Context context) {
		log(LOG_TAG, "Setting process pid into prefernces");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// -1 means no pid has been stored yet.
		int lastPid = settings.getInt("vdo_pid", -1);
		int currentPid;
		try {
			currentPid = android.os.Process.myPid();
			// Only a different process id resets the start time, so repeat calls within one
			// process keep the first start time. Example: stored pid 1200 and current 1200 means
			// nothing is written; current 1350 stores 1350 and the current time.
			if (lastPid == -1 || lastPid != currentPid) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("vdo_pid", currentPid); // set pid
				editor.putLong("vdo_st", System.currentTimeMillis());// set start time
				editor.commit();
			}
		} catch (Exception e) {
		}
	}

	protected static long getStartTimeSec(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Stored milliseconds divided by 1000; with nothing stored, the default -1 integer-divides
		// to 0.
		return settings.getLong("vdo_st", -1) / 1000;//in seconds
	}

	/**
	 * Initializes the SDK, and it will use on all banners
	 * 
	 * @param apiKey
	 *            { api key to the elmelia dev console }
	 * @param context
	 */
	protected static void initializeSDK(String apiKey, Context context) {
		Log.i(LOG_TAG, "Elmelia LW SDK version: mp1.4");
		// Both checks run on every call, even after initialization, so missing declarations are
		// logged each time. Only the permission result decides isInitialized; the activity check
		// only logs.
		boolean isPerDef = checkManifestPermission(context);
		checkActivityAndConfigDeclaration(context, MVDOBrowserActivity.class);
		if (!isInitialized) {
			// Preferences are reached through the application context.
			setApiKey(apiKey, context.getApplicationContext());
			setProcessPid(context.getApplicationContext());
			if (isPerDef) {
				isInitialized = true;
			} else {
				Log.e(LOG_TAG, "SDK is not initialized");
			}
		}
	}

	private static boolean checkManifestPermission(Context context) {
		boolean isPerDef = true;
		// Stops at the first missing permission, checking ACCESS_NETWORK_STATE before INTERNET, so
		// at most one error is logged per call.
		if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
			isPerDef = false;
			Log.e(LOG_TAG, "android.permission.ACCESS_NETWORK_STATE permission must be define in Manifest file.");
		} else if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)) {
			isPerDef = false;
			Log.e(LOG_TAG, "android.permission.INTERNET permission must be define in Manifest file.");
		}
		return isPerDef;
	}

	/**
	 * Resolves an explicit intent to the activity, then tests seven configChanges bits from its
	 * manifest entry and collects the missing names into one comma-separated message. Returns
	 * false if the activity is not declared or any bit is absent.
	 */
	private static boolean checkActivityAndConfigDeclaration(Context context, Class<?> activityClass) {
		boolean hasAllConfigChanges = true;

		PackageManager packagemanager = context.getPackageManager();
		Intent intent = new Intent(context, activityClass);

		ResolveInfo resolveinfo = packagemanager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveinfo != null && resolveinfo.activityInfo != null) {

			String configStr = "";

			// The first name is added without a leading comma; each later one is prefixed with ",
			// ".
			if (!isConfigExist(resolveinfo.activityInfo.configChanges, ActivityInfo.CONFIG_KEYBOARD, "keyboard")) {
				hasAllConfigChanges = false;
				configStr = "keyboard";
			}

			if (!isConfigExist(resolveinfo.activityInfo.configChanges, ActivityInfo.CONFIG_KEYBOARD_HIDDEN, "keyboardHidden")) {
				hasAllConfigChanges = false;
				configStr += ", keyboardHidden";
			}

			if (!isConfigExist(resolveinfo.activityInfo.configChanges, ActivityInfo.CONFIG_ORIENTATION, "orientation")) {
				hasAllConfigChanges = false;
				configStr += ", orientation";
			}

			if (!isConfigExist(resolveinfo.activityInfo.configChanges, ActivityInfo.CONFIG_SCREEN_LAYOUT, "screenLayout")) {
				hasAllConfigChanges = false;
				configStr += ", screenLayout";
			}

			if (!isConfigExist(resolveinfo.activityInfo.configChanges, ActivityInfo.CONFIG_UI_MODE, "uiMode")) {
				hasAllConfigChanges = false;
				configStr += ", uiMode";
			}

			if (!isConfigExist(resolveinfo.activityInfo.configChanges, ActivityInfo.CONFIG_SCREEN_SIZE, "screenSize")) {
				hasAllConfigChanges = false;
				configStr += ", screenSize";
			}

			if (!isConfigExist(resolveinfo.activityInfo.configChanges, ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE, "smallestScreenSize")) {
				hasAllConfigChanges = false;
				configStr += ", smallestScreenSize";
			}

			// Strips the leading ", " left when keyboard was present but later flags were missing.
			// Example: only orientation and uiMode missing gives ", orientation, uiMode", which
			// becomes "orientation, uiMode".
			if (configStr.startsWith(",")) {
				configStr = configStr.substring(2);
			}

			if (!hasAllConfigChanges) {
				Log.e(LOG_TAG, "The android:configChanges value of the " + activityClass.getName() + " must include " + configStr);
			}

		} else {
			Log.e(LOG_TAG, "Could not find " + activityClass.getName() + ", please make sure it is registered in AndroidManifest.xml.");
			hasAllConfigChanges = false;
		}

		return hasAllConfigChanges;
	}

	private static boolean isConfigExist(int configChanges, int compareChanges, String configName) {
		// Plain bit test: true when any bit of compareChanges is set in configChanges.
		return (configChanges & compareChanges) != 0;
	}

	/**
	 * check already initialized or not
	 * 
	 * @param context
	 * @return
	 */
	protected static boolean isInitialized(Context context) {
		// True whenever a key is stored in preferences, including one stored by an earlier process
		// or one stored while permissions were missing, because setApiKey runs before the
		// permission result is used.
		return getApiKey(context) != null;
	}

	/**
	 * generates the hash code for the string
	 * 
	 * @param s
	 * @return
	 */
	public static String sha1(String s) {
		String SHA1 = "";
		try {
			// Null or empty input returns an empty string.
			if (s != null && s.length() > 0) {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				digest.update(s.getBytes());
				byte[] messageDigest = digest.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < messageDigest.length; i++)
					hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1));
				SHA1 = hexString.toString();
			}
		} catch (NoSuchAlgorithmException e1) {
			SHA1 = "";
		}
		return SHA1;
	}

	/**
	 * convert json string to Map<String, String> object
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static Map<String, String> jsonStringToMap(String jsonStr) throws Exception {
		Map<String, String> jsonMap = new HashMap<String, String>();
		// Null or empty input gives an empty map.
		if (jsonStr != null && !jsonStr.equals("")) {
			// The cast throws ClassCastException if the top-level JSON value is not an object,
			// such as an array; the declared Exception passes this to the caller.
			JSONObject jObject = (JSONObject) new JSONTokener(jsonStr).nextValue();
			Iterator<?> it = jObject.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				// getString turns non-string values such as numbers or nested objects into their
				// text form.
				jsonMap.put(key, jObject.getString(key));
			}
		}
		return jsonMap;
	}

	/**
	 * convert map to json string
	 * 
	 * @param map
	 * @return
	 */
	public static String mapToJsonString(Map<String, String> map) {
		// A null map gives "{}".
		if (map != null) {
			StringBuilder jsonSb = new StringBuilder();
			jsonSb.append("{");
			Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
			boolean isFirst = true;
			while (itr.hasNext()) {
				Map.Entry<String, String> item = itr.next();
				// A comma goes before every entry except the first.
				if (!isFirst)
					jsonSb.append(",");
				jsonSb.append("\"");
				jsonSb.append(item.getKey());
				jsonSb.append("\":\"");
				jsonSb.append(item.getValue());
				jsonSb.append("\"");

				isFirst = false;
			}
			jsonSb.append("}");
			return jsonSb.toString();
		}
		return "{}";
	}

	/**
	 * invoked private methods by java reflection
	 * 
	 * @param instance
	 * @param methodName
	 * @throws Exception
	 */
	public static void invokeInstanceMethod(Object instance, String methodName) throws Exception {
		// getDeclaredMethod searches only the runtime class's own no-argument methods, not
		// inherited ones, and setAccessible lets private ones run. A missing method throws
		// NoSuchMethodException, and exceptions thrown by the method arrive wrapped in
		// InvocationTargetException.
		Method method = instance.getClass().getDeclaredMethod(methodName);
		method.setAccessible(true);
		method.invoke(instance);
	}

	/**
	 * find out whether user device can handle jump url or not
	 * 
	 * @param context
	 * @param intent
	 * @return
	 */
	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		// True when at least one activity resolves the intent.
		return apps.size() > 0;
	}

	/**
	 * find email id
	 * 
	 * @param act
	 * @return
	 */
	public static String getEmailId(Context act) {
		try {
			// Returns the first account name that matches the email pattern; null when none match
			// or the account lookup throws.
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(act).getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					log(LOG_TAG, "possibleEmail: " + possibleEmail);
					return possibleEmail;
				}
			}
		} catch (Exception e) {
			log(LOG_TAG, "error to getting device Email id");
		}

		return null;
	}

	/**
	 * find IMEI code from mobile
	 * 
	 * @param act
	 * @return
	 */
	public static String getIMEICode(Context act) {
		String IMEI = null;
		try {
			TelephonyManager mngr = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
			// Stays null if the telephony lookup throws.
			IMEI = mngr.getDeviceId();
			log(LOG_TAG, "IMEI: " + IMEI);
		} catch (Exception e) {
			log(LOG_TAG, "error to getting device IMEI code");
		}

		return IMEI;
	}

	/**
	 * get phone number
	 * 
	 * @param act
	 * @return
	 */
	public static String getMobileNumber(Context act) {
		String mPhoneNumber = null;
		try {
			TelephonyManager tMgr = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneNumber = tMgr.getLine1Number();
			log(LOG_TAG, "mobile number: " + mPhoneNumber);
		} catch (Exception e) {
			log(LOG_TAG, "error to getting mobile number");
		}

		return mPhoneNumber;
	}

	/**
	 * find out MAC address
	 * 
	 * @param act
	 * @return
	 */
	public static String getMacId(Context act) {
		// Starts as an empty string, so a failed lookup returns "" while a successful one returns
		// whatever getMacAddress gives.
		String macAddress = "";
		try {
			WifiManager wifiManager = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			macAddress = info.getMacAddress();
			log(LOG_TAG, "MAC address: " + macAddress);
		} catch (Exception e) {
			log(LOG_TAG, "error to getting device MAC address");
		}

		return macAddress;
	}

	/**
	 * generates the hash code for MD5 string
	 * 
	 * @param s
	 * @return
	 */
	public static String md5(final String s) {

		String digest = "";
		if (s != null && s.length() > 0) {
			try {
				// Create MD5 Hash
				MessageDigest digester;
				digester = MessageDigest.getInstance("MD5");
				digester.update(s.getBytes());

				// %032X left-pads the positive BigInteger to 32 uppercase hex digits, keeping
				// leading zeros that BigInteger would otherwise drop. The result is uppercase,
				// unlike sha1's lowercase output.
				digest = String.format(Locale.US, "%032X", new BigInteger(1, digester.digest()));
			} catch (NoSuchAlgorithmException e) {
				digest = s.substring(0, 32);
			}
		}

		return digest;
	}

	/**
	 * get device ip address
	 * 
	 * @return
	 */
	public static String getIPAddress() {
		String ipAddrStr = "";
		try {
			String wlanIpAdd = null;
			String ethIpAdd = null;
			// Visits every address on every interface, skipping loopback and non-IPv4 addresses.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4) {
							log(LOG_TAG, "ip: " + sAddr);
							// Later matches overwrite earlier ones, so the last IPv4 address on a
							// wlan interface and the last on any other interface are kept. The
							// wlan address is returned if found, else the other one, which is null
							// when none exists.
							if (intf.getName().toLowerCase(Locale.ENGLISH).startsWith("wlan")) {
								wlanIpAdd = sAddr;
							} else {
								ethIpAdd = sAddr;
							}
						}
					}
				}
			}

			if (wlanIpAdd != null) {
				return wlanIpAdd;
			}
			return ethIpAdd;

		} catch (Exception ex) {
		}
		// Reached only when interface enumeration throws, giving an empty string.
		return ipAddrStr;
	}

	/**
	 * allow to change app resolver URL on demand
	 * 
	 * @param newUrl
	 */
	public static void changeAppResolverUrl(String newUrl) {

		if (!newUrl.startsWith("http")) {
			newUrl = "http://" + newUrl;
		}
		// Overwrites the shared constant with the base URL plus a fixed appResolver path and
		// query. Bracketed placeholders such as [vdo_ak] stay as literal text here, and the
		// location values are fixed at 0.0.
		MVDOConstants.URL_APP_RESOLVER = newUrl
				+ "/adserver/appResolver.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]";
	}

	public static void leaveAppListener() {
	}

	/**
	 * get the devices id set defined in the attribute set
	 * 
	 * @param key
	 * @param attrs
	 * @return
	 */
	public static Set<String> getDeviceSet(String key, AttributeSet attrs) {
		// Splits the attribute on commas, trims each entry and drops blanks; duplicates collapse
		// in the set. Example: " a, ,b,a " gives {a, b}, and a missing attribute gives an empty
		// set.
		String testDevices = getString(key, attrs);
		log(LOG_TAG, "testDevices in AttributeSet: " + testDevices);
		Set<String> testDevicesSet = new HashSet<String>();
		if (testDevices != null) {
			String[] testDeviceList = testDevices.split(",");
			for (String testDevice : testDeviceList) {
				testDevice = testDevice.trim();
				if (testDevice.length() != 0) {
					testDevicesSet.add(testDevice);
				}
			}
		}
		return testDevicesSet;
	}

	/**
	 * Returns a string from the XML attribute with key.
	 */
	public static String getString(String key, AttributeSet attrs) {
		// Reads from the SDK's custom XML namespace, returning null when the attribute is absent.
		return attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.elmelia.ads.mp", key);
	}

	public static boolean getBool(String key, AttributeSet attrs) {
		// Defaults to false when the attribute is absent.
		return attrs.getAttributeBooleanValue("http://schemas.android.com/apk/lib/com.elmelia.ads.mp", key, false);
	}

	public static void writeFile(String data) {

		// Writes to a fixed file name at the external storage root, replacing earlier content,
		// using the default charset; errors are only printed.
		final File root = Environment.getExternalStorageDirectory();

		final File file = new File(root, "vdoBridge.html");
		try {
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
			final OutputStreamWriter writer = new OutputStreamWriter(fOut);
			writer.append(data);
			writer.close();
			fOut.close();

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}


	@SuppressLint("NewApi")
    public static String getDataSource(String path, Context context) {
    	String tempPath = null;
		try {
			// Paths that are not http or https URLs are returned unchanged as local sources.
			if (!URLUtil.isNetworkUrl(path)) {
				log(LOG_TAG, "getDataSource1");
				return path;
			} else {
				log(LOG_TAG, "getDataSource2");
				
				URL url = new URL(path);
				URLConnection cn = url.openConnection();
				// Downloads the whole response into a new temp file in the default temp directory
				// and returns that file's path; deleteFile can remove it afterwards.
				cn.connect();
				
				InputStream stream = cn.getInputStream();
				
				if (stream == null)
					throw new RuntimeException("stream is null");
				// create a temporary file
				File temp = File.createTempFile("vdo_mp_tmp", null);
				
				temp.setWritable(true);
				
				temp.deleteOnExit();
				tempPath = temp.getAbsolutePath();
				log(LOG_TAG, "getDataSource tempPath: " + tempPath );	
				// write the inputStream to a FileOutputStream
				FileOutputStream out = new FileOutputStream(temp);
				int numread = 0;
				byte[] buf = new byte[1024];
				
				// The copy ends when read returns 0 or -1.
				while ((numread = stream.read(buf)) > 0) {
					out.write(buf, 0, numread);
				}
								
				// Close failures are only logged, and the path is still returned.
				try {
					// flush and close input stream
					out.flush();
					out.close();
					stream.close();
				} catch (IOException ex) {
					log(LOG_TAG , "error: " + ex.getMessage());
				}
				
				return tempPath;
			}
		} catch (Exception e) {
			// Any failure, including a null stream, ends in a null return.
			log(LOG_TAG , "Error in getDataSource " + e.getMessage());
			e.printStackTrace();

		}
		return null;
	}
    
    public static void deleteFile(String tempPath) {
		
		try {
			
			File file = new File(tempPath);
			// Missing files are skipped, and the delete result is logged with the path itself as
			// the tag.
			if (file.exists()) {
				boolean deleted = file.delete();
				Log.d(tempPath, "file deleted: " + deleted);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}
}
