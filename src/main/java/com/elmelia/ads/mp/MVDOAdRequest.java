/*
 * Collects the settings and targeting data for one ad request through fluent setters and plain
 * accessors, and flattens the targeting part into one pipe-separated string. Only gender,
 * birthday, location, keywords, test devices and the demographic strings reach that string. The
 * app and publisher settings and the position are only held here for other readers. Keyword and
 * test-device sets are created on first add, so their getters return null until then.
 */
package com.elmelia.ads.mp;

import android.content.Context;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MVDOAdRequest {

	/**
	 * Failure reasons passed to MVDOAdListener.onFailedToReceiveAd; toString yields the readable
	 * description rather than the constant name.
	 */
	public enum MVDOErrorCode {
		INVALID_REQUEST("Invalid Ad request. Check your API Key is valid or not."), NO_FILL(
				"Ad request successful, but no ad returned due to lack of ad inventory."), NETWORK_ERROR(
				"A network error occurred."), INTERNAL_ERROR("There was an internal error.");

		private String description;

		MVDOErrorCode(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Placement of the ad; toString returns the stored numeric code, so FULL_SCREEN prints as 7
	 * rather than its constant name.
	 */
	public enum MVDOAdPosition {
		UNKNOWN("0"), ABOVE_THE_FOLD("1"), DEPRECATED("2"), BELOW_THE_FOLD("3"), HEADER("4"), FOOTER("5"), SIDEBAR("6"), FULL_SCREEN(
				"7");

		private String name;

		MVDOAdPosition(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * toString gives the capitalised word, which getStringTargetParams sends as the sex value,
	 * e.g. FEMALE becomes sex=Female.
	 */
	public enum MVDOGender {
		MALE("Male"), FEMALE("Female"), UNKNOWN("Unknown");

		private String name;

		MVDOGender(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Test device identifier for the Android emulator.
	 */
	public static final String TEST_EMULATOR = "emulator";
	private static String LOG_TAG = MVDOAdRequest.class.getSimpleName();

	/* request and app settings */
	private String userAgent;
	/**
	 * These request and app settings have plain accessors only and never enter
	 * getStringTargetParams.
	 */
	private String requester;
	private String appDomain;
	private String appBundle;
	private String appName;
	private String appStoreUrl;
	private String category;
	private String publisherDomain;
	private MVDOAdPosition adPosition;

	/**
	 * Package-private, so only code in this package can set the user agent; apps can only read it.
	 */
	void setUserAgent(final String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public MVDOAdPosition getAdPosition() {
		return adPosition;
	}

	public void setAdPosition(MVDOAdPosition adPosition) {
		this.adPosition = adPosition;
	}

	public String getRequester() {
		return requester;
	}

	public void setRequester(String requester) {
		this.requester = requester;
	}

	public String getAppDomain() {
		return appDomain;
	}

	public void setAppDomain(String appDomain) {
		this.appDomain = appDomain;
	}

	public String getAppBundle() {
		return appBundle;
	}

	public void setAppBundle(String appBundle) {
		this.appBundle = appBundle;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppStoreUrl() {
		return appStoreUrl;
	}

	public void setAppStoreUrl(String appStoreUrl) {
		this.appStoreUrl = appStoreUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPublisherDomain() {
		return publisherDomain;
	}

	public void setPublisherDomain(String publisherDomain) {
		this.publisherDomain = publisherDomain;
	}

	public String getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(String ethnicity) {
		this.ethnicity = ethnicity;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCurrPostal() {
		return currPostal;
	}

	public void setCurrPostal(String currPostal) {
		this.currPostal = currPostal;
	}

	public String getDmaCode() {
		return dmaCode;
	}

	public void setDmaCode(String dmaCode) {
		this.dmaCode = dmaCode;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	public String getMetro() {
		return metro;
	}

	public void setMetro(String metro) {
		this.metro = metro;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	/* optional settings */
	private Set<String> keywords;
	/**
	 * Null until setTestDevices is called or addTestDevice first creates it.
	 */
	private Set<String> testDevices;
	private Location location;
	private MVDOGender gender;
	/**
	 * Set only through copies, so later changes to the Date or Calendar passed in do not alter it.
	 */
	private Date birthday;
	/**
	 * These demographic strings are sent as given, without validation, each only when non-null.
	 */
	private String ethnicity;
	private String postalCode;
	private String currPostal;
	private String dmaCode;
	private String geo;
	private String metro;
	private String age;
	private String maritalStatus;

	public Set<String> getKeywords() {
		return keywords;
	}

	/**
	 * Sets keywords associated with your application.
	 */
	public MVDOAdRequest setKeywords(Set<String> keywords) {
		// Keeps the caller's set itself, so later addKeyword calls add into that same set; passing
		// null clears the keywords.
		this.keywords = keywords;
		return this;
	}

	public MVDOAdRequest addKeyword(String keyword) {
		// Creates the set on first use; being a HashSet, a repeated keyword is stored once.
		if (keywords == null) {
			keywords = new HashSet<String>();
		}
		keywords.add(keyword);
		return this;
	}

	public MVDOAdRequest addKeywords(Set<String> keywords) {
		if (this.keywords == null) {
			this.keywords = new HashSet<String>();
		}
		// A null argument still leaves an empty set in place, which getStringTargetParams then
		// emits as keywords=| with no values.
		if (keywords != null) {
			this.keywords.addAll(keywords);
		}
		return this;
	}

	public Set<String> getTestDevices() {
		return testDevices;
	}

	/**
	 * @see MVDOAdRequest#TEST_EMULATOR
	 */
	public MVDOAdRequest setTestDevices(Set<String> testDevices) {
		this.testDevices = testDevices;
		return this;
	}

	/**
	 * @see MVDOAdRequest#TEST_EMULATOR
	 */
	public MVDOAdRequest addTestDevice(String testDevice) {
		// Same lazy creation as addKeyword; a repeated device id is stored once.
		if (testDevices == null) {
			testDevices = new HashSet<String>();
		}
		testDevices.add(testDevice);
		return this;
	}

	/**
	 * Compares the id from MVDOAdUtil.getDeviceId by exact string match; false when no test
	 * devices were set or no id is available.
	 */
	public boolean isTestDevice(Context context) {
		if (testDevices != null) {
			String deviceId = MVDOAdUtil.getDeviceId(context);
			if (deviceId != null) {
				return testDevices.contains(deviceId);
			}
		}
		return false;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Sets the user's location.
	 */
	public MVDOAdRequest setLocation(Location location) {
		this.location = location;
		return this;
	}

	public MVDOGender getGender() {
		return gender;
	}

	/**
	 * Set the sex of the user.
	 */
	public MVDOAdRequest setGender(MVDOGender gender) {
		this.gender = gender;
		return this;
	}

	public Date getBirthday() {
		return birthday;
	}

	/**
	 * Sets the user's date of birth.
	 */
	public MVDOAdRequest setBirthday(Date birthday) {
		if (birthday == null) {
			this.birthday = null;
		} else {
			// store a copy so changes to our copy don't affect the caller's
			// date instance
			this.birthday = new Date(birthday.getTime());
		}
		return this;
	}

	/**
	 * Sets the user's date of birth.
	 */
	public MVDOAdRequest setBirthday(Calendar calendar) {
		// Delegates to the Date overload, so the Calendar's instant is copied as well.
		if (calendar == null) {
			this.birthday = null;
		} else {
			setBirthday(calendar.getTime());
		}
		return this;
	}

	/**
	 * Let the ad server know that you don't want to provide the user's date of
	 * birth.
	 */
	public MVDOAdRequest clearBirthday() {
		this.birthday = null;
		return this;
	}

	/**
	 * This method will collect all possible targeting params like gender,
	 * date of birth, location, list of keywords and test devices etc. and
	 * return them as a pipe separated String.
	 * 
	 * @return String target params,
	 * 
	 * */
	protected String getStringTargetParams() {
		// Each present field is appended as key=value plus a pipe, in fixed order, so a non-empty
		// result ends with a pipe. Example: gender FEMALE, keywords {a}, age 30 gives
		// sex=Female|keywords=a|age=30|.
		String targetParams = "";
		try {
			// Gender is written first, so plain assignment onto the empty string is enough.
			if (null != getGender()) {
				targetParams = "sex=" + getGender().toString() + "|";
			}
			if (null != getBirthday()) {
				// Formats year-month-day with the English locale, e.g. 2000-01-31, so the output
				// does not vary with the device locale.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				String birthdayStr = format.format(getBirthday());
				targetParams += "birthday=" + birthdayStr + "|";
			}

			if (null != getLocation()) {
				// Latitude and longitude use default double formatting separated by a slash, e.g.
				// latlong=12.5/-3.25.
				targetParams += "latlong=" + getLocation().getLatitude() + "/" + getLocation().getLongitude() + "|";
			}
			if (null != getKeywords()) {
				String keywords = "";
				// Joins with commas in the set's iteration order, which for a HashSet is
				// unspecified, so keyword order is not stable between runs.
				for (String keyword : getKeywords()) {
					if (keywords.equals("")) {
						keywords = keyword;
					} else {
						keywords += "," + keyword;
					}
				}
				targetParams += "keywords=" + keywords + "|";
			}
			if (null != getTestDevices()) {
				String test_devices = "";
				// Test device ids are joined the same way as keywords.
				for (String test_device : getTestDevices()) {
					if (test_devices.equals("")) {
						test_devices = test_device;
					} else {
						test_devices += "," + test_device;
					}
				}
				targetParams += "test_devices=" + test_devices + "|";
			}
			if (null != getAge()) {
				targetParams += "age=" + getAge() + "|";
			}
			if (null != getMaritalStatus()) {
				targetParams += "maritalStatus=" + getMaritalStatus() + "|";
			}
			if (null != getMetro()) {
				targetParams += "metro=" + getMetro() + "|";
			}
			if (null != getEthnicity()) {
				targetParams += "ethnicity=" + getEthnicity() + "|";
			}
			if (null != getPostalCode()) {
				targetParams += "postalcode=" + getPostalCode() + "|";
			}
			if (null != getCurrPostal()) {
				targetParams += "currpostal=" + getCurrPostal() + "|";
			}
			if (null != getDmaCode()) {
				targetParams += "dmacode=" + getDmaCode() + "|";
			}
			if (null != getGeo()) {
				targetParams += "geo=" + getGeo() + "|";
			}
		} catch (Exception ex) {
			// On any exception the fields appended so far are still returned, giving a partial
			// string rather than none.
			ex.printStackTrace();
		}
		MVDOAdUtil.log(LOG_TAG, "AdRequest: target params =>" + targetParams);
		return targetParams;
	}
}
