/*
 * Builds the request URLs the SDK sends by filling bracketed placeholder tokens in URL templates
 * with device, app, ad-request and timing values. Each entry point (app resolver, ad fetch,
 * tracker) fills a HashMap from a placeholder regex to its replacement text, then replaceVars
 * substitutes every entry with String.replaceAll. The resolver and tracker URLs then go through
 * signUrl, which puts an MD5 hex digest of part of the query string into the sign placeholder; the
 * ad-fetch URL is returned unsigned. The resolver, ad-fetch and tracker maps each get their device
 * id and do-not-track values from createAdIdMap, which asks the Google advertising ID service and
 * falls back to MVDOAdUtil.getDeviceId. Nothing is kept between calls apart from the static
 * constants.
 */
package com.elmelia.ads.mp;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

final class MVDOUrlBuilder {

    private static String LOG_TAG                       = "MVDOUrlBuilder";

    /**
     * Each key is a regular expression because replaceVars passes it to replaceAll; the brackets
     * are escaped so "[vdo_du]" matches the literal token and not a character class of single
     * letters.
     */
    static final String REPLACE_STR_KEY_DUR             = "\\[vdo_du\\]";
    static final String REPLACE_STR_KEY_DEVTYPE         = "\\[vdo_dt\\]";
    static final String REPLACE_STR_KEY_DEVID           = "\\[vdo_di\\]";
    static final String REPLACE_STR_KEY_NT              = "\\[vdo_nt\\]";
    static final String REPLACE_STR_KEY_ST              = "\\[vdo_st\\]";
    static final String REPLACE_STR_KEY_TS              = "\\[vdo_ts\\]";
    static final String REPLACE_STR_KEY_VER             = "\\[vdo_ver\\]";
    static final String REPLACE_STR_KEY_CID             = "\\[vdo_ci\\]";
    static final String REPLACE_STR_KEY_ADID            = "\\[vdo_ai\\]";
    static final String REPLACE_STR_KEY_OUTPUT = "\\[vdo_output\\]";

    // getAdFetchURL Replace str of key constants
    static final String REPLACE_STR_KEY_TARGET_PARAMS   = "\\[vdo_target_params\\]";
    static final String REPLACE_STR_KEY_SIGN   = "\\[vdo_sign\\]";
    static final String REPLACE_STR_KEY_SLEEP_AFTER     = "\\[vdo_sleepAfter\\]";
    static final String REPLACE_STR_KEY_AK              = "\\[vdo_ak\\]";
    static final String REPLACE_STR_KEY_FULLSCREEN      = "\\[vdo_fullscreen\\]";
    static final String REPLACE_STR_KEY_CONTAINER       = "\\[vdo_container\\]";
    static final String REPLACE_STR_KEY_AD_FORMAT              = "\\[vdo_adFormat\\]";
    static final String REPLACE_STR_KEY_AD_TYPE                = "\\[vdo_adtype\\]";
    static final String REPLACE_STR_KEY_CALLER          = "\\[vdo_caller\\]";
    static final String REPLACE_STR_KEY_EXPANDABLE      = "\\[vdo_expandable\\]";
    static final String REPLACE_STR_KEY_AD_SIZE                = "\\[vdo_adSize\\]";
    static final String REPLACE_STR_KEY_ADTYPE          = "\\[vdo_at\\]";
    static final String REPLACE_STR_KEY_TYPE            = "\\[vdo_type\\]";
    static final String REPLACE_STR_KEY_VERSION         = "\\[vdo_version\\]";
    static final String REPLACE_STR_KEY_OS             = "\\[vdo_os\\]";
    static final String REPLACE_STR_KEY_POS          = "\\[vdo_pos\\]";
    static final String REPLACE_STR_KEY_CHID            = "\\[vdo_chi\\]";
    static final String REPLACE_STR_KEY_MEAS            = "\\[vdo_measure\\]";
    static final String REPLACE_STR_KEY_SHOW_CLOSE      = "\\[vdo_showClose\\]";
    static final String REPLACE_STR_KEY_DIMS         = "\\[vdo_dims\\]";
    static final String REPLACE_STR_KEY_DIMM         = "\\[vdo_dimm\\]";
    static final String REPLACE_STR_KEY_DIUS         = "\\[vdo_dius\\]";
    static final String REPLACE_STR_KEY_DIUM         = "\\[vdo_dium\\]";
    static final String REPLACE_STR_KEY_DIIS         = "\\[vdo_diis\\]";
    static final String REPLACE_STR_KEY_DIIM         = "\\[vdo_diim\\]";
    static final String REPLACE_STR_KEY_REQUESTER	 = "\\[vdo_requester\\]";
    static final String REPLACE_STR_KEY_APP_DOMAIN	 = "\\[vdo_appDomain\\]";
    static final String REPLACE_STR_KEY_APP_BUNDLE	 = "\\[vdo_appBundle\\]";
    static final String REPLACE_STR_KEY_APP_NAME	 = "\\[vdo_appName\\]";
    static final String REPLACE_STR_KEY_APP_STORE_URL = "\\[vdo_appStoreUrl\\]";
    static final String REPLACE_STR_KEY_CATEGORY	 = "\\[vdo_Category\\]";
    static final String REPLACE_STR_KEY_CB 			 = "\\[vdo_cb\\]";
    static final String REPLACE_STR_KEY_DEVICE_OS_VERSION  = "\\[vdo_deviceosv\\]";
    static final String REPLACE_STR_KEY_DEVICE_MODEL = "\\[vdo_devicemodel\\]";
    static final String REPLACE_STR_KEY_PUBLISHER_DOMAIN  = "\\[vdo_publisherdomain\\]";
    static final String REPLACE_STR_KEY_DEVICE_OS  = "\\[vdo_deviceos\\]";
    static final String REPLACE_STR_KEY_DNT  = "\\[vdo_dnt\\]";
    static final String REPLACE_STR_KEY_DIF  = "\\[vdo_dif\\]";
    static final String REPLACE_STR_KEY_LINEARITY  = "\\[vdo_linearity\\]";

