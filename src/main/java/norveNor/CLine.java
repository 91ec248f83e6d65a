/*
 * Checks whether a messaging app is installed by its package name, and hands it text through a
 * msg/text view URI.
 */
package norveNor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

public class CLine {
	//LINEのインストール確認
	public static boolean IsInstalled(){
		boolean result = false;
        PackageManager packageManager = dqActivity.activityRef.get().getPackageManager();
        // A NameNotFoundException from the lookup means the package is absent, so false is
        // returned.
        try {
        	// LINEパッケージの情報取得に成功した時true
			packageManager.getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
			result = true;
		} catch (NameNotFoundException e) {
	        result = false;
		}
        return result;
	}
	//テキスト送信
	public static boolean SendText(String msg) {
		boolean result = false;
		try {
			Intent it = new Intent();   
			it.setAction(Intent.ACTION_VIEW);
			// The message is appended to the URI as given; any exception from starting the
			// activity is swallowed and reported as false.
			it.setData(Uri.parse("line://msg/text/"+msg));
			dqActivity.activityRef.get().startActivity(it);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
}
