/*
 * Registers the device for Google Cloud Messaging and turns incoming push messages into status-bar
 * notifications. StartRegistration checks Google Play services, then getregId posts an AsyncTask
 * to the UI thread. That task registers with SENDER_ID in the background, saves the registration
 * id under REG_ID in the default preferences and passes it to native code with the handle given to
 * Initialize. On the receiving side, GcmBroadcastReceiver hands each GCM intent to
 * GcmIntentService while holding a wake lock, and the service releases it when done.
 */
package norveNor;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class CPushNotificationRegister {

    public class Settings {
        // これは「Google APIs」の「プロジェクト番号」です。
        static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    }
    private static final String REGID_KEY = "REG_ID";
    private static final String VER_KEY = "VER_KEY";

	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Native handle set by Initialize and passed back in onRegistCompleted; it stays 0 until
     * Initialize runs.
     */
    static long cppinstance;
    static AsyncTask<Void, Void, String> registtask = null;
    static GoogleCloudMessaging gcm = null;
    static String regid = "";

	static void Initialize( long cppinstance_ ) {
		cppinstance = cppinstance_;
	}
	static void Finalize() {
	}

	/**
	 * GoogleGooglePlayが使えるかチェックします
	 */
	private static boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(dqActivity.activityRef.get());
	    // A user-recoverable failure also shows Play services' own error dialog; in either failure
	    // case registration does not start.
	    if (resultCode != ConnectionResult.SUCCESS) {
	    	if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			            GooglePlayServicesUtil.getErrorDialog(resultCode, dqActivity.activityRef.get(),
					PLAY_SERVICES_RESOLUTION_REQUEST).show();
			        }
			        return false;
		    }
		    return true;
	}
  
    private static boolean IsChangeVersion() {
        // SharedPreferencesはアプリの保存領域です。
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(dqActivity.activityRef.get());
    	// -1 when nothing is stored yet, so a first call reports a change.
    	int version = pref.getInt(VER_KEY, -1);
    	
        PackageManager pm = dqActivity.activityRef.get().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(dqActivity.activityRef.get().getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        
        int package_version = pi.versionCode;
    
    	// ローカル保存のバージョンがアップデートされた場合のみ次へ進む
        if (package_version == version) {
            return false;
        } else {
    		// Storing the new version code makes the next call return false until the package
    		// version changes again.
    		version = package_version;
    		pref.edit().putInt(VER_KEY, version).commit();
    		return true;
        }
    }

	public static void StartRegistration() {
		regid = "";
		boolean bChangeReg=true;
			
		if ( bChangeReg ) {
			// Google PlayService ファームウェアチェック
			if (checkPlayServices()) {
				getregId();
			} 
		}
		else {
			onRegistCompleted(cppinstance,regid);
		}
	}
	public static void getregId(){
	    //AsyncTaskを利用し非同期にします。
		dqActivity.activityRef.get().runOnUiThread(new Runnable() {
			public void run() {
			    //AsyncTaskを利用し非同期にします。
			    registtask = new AsyncTask<Void, Void, String>() {
			    	@Override
			    	//別スレッドで処理させる内容です。
			    	protected String doInBackground(Void... params) {
				        // The GoogleCloudMessaging instance is created once and kept in the static
				        // field for later registrations.
				        if (gcm == null) {
				            gcm = GoogleCloudMessaging.getInstance(dqActivity.activityRef.get());
				        }
				        try {
				            // 登録IDを取得
					        regid = gcm.register(Settings.SENDER_ID);	
	    					//保存領域に登録IDを保存
					        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(dqActivity.activityRef.get());
						    pref.edit().putString(REGID_KEY, regid).commit();
					        //非同期処理の結果は呼び元にそのまま通知できます。
			    			onRegistCompleted(cppinstance,regid);
				        }
				        catch (IOException e) {
				            // On an IOException nothing is saved and the native callback is not
				            // called.
				            e.printStackTrace();
				        }
				        return null;
			    	}
				    protected void onPostExecute() {
				    	regid = null;
				    }
				};
				//AsyncTaskスレッドを実行します。
				registtask.execute(null, null, null);
			}
		});
	}
    

	
    static native void onRegistCompleted( long cppinstance, String regId );  
    public static class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            // 受け取ったIntentでGcmIntentServiceを起動
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }
    
    public static class GcmIntentService extends IntentService {

        /**
         * The string given to the superclass names the IntentService's worker thread.
         */
        public GcmIntentService() {
            // [自作ブロック] プロジェクト番号をここに挿入.
            super(Settings.SENDER_ID);
        }

        @Override
        protected void onHandleIntent( Intent intent) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // GCMのメッセージなのでGCMクライアントのgetMessageTypeを利用.
            String messageType = gcm.getMessageType(intent);
            // An intent with no extras is only acknowledged; of the message types, only a regular
            // message produces a notification, built from its message extra.
            if (!extras.isEmpty()) {  // 送信エラーのチェック
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // 送信エラー
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equalsIgnoreCase(messageType)) {
                // メッセージが削除された場合の処理(Google Play Serviceが持つ)
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    String data = extras.getString("message");
                    // Notificationの表示を行う
                    sendNotification(data);
                }
            }
            // メッセージを受け取ったことをレポートする
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }

        // Notificationの表示を行う
        private void sendNotification(String msg) {
        	PackageManager pm = getPackageManager();
			ApplicationInfo ai = getApplicationInfo();

			NotificationManager notim = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// This Notification only supplies the current time to the builder below.
			Notification notif = new Notification(ai.icon,msg,System.currentTimeMillis());

			Intent intent = pm.getLaunchIntentForPackage(getPackageName());
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

			notif = new Notification.Builder(getApplicationContext()).setSmallIcon(ai.icon).setTicker(msg).setWhen(notif.when).setContentTitle(ai.loadLabel(pm)).setContentText(msg).setContentIntent(pi).build();
			// DEFAULT_ALL adds the default sound, vibration and lights.
			notif.defaults = Notification.DEFAULT_ALL ; 
			// The app icon resource id serves as the notification id, so each new push replaces
			// the previous one.
			notim.notify(ai.icon, notif);
        }
    }
	
}
