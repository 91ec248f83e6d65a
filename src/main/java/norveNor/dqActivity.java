/*
 * Hosts a full-screen OpenGL surface whose rendering, touch input and lifecycle events are
 * forwarded to a native library, and exposes Java services (HTTP requests, files, zip extraction,
 * dialogs, ads, clipboard, device info) that the native side can call back into. onCreate builds
 * the layout, installs this activity as the GL renderer and initialises the ad and tracking SDKs.
 * The UI thread drives pause, resume and the exit dialog, while the GL thread draws frames and
 * runs the exit. The two threads coordinate through the mSurfaceCreated, mOnSuspend and
 * mApplicationFinish flags.
 */
package norveNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.quanemex.sdk.QuanemexJniLoginActivity;
import com.quanemex.sdk.core.QuanemexCore;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.conn.util.InetAddressUtils;

/*
 * サンプルアクティビティ
 */
public class dqActivity extends Activity implements GLSurfaceView.Renderer {
	private final String LOG_TAG = "quanemex";
	
	/**
	 * Passed to AdColony.configure in onCreate; the zone id is also used by ShowAdColonyVideo to
	 * build each video ad.
	 */
	private final String AD_COLONY_APP_ID = "ADCOLONY_APP_ID";
	private final String AD_COLONY_ZONE_ID = "ADCOLONY_ZONE_ID";
	
	private final String UNITY_ADS_ID = "UNITY_ADS_GAME_ID";
	
	private final String VUNGLE_APP_ID = "VUNGLE_APP_ID";
	
	private final String ELMELIA_ID = "ELMELIA_APP_ID";
	
	public static final boolean LOG_ENABLED = false;

    static {
        // Runs when the class is initialised, before onCreate, so every native method declared
        // below is bound before the first lifecycle or GL callback can reach it.
        System.loadLibrary("norveNorAndroid");
    }

