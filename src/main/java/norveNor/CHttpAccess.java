package norveNor;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request for the engine. execute(url) sends a GET, execute(url, body) a POST of body.
 * The result goes to native code through onHttpCompleted.
 */
public class CHttpAccess extends AsyncTask<String, Void, String> {
	private int m_id;
	private int m_status;

	public CHttpAccess(int id) {
		m_id = id;
		m_status = -1;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)new URL(params[0]).openConnection();
			if ( params.length > 1 ) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
				os.write(params[1].getBytes("UTF-8"));
				os.close();
			}
			m_status = con.getResponseCode();
			// 2xx以外はエラーストリームから本文を読む
			InputStream is = (m_status >= 200 && m_status < 300) ? con.getInputStream() : con.getErrorStream();
			if ( is == null ) {
				return "";
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for ( int n; (n = is.read(b)) != -1; ) {
				buf.write(b, 0, n);
			}
			is.close();
			return buf.toString("UTF-8");
		}
		catch (Exception e) {
			dqActivity.Log.e("CHttpAccess", "id:" + m_id + " " + e.toString());
			return "";
		}
		finally {
			if ( con != null ) {
				con.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String body) {
		dqActivity.Log.d("CHttpAccess", "id:" + m_id + " status:" + m_status);
		onHttpCompleted(m_id, m_status, body);
	}

	/**
	 * Implemented in native code. statusCode is -1 when no response came.
	 */
	private native void onHttpCompleted(int id, int statusCode, String body);
}