    /**
     * Appended to the configured ad URL in getAdFetchURL; its tokens are filled by
     * createRTBReplaceMap, and [vdo_ua] is matched by REPLACE_STR_KEY_UA below. When no ad request
     * is given, the requester, app, category, publisher domain, pos and ua tokens get no map entry
     * and stay in the URL as literal text.
     */
    static final String URL_EXTRA_REQUEST_PARAM = "&requester=[vdo_requester]&dif=[vdo_dif]"
            + "&ua=[vdo_ua]&cb=[vdo_cb]"
            + "&type=[vdo_type]&appDomain=[vdo_appDomain]"
            + "&appBundle=[vdo_appBundle]&appName=[vdo_appName]"
            + "&appStoreUrl=[vdo_appStoreUrl]&category=[vdo_Category]&dnt=[vdo_dnt]&pos=[vdo_pos]"
            + "&linearity=[vdo_linearity]&publisherdomain=[vdo_publisherdomain]"
            + "&devicemodel=[vdo_devicemodel]&deviceos=[vdo_deviceos]"
            + "&deviceosv=[vdo_deviceosv]";

    final static String AD_FORMAT_INTERSTITIAL = "preappvideo";
    final static String AD_FORMAT_BANNER = "banner";
    private final static String OUTPUT_SDK_VAST = "sdkvast";

    final static String CALLER = "mpsdk";
    final static String TYPE = "app";
    final static String API_VERSION = "mp1.4";
    final static String AD_CONTAINER = "androidWebNot";
    final static String PLAYLIST_VER = "mp1.4";
    final static String REPLACE_STR_KEY_UA = "\\[vdo_ua\\]";
    final static String DIF = "dpid";
    final static String LINEARITY = "1";

    /**
     * Substitution runs before signing so the digest covers the final substituted query text, and
     * the sign token itself is filled last by signUrl.
     */
    static String getAppResolverUrl(String apiKey, Context context) {
        String url = MVDOConstants.URL_APP_RESOLVER;
        Map<String, String> replaceMap = createInitReplaceMap(apiKey, context);
        url = replaceVars(url, replaceMap);
        url = signUrl(url);
        return url;
    }

