package com.quanemex.sdk.handler;

import com.billing.Purchase;

import java.util.List;
import java.util.Map;

/**
 * Holds the callback interfaces used by the SDK's web view, login and purchase flows.
 */
public class QuanemexHandler {

    /**
     * Defines a listener interface for a web view request.
     */
    public static interface Listener {
        /**
         * Handles the successful response from a web view request.
         *
         * @param statusCode The HTTP status code from the response.
         *
         * @param data The data returned by the request.
         *
         * @param headers Headers returned in the HTTP response.
         */
        void onResponse(int statusCode, byte[] data, Map<String, List<String>> headers);

        /**
         * Handles the error response from a web view request.
         *
         * @param statusCode The HTTP status code from the response.
         *
         * @param responseData The data returned by the request.
         */
        void onErrorResponse(int statusCode, String responseData);
    }

    /**
     * Quanemex calls this only after a successful login response, never after onErrorResponse.
     */
    public static interface Callback {
        public void Call();
    }
    
    public static interface OnPurchaseCompletedListener {
        public void OnPurchaseCompleted(String data);
    }
	
    public static interface OnConsumeCompletedListener {
        public void OnConsumeCompleted(String data);
    }

    public static interface OnQueryInventoryCompletedListener {
        public void OnQueryInventoryCompleted(List<Purchase> purchases); 
    }
    

}
