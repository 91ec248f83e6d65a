/*
 * Sends one HTTP request per execution through HttpURLConnection on an AsyncTask worker and
 * reports the outcome to a QuanemexHandler Listener. The constructor fixes the method, URL and
 * listener. Parameters come from setParameters or an overriding getParams. encodeParameters
 * form-encodes them, and they go out as the body only for POST and PUT. The background task opens
 * the connection, applies headers and body, reads the reply, stores it for getResponse, and picks
 * onResponse or onErrorResponse from the status code and whether a body was read.
 */
package com.quanemex.sdk.http;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.quanemex.sdk.handler.QuanemexHandler.Listener;
import com.quanemex.sdk.log.QuanemexLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class QuanemexHttpRequest {
	private static final String TAG = "QuanemexHttpRequest";
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
	/**
	 * Used for both the connect and the read timeout, so a stalled server ends the task and the
	 * listener hears of it.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 15000;
	/**
	 * Explicitly set parameters; when non-empty, getBody() uses them instead of getParams().
	 */
	private Map<String, String> mParameters = null;	
	private final String mUrl;
	private final int mMethod;
	private final Listener responseListener;
	/**
	 * Written by the worker thread once a reply body has been read, error bodies included. It
	 * stays null after timeouts or unreadable replies and is not cleared before a later execution.
	 */
	private byte[] responseData = null;
	
	public byte[] getResponse() {
		return responseData;
	}
	/**
	 * Values for the method argument. The task handles only GET, POST, PUT and DELETE, so
	 * DEPRECATED_GET_OR_POST or any other value makes it throw IllegalStateException.
	 */
	public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

	public QuanemexHttpRequest(int method, String url, Listener listener) {
		this(method, url, null, listener);
    }

	protected final String mRequestBody;
    public QuanemexHttpRequest(int method, String url, String requestBody, Listener listener) {
    	mMethod = method;
		mUrl = url;
		mRequestBody = requestBody;
		responseListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }
    
	public Listener getListener() {
		return responseListener;
	}

    /**
     * Hook for subclasses; the task adds each entry of the returned map as a request property, and
     * the empty default adds none.
     */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    protected Map<String, String> getParams() {
        return null;
    }

    protected Map<String, String> getPostParams() {
    	return getParams();
    }

    protected String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    protected String getPostParamsEncoding() {
    	return getParamsEncoding();
    }
    
    /**
     * Sent as Content-Type whenever a POST or PUT has a body; its charset follows
     * getParamsEncoding(), the same encoding getBody() uses.
     */
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    public byte[] getPostBody() {
        Map<String, String> postParams = getPostParams();
        if (postParams != null && postParams.size() > 0) {
            return encodeParameters(postParams, getPostParamsEncoding());
        }
        return null;
    }

    /**
     * openConnection applies this to both the connect and the read timeout; a subclass can
     * override it per request.
     */
    public int getTimeoutMs() {
        return DEFAULT_TIMEOUT_MS;
    }

    /**
     * Returns null when neither source has entries, and then addBodyIfExists writes neither a body
     * nor a Content-Type header.
     */
    public byte[] getBody() {
    	byte[] body = null;
		if (mParameters != null && mParameters.size() > 0) {
			body = encodeParameters(mParameters, getParamsEncoding());
	    } else {
	    	// Fall back to the params from getParams().
	    	Map<String, String> params = getParams();
	        if (params != null && params.size() > 0) {
	            body = encodeParameters(params, getParamsEncoding());
	        }
	    }
	    return body;
    }
    
	public Map<String, String> getParameters() {
		return mParameters;
	}

	public void setParameters(Map<String, String> paramMap) {
		mParameters = paramMap;
	}

    /**
     * Builds key=value pairs, each followed by an ampersand, so {q: "a b"} becomes "q=a+b&". Pair
     * order follows the map's iteration order. An unknown encoding name is rethrown as an
     * unchecked exception.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }
    
    /**
     * Returns at once, and the listener is later called on the worker thread, not on the caller's.
     * From Honeycomb on, the task goes to the shared thread pool executor, so several requests can
     * run in parallel rather than one after another.
     */
    @SuppressLint("NewApi")
	public void execute() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new HttpRequestAsyncTask(QuanemexHttpRequest.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	new HttpRequestAsyncTask(QuanemexHttpRequest.this).execute();
        }
    }
    
    /**
     * Blocks the calling thread through get() until the task, listener callback included, has
     * finished, so afterwards getResponse() holds this run's body. On interruption it restores the
     * thread's interrupt flag. A task failure, such as the RuntimeException for a bad URL, arrives
     * as ExecutionException and is only logged.
     */
    @SuppressLint("NewApi")
	public void executeNonBlock() {
    	try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new HttpRequestAsyncTask(QuanemexHttpRequest.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
	        } else {
	        	new HttpRequestAsyncTask(QuanemexHttpRequest.this).execute().get();
	        }
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			QuanemexLog.e(TAG, e.toString());
			e.printStackTrace();
		} catch (ExecutionException e) {
			QuanemexLog.e(TAG, e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * request is the enclosing instance itself, since both execute methods pass
     * QuanemexHttpRequest.this.
     */
    private class HttpRequestAsyncTask extends AsyncTask<Void, Void, Void> {
    	private final String HEADER_CONTENT_TYPE = "Content-Type";
    	private QuanemexHttpRequest request;

    	public HttpRequestAsyncTask(QuanemexHttpRequest httpRequest) {
    		this.request = httpRequest;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection connection = null;
			Map<String, List<String>> headers = null;
			byte[] response = null;
			try {
				// Gather headers.
				Map<String, String> headerHash = new HashMap<String,String>();
				headerHash.putAll(request.getHeaders());
				String url = this.request.getUrl();
				URL parsedUrl = new URL(url);
				connection = openConnection(parsedUrl);
				for (String headerName : headerHash.keySet()) {
					connection.addRequestProperty(headerName, headerHash.get(headerName));
				}
				
				// Must come after the headers are added and before getResponseCode(), because the
				// method and body can only be set before the reply is requested.
				setConnectionParametersForRequest(connection);
			
				int statusCode = connection.getResponseCode();
				if (statusCode == -1) {
					// -1 is returned by getResponseCode() if the response code could not be retrieved.
					// Signal to the caller that something was wrong with the connection.
					throw new IOException("Could not retrieve response code from HttpUrlConnection.");
				}
				
				headers = connection.getHeaderFields();
				// HttpURLConnection throws IOException from getInputStream for error statuses, so their
				// body is read from the error stream; with none, response stays null ("UNKNOWN" below).
				InputStream body = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
				response = body == null ? null : entityToBytes(body);
				// Stored before the status check, so getResponse() also returns bodies of
				// non-2xx replies that could still be read.
				responseData = response;
				// A status outside 2xx goes through the IOException handler, where the already read
				// response decides the callback.
				if (statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
					QuanemexLog.e(TAG, "calling url " + url + " with statusCode=" + statusCode + " method=" + this.request.getMethod());
					throw new IOException();
				}
				if (this.request.getListener() != null) {
					this.request.getListener().onResponse(statusCode, response, headers);
				}
			} catch (SocketTimeoutException ste) {
				// Caught before the general IOException handler, so a timeout always reports code
				// 0 with "UNKNOWN", whatever status may have arrived.
				SocketTimeoutException timeout = new SocketTimeoutException(ste.toString());
				QuanemexLog.e(TAG, ste.toString());
				timeout.printStackTrace();
				if (this.request.getListener() != null) {
					this.request.getListener().onErrorResponse(0, "UNKNOWN");
				}
			} catch (MalformedURLException e) {
				// A malformed URL leaves doInBackground as a RuntimeException, so the listener is
				// not called for it.
				QuanemexLog.e(TAG, e.toString());
				throw new RuntimeException("Bad URL " + this.request.getUrl(), e);
			} catch (IOException e) {
				int code = 0;
				if (connection != null) {
					try {
						// Recovers the status that caused the thrown IOException. If this call
						// also fails, code stays 0.
						code = connection.getResponseCode();
					} catch (IOException err) {
						err.printStackTrace();
					}
				}
				
				QuanemexLog.i(TAG, String.format("Unexpected response code %d for %s",
	                    code, this.request.getUrl()));
				if (this.request.getListener() != null) {
					if (response != null) {
						// Traced cases: a 403 with a readable body gives onErrorResponse(403, the
						// body decoded with the platform charset). A 404 with a body gives
						// onErrorResponse(404, "SERVER_ERROR"). A 500 whose error stream is null
						// gives onErrorResponse(500, "UNKNOWN").
						if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
							this.request.getListener().onErrorResponse(code, new String(response));
						} else if (code == HttpURLConnection.HTTP_OK) {
							this.request.getListener().onResponse(code, response, headers);
						} else {
							this.request.getListener().onErrorResponse(code, "SERVER_ERROR");
						}
		            } else {
		            	this.request.getListener().onErrorResponse(code, "UNKNOWN");
		            }
				}
			} finally {
				// Release the connection.
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			return null;
		}
		
		byte[] entityToBytes(InputStream inputStream) throws IOException {
			// available() only sizes the initial buffer. The loop reads 512-byte chunks until end
			// of stream, so a 1300-byte reply takes at least three reads.
			ByteArrayOutputStream responseContent = new ByteArrayOutputStream(inputStream.available());
			try {
			    // read response into a buffered stream
			    int readLen = 0;
			    byte[] buffer = new byte[512];
			    while ((readLen = inputStream.read(buffer)) != -1) {
			    	responseContent.write(buffer, 0, readLen);
			    }
			
			    return responseContent.toByteArray();
			} finally {
			    responseContent.close();
			}
		}
			
		/**
		 * Kept apart from openConnection so that the timeout and cache settings apply to whatever
		 * connection an override returns.
		 */
		protected HttpURLConnection createConnection(URL url) throws IOException {
			return (HttpURLConnection) url.openConnection(); 
		}
		
		private HttpURLConnection openConnection(URL url) throws IOException {
	        HttpURLConnection connection = createConnection(url);

	        int timeoutMs = this.request.getTimeoutMs();
	        connection.setConnectTimeout(timeoutMs);
	        connection.setReadTimeout(timeoutMs);
	        connection.setUseCaches(false);
	        connection.setDoInput(true);

	        return connection;
	    }

		/**
		 * GET and DELETE send no body even when parameters are set.
		 */
		void setConnectionParametersForRequest(HttpURLConnection connection) throws IOException {
			switch (this.request.getMethod()) {
			    case Method.GET:
		            connection.setRequestMethod("GET");
		            break;
		        case Method.DELETE:
		            connection.setRequestMethod("DELETE");
		            break;
		        case Method.POST:
		            connection.setRequestMethod("POST");
		            addBodyIfExists(connection);
		            break;
		        case Method.PUT:
		            connection.setRequestMethod("PUT");
		            addBodyIfExists(connection);
		            break;
		        default:
		            throw new IllegalStateException("Unknown method type.");
			}
		}
		
		void addBodyIfExists(HttpURLConnection connection) throws IOException {
	        byte[] body = this.request.getBody();
	        if (body != null) {
	        	QuanemexLog.i(TAG, "request body of " + body.length + " bytes, content-type: " + QuanemexHttpRequest.this.getBodyContentType());
	            // setDoOutput has to come before getOutputStream. The stream is closed once the
	            // whole body is written, before getResponseCode() is read.
	            connection.setDoOutput(true);
	            connection.addRequestProperty(HEADER_CONTENT_TYPE, this.request.getBodyContentType());
	            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
	            out.write(body);
	            out.close();
	        }
	    }
		
		protected void onProgressUpdate(Boolean[] progress) {
		}
		
		protected void onPostExecute(String result) {
			publishProgress();
		}
	}
  
}