    /**
     * The base URL comes from resolver configuration under AD_URL_MP_SDK; the RTB step adds its
     * entries to the same map, so one replaceVars pass fills both the configured template and the
     * appended parameters. No signing is done here.
     */
    static String getAdFetchURL(String apiKey, Context context, String targetParams, MVDOAdRequest adrequest) {
        String adUrl = MVDOAppResolverData.getConfiguration(MVDOConstants.AD_URL_MP_SDK);
        adUrl = adUrl + URL_EXTRA_REQUEST_PARAM;
        Map<String, String> replaceMap = createAdFetchReplaceMap(apiKey, context, targetParams);
        replaceMap = createRTBReplaceMap(context, replaceMap, adrequest);
        adUrl = replaceVars(adUrl, replaceMap);
        return adUrl;
    }

    /**
     * A null tracker URL yields null with no map built.
     */
    static String getTrackerURL(String trackerUrl, Context context) {
        String url = null;
        if (trackerUrl != null) {
            Map<String, String> replaceMap = createTrackerReplaceMap(context);
            url = replaceVars(trackerUrl, replaceMap);
            url = signUrl(url);
        }
        return url;
    }

    /**
     * Duration, campaign and ad id have no value for trackers and are sent as "na"; the timestamp
     * is whole seconds, e.g. 1700000000123 ms becomes "1700000000".
     */
    private static Map<String, String> createTrackerReplaceMap(Context context) {
        Map<String, String> replaceMap = new HashMap<String, String>();
        replaceMap.put(REPLACE_STR_KEY_DUR, "na");
        replaceMap.put(REPLACE_STR_KEY_CID, "na");
        replaceMap.put(REPLACE_STR_KEY_ADID, "na");
        replaceMap.put(REPLACE_STR_KEY_TS, Long.valueOf(System.currentTimeMillis() / 1000L).toString());
        replaceMap = createAdIdMap(context, replaceMap);

        return replaceMap;
    }