    /**
     * Static weak reference, set in onCreate, that lets the static CheckSuperUser reach a
     * PackageManager without keeping a finished activity alive; get() returns null once the
     * activity has been collected.
     */
    public static WeakReference<dqActivity> activityRef = null;
    /**
     * Created in onCreate with this activity as renderer, so onSurfaceCreated, onSurfaceChanged
     * and onDrawFrame all run on the GL thread rather than the UI thread.
     */
    GLSurfaceView mGLSurfaceView;
    private Activity mActivity;
    private CHttpAccess mAsyncGet;
    private ProgressDialog mProgress;
    private ProgressDialog mUnzipProgress;
    private boolean mIsInitScreenSize;
    private List<IActivityResultHandler> mActivityResultHandlers;
    private RelativeLayout mBaseLayout;
    /**
     * Set on the GL thread when the surface exists; it gates the native focus callbacks and frame
     * drawing so native code is not called before its surface is ready or after onApplicationEnd.
     */
    private boolean mSurfaceCreated;
    /**
     * Set by the OK button of the exit dialog on the UI thread and consumed by onDrawFrame on the
     * GL thread, which performs the actual shutdown.
     */
    private boolean mApplicationFinish;
    /**
     * True from onPause until the screen is actually usable again, either in onResume with no lock
     * or after the unlock broadcast; while true onDrawFrame skips drawing.
     */
    private boolean mOnSuspend = false;
    /**
     * Records whether mReceiver is registered, so onPause unregisters it only after onResume has
     * registered it.
     */
    boolean mRegistReceiver = false;
    

    
    /**
     * Returns true at the first of six checks that succeeds, in the order shown, and false only
     * when all of them fail or /default.prop cannot be read.
     */
    static boolean CheckSuperUser() {
        // 1. "su"コマンドを実行してみる
        try {
            // Starting the process counts as success by itself; it is destroyed at once, and an
            // IOException here means no su binary could be launched.
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();
            return true;
        } catch (IOException ex) {
            // 停止
        }
        
        // 2. SuperSUがインストールされていれば管理アプリがインストールされているはず
        try {
            // Requires onCreate to have set activityRef first.
            PackageManager packageManager = activityRef.get().getPackageManager();
            packageManager.getApplicationInfo("eu.chainfire.supersu", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // 停止
        }
        
        // 3. Superuserアプリのインストール確認
        try {
            PackageManager packageManager = activityRef.get().getPackageManager();
            packageManager.getApplicationInfo("com.noshufou.android.su", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // 停止
        }
        
        // 4. Superuser.apkファイルの存在確認
        File f = new File("/system/app/Superuser.apk");
        if (f.exists()) {
            return true;
        }
        
        // 5. suコマンドの存在確認
        if (new File("/system/bin/su").exists() ||
            new File("/system/xbin/su").exists() ||
            new File("/sbin/su").exists()) {
            return true;
        }
        
        // 6. root_propからチェック
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader( new FileReader( "/default.prop" ));
            // Lines beginning with "#" are skipped, and each other line must equal one of the
            // three settings exactly: "ro.debuggable=1" matches, but "ro.debuggable = 1" does not.
            for ( String line = null; ( line = reader.readLine() ) != null; )
            {
                if ( line.startsWith( "#" )){
                    continue;
                }
                if ( line.equals( "ro.secure=0" )
                        || line.equals( "ro.debuggable=1" )
                        || line.equals( "persist.service.adb.enable=1" ) )
                        return true;
            }
        }
        catch ( IOException ioe )
        {
            //ファイルがなければFalseを返す
            return false;
        }
        finally
        {
            try
            {
                if ( reader != null )
                {
                    reader.close();
                }
            }
            catch ( IOException ioe )
            {
            }
        }
        // Reached when the whole file was read without a matching line.
        return false;
    }
    
    /**
     * Handlers run in the order they were added; adding the same handler twice makes it run twice
     * per result.
     */
    public void AddActivityResultHandler(IActivityResultHandler actResHandler){
    	mActivityResultHandlers.add(actResHandler);
    }
    
    /**
     * List.remove(Object) removes only the first matching entry, so a handler added twice must be
     * removed twice.
     */
    public void RemoveActivityResultHandler(IActivityResultHandler actResHandler){
    	mActivityResultHandlers.remove(actResHandler);
    }
    
    public RelativeLayout GetViewGroup(){
    	return mBaseLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	//バージョンのための情報保存
    	FileOutputStream out=null;
    	// Writes "1.0.0" to app_version.dat in the app's files directory on every launch,
    	// replacing the previous content; any failure is dropped after the stream is closed.
    	try {
    			// ファイルをオープンします
    			out = getApplicationContext().openFileOutput("app_version.dat",
    			Context.MODE_WORLD_READABLE);
    			// 書き込み処理
    			String data = "1.0.0";
    			out.write(data.getBytes(), 0, data.getBytes().length);
    			out.close();
    	 
    	}
    	catch (Exception e) {
    		// ファイルクローズ
    		if (out != null) {
    			try{
    					out.close();
    			}
    			catch(Exception ignore){}
    		}
    	}

        // Reset here because the GL callbacks that set these flags can only start after the
        // renderer below is installed.
        mIsInitScreenSize = false;
    	mSurfaceCreated = false;
    	mApplicationFinish = false;

    	//アクティビティに結果が戻ってきたときに呼ばれるイベントハンドラ登録用ハンドラリスト
        mActivityResultHandlers = new ArrayList<IActivityResultHandler>();

        // layout
        mBaseLayout = new RelativeLayout(this);
        // The root layout gets id 1 and a black background, and fills the window; GetViewGroup
        // hands it out so other views can be layered over the GL surface.
        mBaseLayout.setId(1);
        mBaseLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        mBaseLayout.setLayoutParams(
        		new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mGLSurfaceView = new GLSurfaceView(this);
        // setRenderer starts the GL thread, which will call this activity's renderer methods once
        // the surface is attached by setContentView.
        mGLSurfaceView.setRenderer(this);
        mBaseLayout.addView(mGLSurfaceView);
       
        setContentView(mBaseLayout);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);	//これで音を鳴らしている状態でも、BGMが鳴りなるはず。


        // Must be set before CheckSuperUser is called, since that method dereferences it.
        activityRef = new WeakReference<dqActivity>(this);

        // Computes a SHA-1 digest of each signing certificate and Base64-encodes it; the result
        // only reaches the nested Log class, whose methods are empty.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                                           PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        
        // Reports one tracking event on each onCreate, so a recreated activity (for example after
        // rotation) sends it again.
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
        Adjust.trackEvent(adjustEvent);
        
		// The same unityAdsListener is set again in onResume via setListener, together with
		// changeActivity, so the SDK keeps pointing at the current instance.
		UnityAds.init(this, UNITY_ADS_ID, unityAdsListener);
		//動作をデバッグする場合はtrue
		UnityAds.setDebugMode(false);
		//動作をテストする場合はtrue
		UnityAds.setTestMode(false);
		
		// AdColony gets the app and zone ids here; adColonyAdAvailabilityListener is registered
		// for availability changes but has an empty body.
		AdColony.configure(this, "version:1.0,store:google", AD_COLONY_APP_ID, AD_COLONY_ZONE_ID );
		AdColony.addAdAvailabilityListener(adColonyAdAvailabilityListener);
		
        // vunglePub is the SDK singleton; its listeners are cleared again in onDestroy.
        vunglePub.init(this, VUNGLE_APP_ID);
        vunglePub.setEventListeners(vungleListener);
        
    }

    /**
     * Choosing OK only sets mApplicationFinish, and the app ends on the next drawn frame in
     * onDrawFrame; setCancelable(false) keeps Back or an outside tap from dismissing the dialog.
     */
    public void ShowAppExitDialog(){
        String message = "Exit?";
        String ok = "OK";
        String cancel = "Cancel";
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mApplicationFinish = true;
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Only the Back key is consumed; any other key returns false without calling super, so it is
     * reported as unhandled.
     */
    public boolean onKeyDown(int keycode, KeyEvent ev) {
    	boolean was_handled = false;
    	if( keycode == KeyEvent.KEYCODE_BACK ){
    		ShowAppExitDialog();
    		was_handled = true;
    	}
    	return was_handled;
    }

    /**
     * Always returns true so the view keeps receiving the rest of each gesture, and pointers are
     * reported to native code by their stable pointer id, not their index.
     */
    public boolean onTouchEvent (MotionEvent ev) {
    	int eventAction = ev.getActionMasked();
    	int count = ev.getPointerCount();

    	// Every pointer is visited, but for down and up events only the pointer that changed is
    	// reported. For example, when a second finger lands, ACTION_POINTER_DOWN has actionIndex
    	// 1, so only the id at index 1 goes to onTouchesBegan.
    	for( int ii=0; ii < count; ++ii ){
        	int id = ev.getPointerId(ii);
    		float x = ev.getX(ii);
    		float y = ev.getY(ii);

    		switch (eventAction) {
    	    	case MotionEvent.ACTION_DOWN:
    			case MotionEvent.ACTION_POINTER_DOWN: {
                    if( id == ev.getPointerId(ev.getActionIndex()) ){
                    	onTouchesBegan(id, x, y);
                    }
                    break;
    			}

                case MotionEvent.ACTION_MOVE: {
                    // A move event carries all active pointers, so each one is reported as moved.
                    onTouchesMoved(id, x, y);
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if( id == ev.getPointerId(ev.getActionIndex()) ){
                        onTouchesEnded(id, x, y);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL: {
                    onTouchesCancelled(id, x, y);
                    break;
                }
            }
    	}

        // Returning true marks the event as consumed.
        return true;
    }

    //Java⇒C++⇒Java　コールバック　ここから --------------------------------------------------------

    /**
     * タッチイベント　アプリがフォーカスを得ている時に押すとコール
     * 引数 id 複数のタッチを検出するためのID
     * 引数 x x座標
     * 引数 y y座標
     */
    private native void onTouchesBegan(int id, float x, float y);

    /**
     * タッチイベント　アプリがフォーカスを得ている時に動かすとコール
     * 引数 id 複数のタッチを検出するためのID
     * 引数 x x座標
     * 引数 y y座標
     */
    private native void onTouchesMoved(int id, float x, float y);

    /**
     * タッチイベント　アプリがフォーカスを得ている時に放すとコール
     * 引数 id 複数のタッチを検出するためのID
     * 引数 x x座標
     * 引数 y y座標
     */
    private native void onTouchesEnded(int id, float x, float y);

    /**
     * タッチイベント　タッチイベントがキャンセルされたらコール
     * 引数 id 複数のタッチを検出するためのID
     * 引数 x x座標
     * 引数 y y座標
     */
    private native void onTouchesCancelled(int id, float x, float y);

    /**
     * サーフェスの作成が終わったらコール
     */
    private native void onNdkSurfaceCreated();

    /**
     * サーフェスの大きさが変更されたらコール　画面回転等で呼ばれる
     * 引数 width サーフェス幅
     * 引数 height サーフェス高さ
     */
    private native void onNdkSurfaceChanged(int width, int height);

    /**
     * サーフェスの1フレーム描画をコール
     */
    private native void onNdkSurfaceDrawFrame();

    /**
     * アクティビティが一時停止した時（onPause）にコール
     */
    private native void onApplicationLostFocus();

    /**
     * アクティビティが前面に来た時（onResume、画面ロック解除後）にコール
     */
    private native void onApplicationGainedFocus();

    /**
     * アプリの終了を通知
     * <p>
     * 終了ダイアログでOKが押された後、終了前の後片付けを行わせる
     */
    private native void onApplicationEnd();

    /**
     * Activityの終了を通知
     */
    private native void endActivity();

    private native void UploadTexture(int texture, Bitmap bitmap);


    /**
     * Passes the game id and code strings to the login flow; the result does not come back through
     * this method.
     */
    public void QuanemexLogin(){
		Log.i("quanemex", "Quanemex Login");
		QuanemexJniLoginActivity.login(this, "QUANEMEX_GAME_ID", "QUANEMEX_GAME_CODE", true);
		Log.i("Quanemex","Login called2.");
		Log.i("Quanemex","Login called3.");
	}

	public String GetQuanemexAccessToken(){
		Log.i("Quanemex","GetQuanemexAccessToken Start");
		// Returns whatever token QuanemexCore currently holds, which depends on a login having
		// completed first.
		String accesstoken = QuanemexCore.getInstance().getToken();
	    Log.i("Quanemex","GetQuanemexAccessToken AccessToken obtained");
	    return accesstoken;
	}

	/**
	 * True if either QuanemexCore flag is set.
	 */
	public boolean GetQuanemexIsQuanemexAccount(String tempchar){
		Log.i("Quanemex","GetQuanemexIsQuanemexAccount Start");
		return QuanemexCore.getInstance().isPlayByQuanemex() || QuanemexCore.getInstance().isLoad();
	}


    public Object GetAssetManager(){
    	return getAssets();
    }

    /**
     * Builds and starts the CHttpAccess on the UI thread with the request number and URL; this
     * method behaves the same as BeginHttpConnection_GET.
     */
    public void BeginHttpConnection(final int request, final String url){
    	runOnUiThread(new Runnable(){
    		public void run(){
    			CHttpAccess get = new CHttpAccess(request);
    			get.execute( url );    			
    		}
    	});
    }

    public void BeginHttpConnection_GET(final int id, final String url){
    	runOnUiThread(new Runnable(){
    		public void run(){
    			CHttpAccess get = new CHttpAccess(id);
    			get.execute( url );
    		}
    	});
    }

    // POSTはURLとボディを渡す
    public void BeginHttpConnection_POST(final int id, final String url, final String body){
    	// Same as the GET variant, except the body string is passed to execute as a second
    	// argument after the URL.
    	runOnUiThread(new Runnable(){
    		public void run(){
    			CHttpAccess post = new CHttpAccess(id);
    			post.execute( url, body );
    		}
    	});
    }

    public String GetPackageName(){
    	return this.getPackageName();
    }

    /**
     * The trailing "/" lets callers append a file name directly, as UnzipDataFile's outPath
     * requires.
     */
    public String GetStoragePath(){
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    public boolean IsExist(String dname){
    	File f = new File(dname);
		return f.exists();
    }

    /**
     * Returns true only when the folder did not exist and mkdirs created it. For example, an
     * existing "a/b" returns false, and a new "a/b/c" returns true once all missing parents are
     * made; any exception also gives false.
     */
    public boolean makeDir(String dname)
	  {
		boolean  created = false;
		try
		  {
			File f = new File(dname);
			if (f.exists() == false)
			{
				boolean isSuccess;
				isSuccess = f.mkdirs();
				if (isSuccess)
				{
					created = true;
				}
			}
		  }
		catch(Exception e)
		  {
		  }
		return created;
	  }

    public void makeimage(Bitmap bmp, String fname) {
		// 取り出したBitmapをファイル内に書き出す
		try {
			FileOutputStream fos = this.openFileOutput(fname,MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect. The file goes into the
			// app's private files directory under fname, and any failure is dropped.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}



    /**
     * Entry names are appended directly to outPath, so outPath must end with a separator. For
     * example, "data/" + "a.bin" gives "data/a.bin", but "data" + "a.bin" gives "dataa.bin". Folders
     * named by the entries are created. Any exception ends the extraction at that entry and is
     * thrown to the caller; files already written are kept.
     */
    public void UnzipDataFile(String zipfile, String outPath, String password) throws IOException{
        File srcFile = new File(zipfile);
        ZipFile   zf;
        try {
        	// Opening the archive once only reads its directory; errors here are logged and do not
        	// stop the extraction below, which streams the file again with ZipInputStream.
        	zf = new ZipFile(srcFile);
        	zf.size();
        	zf.close();
        } catch(ZipException e) {
        	Log.d(LOG_TAG,e.toString());
        } catch(IOException e) {
        	Log.d(LOG_TAG,e.toString());
        }

        System.gc();

        // One 512 KB buffer is reused for every entry, so memory use does not grow with the number
        // of files.
        byte[]    working_buff = new byte[512 * 1024]; //一度に約512KBを読み込む
        ZipInputStream     in;
        try {
        	in = new ZipInputStream(new FileInputStream(zipfile));// ZIPファイル
        	ZipEntry       ze;
            while ((ze = in.getNextEntry()) != null) {
            	FileOutputStream fos;
            	Log.d(LOG_TAG,"OutputFile : " + ze.getName() );
            	// The path check compares canonical paths. For example, with outPath "data/", the
            	// entry "../x" resolves outside "data", so it is closed and skipped without
            	// writing or counting toward progress.
            	String outputfile = outPath + ze.getName();
            	// 出力先ディレクトリの外へ書き出すエントリは飛ばす
            	if (!new File(outputfile).getCanonicalPath().startsWith(new File(outPath).getCanonicalPath() + File.separator)) {
            		in.closeEntry();
            		continue;
            	}
            	// A folder entry only creates its folder; a file's parent folders are created first.
            	if (ze.isDirectory()) {
            		new File(outputfile).mkdirs();
            		in.closeEntry();
            		continue;
            	}
            	// Entries can arrive without their folder entries, so a file's parent folders are
            	// made before it is opened.
            	new File(outputfile).getParentFile().mkdirs();
            	fos = new FileOutputStream(outputfile);// ファイル出力
                // Copies the current entry until read returns -1, which marks the end of that
                // entry rather than the end of the archive.
                while (true) {
                	int   read_siz = in.read(working_buff);
                    if (read_siz == -1) break;
                    fos.write(working_buff, 0, read_siz);
                }
                in.closeEntry();
                fos.close();
        		//書き出せたら、進捗を進行
        		if (mUnzipProgress != null) {
        			// Advances the progress bar by one for each file written; folder and skipped
        			// entries do not move it.
        			mUnzipProgress.incrementProgressBy(1);
        		}
        		System.gc();
            }
            in.close();
        }catch (FileNotFoundException e) {
        	Log.d(LOG_TAG,e.toString());
        	// The exception is logged and rethrown, so callers see the failure; entries written
        	// before it stay on disk.
        	throw e;
        }catch (Exception e) {
        	Log.d(LOG_TAG,e.toString());
        	throw e;
        }
        System.gc();
    }

    /*
     * @see 端末のIPアドレスを返す。
     * IPV4のみ対応
     */
    public String GetDeviceIpAddress()
    {        
		try {
		    // Walks interfaces and their addresses in enumeration order and returns the first
		    // address that is both non-loopback and IPv4.
		    for (Enumeration<NetworkInterface> netIFs = NetworkInterface.getNetworkInterfaces(); netIFs.hasMoreElements();) {
		        NetworkInterface netIF = netIFs.nextElement();
		        for (Enumeration<InetAddress> ipAddrs = netIF.getInetAddresses(); ipAddrs.hasMoreElements();) {
		            InetAddress ip = ipAddrs.nextElement();
		            if(ip.isLoopbackAddress() == false && InetAddressUtils.isIPv4Address(ip.getHostAddress()) == true){
		                return ip.getHostAddress();
		            }
		        }
		    }
		} catch (SocketException e) {
		    e.printStackTrace();
		}
		// Returned when no such address exists or the interfaces could not be listed.
		return null;
    }

    public void StartIndicator(){
    	this.runOnUiThread(new Runnable(){
    		public void run(){
    			// Does nothing while a dialog is already showing, so repeated calls create only
    			// one spinner. The dialog is shown on mActivity when that is set, otherwise on
    			// this activity.
    			if(mProgress == null){
    				mProgress = new ProgressDialog(mActivity != null ? mActivity : dqActivity.this); 
    				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
    				mProgress.setMessage("Connecting");
    				mProgress.setCancelable(false);
    				mProgress.show();
    			}
    		}
    	});
    }

    public void EndIndicator(){
    	this.runOnUiThread(new Runnable(){
    		public void run(){
    			// Start and End are both posted to the UI thread in call order, so an End that
    			// follows a Start always finds the dialog Start created.
    			if(mProgress != null){
    				mProgress.dismiss();
    			}
    			mProgress = null;
    		}
   		});
    }
    @Override
    public void onActivityResult(int reqcode, int result, Intent intent) {
        super.onActivityResult(reqcode, result, intent);

        // Handlers are tried in registration order, and the first one that returns true stops the
        // rest from running.
        Iterator<IActivityResultHandler> iterator = mActivityResultHandlers.iterator();
        
        //ハンドラ登録されているところまで呼び出す。
        while(iterator.hasNext()){
        	//trueを返すとその後のハンドラは呼び出さない。
        	if(iterator.next().handleActivityResult(reqcode, result, intent)){
        		break;
        	}
        }
    }

    
    @Override
    public void onPause() {
    	Log.i(LOG_TAG,"onPause");

    	// Native code is told about the focus loss only after a surface exists.
    	if(mSurfaceCreated){
    		onApplicationLostFocus();
    	}

    	//サスペンド状態にする
    	mOnSuspend = true;
    	// Stops the GL thread; it restarts only through mGLSurfaceView.onResume in onResume or
    	// mReceiver.
    	mGLSurfaceView.onPause();
        
    	// Undoes a registration made by onResume while the screen was locked.
    	if(mRegistReceiver){
    		unregisterReceiver(mReceiver);
    		mRegistReceiver = false;
    	}
    	
        super.onPause();
        AdColony.pause();
        vunglePub.onPause();
    }


    @Override
    public void onResume() {
    	Log.i(LOG_TAG,"onResume");
        //画面ロック時のスリープ復帰処理を登録
        boolean isScreenLock = ((KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

        // While the keyguard is up, rendering stays paused and mOnSuspend stays true; mReceiver
        // resumes both once the user unlocks.
        if(isScreenLock) {
        	//スクリーンロック中
        	Log.i(LOG_TAG,"ScreenLock");
        	IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        	registerReceiver(mReceiver, filter);
        	mRegistReceiver = true;
        }
        else {
        	//スクリーンロックされてない
        	Log.i(LOG_TAG,"Screen NoLock");

        	// Cleared before the GL thread restarts so that the first frame after resume is drawn.
        	mOnSuspend = false;
    		if(mSurfaceCreated){
    			onApplicationGainedFocus();
    		}

    		mGLSurfaceView.onResume();
        }
        
        // The SDK resume calls run on every resume, whether or not the screen is locked.
        super.onResume();
		UnityAds.changeActivity(this);
		UnityAds.setListener(unityAdsListener);
        AdColony.resume(this);
        vunglePub.onResume();
    }
    
	

    /**
     * Handles only ACTION_USER_PRESENT, the unlock that onResume waited for, and repeats the
     * unlocked branch of onResume: native focus notice, suspend flag cleared, GL thread restarted.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		Log.d(LOG_TAG,"mReceiver received : " + action);
        	if ( action.equals ( Intent.ACTION_USER_PRESENT )) {
        		if(mSurfaceCreated){
        			onApplicationGainedFocus();
        		}
        		mOnSuspend = false;
        	    mGLSurfaceView.onResume();
        		
            }
        }
    };
    
	/**
	 * Only the video start and completion callbacks do anything, and they just log; skipped and
	 * completed videos are told apart by the skipped flag.
	 */
	private IUnityAdsListener unityAdsListener = new IUnityAdsListener() {

    	@Override
    	public void onHide() {
    	}

    	@Override
    	public void onShow() {
    	}

    	@Override
    	public void onVideoStarted() {
    		Log.d(LOG_TAG,"Unityads Video Started!");
    	}
    	
    	@Override
    	public void onVideoCompleted(String rewardItemKey, boolean skipped) { 
    		if(skipped){
    			Log.d(LOG_TAG,"Unityads Video was skipped!");
    		}
    		else{
    			Log.d(LOG_TAG,"Unityads Video Completed!");
    		}
    		
    	}
    	
    	@Override
    	public void onFetchFailed() {
    	}

    	@Override
    	public void onFetchCompleted() {
    	}
	};
	
	public void ShowUnityAdsVideo(){
		Log.i(LOG_TAG,"ShowUnityAdsVideo");
		//動画読み込み完了
		if(UnityAds.canShow())
		{
			// Shows nothing unless the SDK reports a video ready; the zone name "rewardedVideo" is
			// chosen just before show.
			UnityAds.setZone("rewardedVideo");
			UnityAds.show();
		}
	}
	
	private AdColonyAdAvailabilityListener adColonyAdAvailabilityListener = new AdColonyAdAvailabilityListener()
	{
		@Override
		public void onAdColonyAdAvailabilityChange( boolean available, String zone_id )
		{
		}
	};
	
	/**
	 * ad.shown() decides which message is logged when an attempt finishes, whether or not the
	 * video played.
	 */
	AdColonyAdListener adColonyAdListener = new AdColonyAdListener()
	{
	 
		@Override
		public void onAdColonyAdAttemptFinished(AdColonyAd ad)
		{
			if ( ad.shown() )
			{
				Log.d(LOG_TAG,"AdColony Video Completed!");
			}
			else
			{
				Log.d(LOG_TAG,"AdColony Video not Completed!");
			}
			
		}
	 
		@Override
		public void onAdColonyAdStarted(AdColonyAd ad)
		{
			Log.d(LOG_TAG,"AdColony Video Started!");
		}
	 
	};
	
	/**
	 * Builds a new ad for the configured zone on each call and shows it with adColonyAdListener
	 * attached.
	 */
	public void ShowAdColonyVideo(){
		Log.i(LOG_TAG,"ShowAdColonyVideo");
		AdColonyVideoAd ad = new AdColonyVideoAd(AD_COLONY_ZONE_ID).withListener(adColonyAdListener);
		ad.show();
	}
	
	/**
	 * Initialised with the instance fields, so it is already available when onCreate calls init on
	 * it.
	 */
	final VunglePub vunglePub = VunglePub.getInstance();
	private final EventListener vungleListener = new EventListener()
	{
	    @Override
	    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
	    	if(isCompletedView){
	    		Log.d(LOG_TAG,"Vungle Video Completed!");
	    	}
	    	else{
	    		Log.d(LOG_TAG,"Vungle Video not  Completed!");
	    	}
	    	
	    }
	 
	    @Override
	    public void onAdStart() {
	    	Log.d(LOG_TAG,"Vungle Video onAdStart!");
	    }
	 
	    @Override
	    public void onAdEnd(boolean wasCallToActionClicked) {
	    	if(wasCallToActionClicked){
	    		Log.d(LOG_TAG,"Vungle Video wasCallToActionClicked!");
	    	}
	    	else{
	    		Log.d(LOG_TAG,"Vungle Video not wasCallToActionClicked!");
	    	}
	    	
	    }
	 
	    @Override
	    public void onAdPlayableChanged(boolean isAdPlayable) {
	    }
	 
		@Override
		public void onAdUnavailable(String reason) {
		}
	};

	public void ShowVungleVideo(){
		Log.i(LOG_TAG,"ShowVungleVideo");
		// Plays only when the SDK reports an ad ready; otherwise the call does nothing.
		if(vunglePub.isAdPlayable()){
			vunglePub.playAd();
		}
	}

	@Override
    public void onDestroy() {
    	// Native code is told first, and the process is killed after super.onDestroy and the
    	// listener cleanup, so no state outlives this activity.
    	this.endActivity();
    	super.onDestroy();
        vunglePub.clearEventListeners();

    	//Java環境のProcessを消す
    	android.os.Process.killProcess(android.os.Process.myPid());
    }

	/**
	 * Vibrates for ms milliseconds, with the call made on the UI thread.
	 */
	public void Vibrate(final int ms){
		this.runOnUiThread(new Runnable(){
		    public void run()
		    {
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(ms);
		    }
		});
		
	}

	/**
	 * Any failure, such as no app that can open the URI, is dropped silently.
	 */
	public void OpenBrowser(String url)
	{
		try{
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * mailto is parsed as the target URI, for example a "mailto:" URI, and subject and body travel
	 * as extras; failures are dropped.
	 */
	public void OpenMailer(String mailto, String subject, String body)
	{
		try {
            Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(mailto));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
        } catch (Exception e) {
        }
	}

	public String GetFilesDirectory()
	{
		return getFilesDir().getPath();
	}

	/**
	 * Returns the locale's language code, for example "ja" or "en".
	 */
	public String GetCurrentLanguage(){
		return this.getResources().getConfiguration().locale.getLanguage();
	}

	public void SetTextToClipboard(final String text)
	{
		this.runOnUiThread(new Runnable(){
			public void run(){
				final ClipData.Item item = new ClipData.Item(text);
				final String[] mimeType = new String[1];
				mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
				// Puts one plain-text item with the label "text_data" on the primary clip, on the
				// UI thread.
				ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);

				ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(cd);
			}
		});
	}

	//Debug用
	public int GetTotalMemory(){
		// Adds the Java heap size to the native heap size, in bytes; GetUseMemory and GetMaxMemory
		// combine the same two heaps in the same way.
		return (int)(Runtime.getRuntime().totalMemory() + Debug.getNativeHeapSize());
	}
	public int GetUseMemory(){
		return ( (int)(Runtime.getRuntime().totalMemory()- Runtime.getRuntime().freeMemory()) ) + (int)(Debug.getNativeHeapAllocatedSize());
	}
	public int GetMaxMemory(){
		return (int)(Runtime.getRuntime().maxMemory() + Debug.getNativeHeapSize());
	}

	//Surfaceが作られたときに呼ばれる
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(LOG_TAG,"onSurfaceCreated");
		// Set before the native call so that onPause and the receiver can send focus events from
		// now on.
		mSurfaceCreated = true;
		onNdkSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i(LOG_TAG,"onSurfaceChanged");
		Log.i(LOG_TAG,"Display Width : " + width + " Height : " + height);
		// Called on the GL thread after creation and again on every size change, such as a
		// rotation.
		onNdkSurfaceChanged(width, height);
	}

	/**
	 * Runs on the GL thread. The exit chosen in the dialog takes effect on the next frame drawn,
	 * so while suspended the exit waits until rendering resumes. Once the native side has ended,
	 * no frame is drawn.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		//サスペンド中は描画しない
		if(!mOnSuspend && mSurfaceCreated){
			onNdkSurfaceDrawFrame();
			//終了ダイアログでOKが押されていれば終了する
			if(mApplicationFinish){
				// Native cleanup runs once, before finish(). Clearing mSurfaceCreated stops later
				// frames, and the onPause that follows finish() from calling
				// onApplicationLostFocus, after the native side has ended.
				mApplicationFinish = false;
				onApplicationEnd();
				mSurfaceCreated = false;
				finish();
			}
		}
	}

	//ログ出力を無効にするための空の実装
	public static class Log {
		/**
		 * Every Log.d, Log.i and Log.e call in this class resolves to this nested class instead of
		 * android.util.Log, so all of them do nothing.
		 */
		public static void d(String tag, String msg) {}

		public static void i(String tag, String msg) {}

		public static void e(String tag, String msg) {}
	}

}