    /**
     * Builds the fixed ad-fetch values plus the encoded targeting JSON; targetParams must be
     * non-null because equals is called on it.
     */
    private static Map<String, String> createAdFetchReplaceMap(String apiKey, Context context, String targetParams) {
        Map<String, String> replaceMap = new HashMap<String, String>();

        // caller
        replaceMap.put(REPLACE_STR_KEY_CALLER, CALLER);

        // adFormat
        replaceMap.put(REPLACE_STR_KEY_AD_FORMAT, "preroll");
        replaceMap.put(REPLACE_STR_KEY_AK, apiKey);

        // container
        replaceMap.put(REPLACE_STR_KEY_CONTAINER, AD_CONTAINER);
        // HashMap.put replaces existing entries, so this value is overwritten by createAdIdMap at
        // the end whenever that call reaches its put of the device id.
        replaceMap.put(REPLACE_STR_KEY_DEVID, MVDOAdUtil.getDeviceId(context));

        replaceMap.put(REPLACE_STR_KEY_FULLSCREEN, "0");
        replaceMap.put(REPLACE_STR_KEY_SHOW_CLOSE, "1");
        replaceMap.put(REPLACE_STR_KEY_VERSION, API_VERSION);          // hardcoded
        replaceMap.put(REPLACE_STR_KEY_SLEEP_AFTER, "0");
        replaceMap.put(REPLACE_STR_KEY_OUTPUT, OUTPUT_SDK_VAST);       // hardcoded
        // For example {"a":"b"} is sent as %7B%22a%22%3A%22b%22%7D, while "{}" becomes an empty
        // value. UTF-8 is always supported by Java, so the catch is not reached in practice.
        try {
            // an empty JSON object means no target params
            if (!targetParams.equals("{}")) {
                replaceMap.put(REPLACE_STR_KEY_TARGET_PARAMS, URLEncoder.encode(targetParams, "UTF-8"));
            } else {
                replaceMap.put(REPLACE_STR_KEY_TARGET_PARAMS, URLEncoder.encode("", "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }

        replaceMap = createAdIdMap(context, replaceMap);

        return replaceMap;
    }

    /**
     * Adds to and returns the map it is given. Request fields go through getValue, so a missing
     * field is sent as "na" and a present one URL-encoded.
     */
    private static Map<String, String> createRTBReplaceMap(Context context, Map<String,
            String> replaceMap, MVDOAdRequest adrequest) {

        try {
            if (adrequest!=null) {
                replaceMap.put(REPLACE_STR_KEY_REQUESTER, getValue(adrequest.getRequester()));
                replaceMap.put(REPLACE_STR_KEY_APP_DOMAIN, getValue(adrequest.getAppDomain()));
                replaceMap.put(REPLACE_STR_KEY_APP_BUNDLE, getValue(adrequest.getAppBundle()));
                replaceMap.put(REPLACE_STR_KEY_APP_NAME, getValue(adrequest.getAppName()));
                replaceMap.put(REPLACE_STR_KEY_APP_STORE_URL, getValue(adrequest.getAppStoreUrl()));
                replaceMap.put(REPLACE_STR_KEY_CATEGORY, getValue(adrequest.getCategory()));
                replaceMap.put(REPLACE_STR_KEY_PUBLISHER_DOMAIN, getValue(adrequest.getPublisherDomain()));
                // A null ad position is sent as "0"; otherwise the position's toString text is
                // used as is, without encoding.
                if (adrequest.getAdPosition() != null) {
                    replaceMap.put(REPLACE_STR_KEY_POS, adrequest.getAdPosition().toString());
                } else {
                    replaceMap.put(REPLACE_STR_KEY_POS, "0");
                }

                replaceMap.put(REPLACE_STR_KEY_UA, getValue(adrequest.getUserAgent()));
            }

            // These entries are set whether or not an ad request was given; the cache-buster is
            // the current time in whole seconds.
            replaceMap.put(REPLACE_STR_KEY_DIF, DIF);
            replaceMap.put(REPLACE_STR_KEY_CB, Long.valueOf(System.currentTimeMillis() / 1000L).toString());
            replaceMap.put(REPLACE_STR_KEY_TYPE, TYPE);
            replaceMap.put(REPLACE_STR_KEY_LINEARITY, LINEARITY);
            replaceMap.put(REPLACE_STR_KEY_DEVICE_OS, "android");
            try {
                replaceMap.put(REPLACE_STR_KEY_DEVICE_MODEL, URLEncoder.encode(Build.MODEL, "UTF-8"));
                replaceMap.put(REPLACE_STR_KEY_DEVICE_OS_VERSION, URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return replaceMap;
    }

    /**
     * Every map entry replaces all matches of its key; HashMap gives no fixed order, so results
     * must not depend on one replacement feeding another. Tokens with no entry are left as they
     * are, and both the input and result are logged.
     */
    private static String replaceVars(String in, Map<String, String> replacementMap) {
        String out = in;
        for (String key : replacementMap.keySet()) {
            MVDOAdUtil.log(LOG_TAG, "Replacing Variables " + key +" to " + replacementMap.get(key));
            out = out.replaceAll(key, replacementMap.get(key));
        }
        MVDOAdUtil.log("Elmelia Replacing", in + " converted to " + out);
        return out;
    }

    /**
     * Fills the device id and do-not-track flag. A null advertising id falls back to the device
     * id; limit-ad-tracking on gives dnt "1". If the lookup throws for any reason, the device id
     * is used and dnt is "0".
     */
    private static Map<String, String> createAdIdMap(Context context, Map<String, String> replaceMap) {
        AdvertisingIdClient.Info adInfo;
        String id;
        boolean isLAT;
        try {
            // The advertising ID lookup is a blocking call and throws when the service is
            // unavailable, which the catch below turns into the fallback values.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            id = adInfo.getId();
            if (id == null) {
                id = MVDOAdUtil.getDeviceId(context);
            }
            isLAT = adInfo.isLimitAdTrackingEnabled();
            replaceMap.put(REPLACE_STR_KEY_DEVID, id);
            replaceMap.put(REPLACE_STR_KEY_DNT, isLAT?"1":"0");
        } catch (Exception e){
            replaceMap.put(REPLACE_STR_KEY_DEVID, MVDOAdUtil.getDeviceId(context));
            replaceMap.put(REPLACE_STR_KEY_DNT, "0");
            e.printStackTrace();
        }
        return replaceMap;
    }

    /**
     * Turns digest bytes into lowercase hex, two characters per byte; masking with 0xff makes byte
     * -1 read as 255 and give "ff", and the padding turns 0x0A into "0a" because toHexString drops
     * the leading zero.
     */
    private static String convertDigest(byte[] bytes) {
        StringBuffer hash = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xff) < 0x10) {
                hash.append("0");
            }
            hash.append(Integer.toHexString(bytes[i] & 0xff));
        }
        return hash.toString();
    }

    /**
     * Signs the text between '?' and "&t=": for "x?a=1&t=[vdo_sign]" queryStart is 2,
     * signParamStart is 5, so "a=1" plus the fixed suffix is hashed. If the URL has no "&t=" after
     * the query start, md5 stays empty and the sign token is replaced by an empty string. Only the
     * first sign token is replaced.
     */
    private static String signUrl(String url) {
        int queryStart = url.indexOf('?') + 1;
        int signParamStart = url.indexOf("&t=");
        String md5 = "";
        // A missing '?' makes queryStart 0, and a missing "&t=" makes signParamStart -1, which
        // this check rejects.
        if (queryStart >= 0 && queryStart < url.length() && signParamStart > queryStart && signParamStart < url.length()) {
            String signedText = url.substring(queryStart, signParamStart) + "test string to check logging";
            try {
                MessageDigest algorithm = MessageDigest.getInstance("MD5");
                algorithm.reset();
                algorithm.update(signedText.getBytes());
                byte[] digest = algorithm.digest();
                md5 = convertDigest(digest);
                MVDOAdUtil.log(LOG_TAG, "substr:" + signedText + ". md5:" + md5 + ". str:" + url);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while creating digest");
            }
        }
        MVDOAdUtil.log(LOG_TAG, url + " converted to " + url.replaceFirst(REPLACE_STR_KEY_SIGN, md5));
        return url.replaceFirst(REPLACE_STR_KEY_SIGN, md5);
    }

    /**
     * Builds the resolver values: playlist version, encoded "A_"-prefixed device model, ad id and
     * dnt, network type, session start, elapsed time, OS release and API key. The log lines only
     * report the same values and have no effect on the map.
     */
    private static Map<String, String> createInitReplaceMap(String apiKey, Context context) {
        Map<String, String> replaceMap = new HashMap<String, String>();
        MVDOAdUtil.log(LOG_TAG, Build.VERSION.RELEASE);
        MVDOAdUtil.log(LOG_TAG, "network type = " + MVDONetworkManager.getNetworkType(context));
        MVDOAdUtil.log(LOG_TAG, "StartTime = " + MVDOAdUtil.getStartTimeSec(context));
        MVDOAdUtil.log(LOG_TAG, "Duration " + (System.currentTimeMillis() / 1000L - MVDOAdUtil.getStartTimeSec(context)));
        replaceMap.put(REPLACE_STR_KEY_VER, PLAYLIST_VER);
        try {
            replaceMap.put(REPLACE_STR_KEY_DEVTYPE, URLEncoder.encode("A_" + Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        replaceMap = createAdIdMap(context, replaceMap);

        replaceMap.put(REPLACE_STR_KEY_NT, MVDONetworkManager.getNetworkType(context));
        replaceMap.put(REPLACE_STR_KEY_ST, "" + MVDOAdUtil.getStartTimeSec(context));
        // Elapsed seconds since the stored start time, e.g. start 1000 and now 1600 gives "600".
        replaceMap.put(REPLACE_STR_KEY_DUR,
                "" + (System.currentTimeMillis() / 1000L - MVDOAdUtil.getStartTimeSec(context)));

        replaceMap.put(REPLACE_STR_KEY_OS, Build.VERSION.RELEASE);
        replaceMap.put(REPLACE_STR_KEY_AK, apiKey);
        return replaceMap;
    }

    /**
     * Maps null to "na" and anything else to its UTF-8 URL encoding, so spaces become '+' and
     * reserved characters are percent-encoded.
     */
    private static String getValue(String valueStr) {
        String result = "na";
        try {
            result = valueStr == null ? "na" : URLEncoder.encode(valueStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }
}
