/*
 * Connects native game code to in-app billing through IabHelper and reports each outcome back
 * through the native callbacks, tagged with mInstance. The constructor builds the helper on the UI
 * thread and registers the object for activity results; once setup succeeds, it queries inventory,
 * stores it in mInventory and consumes owned consumables. BuyRequest records the payload and
 * launches the purchase flow. The result comes back through handleActivityResult to
 * mPurchaseFinishedListener, which checks the payload, consumes consumable items and then calls
 * onPurchased. RestoreRequest runs a separate query that reports owned premium SKUs. The class
 * also sets up an interstitial ad whose Play Store purchases are handled by
 * playStorePurchaseListener.
 */
package norveNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.billing.IabHelper;
import com.billing.IabResult;
import com.billing.Inventory;
import com.billing.Purchase;
import com.billing.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;

import java.util.ArrayList;
import java.util.List;

public class CStoreManager implements IActivityResultHandler {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Passed to launchPurchaseFlow and matched in handleActivityResult, so only results of this
	 * class's purchase flow are forwarded to the helper.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	/**
	 * Assigned inside the constructor's UI-thread runnable, so it stays null until that runnable
	 * has run; every later call dereferences it.
	 */
	IabHelper mHelper;
	/**
	 * Filled by the startup inventory query; the non-consumable purchase branches read SKU price
	 * details from it.
	 */
	Inventory mInventory;
	String mSku;
	String mPayload;
	/**
	 * Set true only when helper setup succeeds; finalize uses it to decide whether to dispose the
	 * helper.
	 */
	boolean mOnInit = false;

	final static String PURCHASE_TEST = "android.test.purchased";
	/**
	 * Non-consumable SKUs: isConsumable treats any SKU not listed here as consumable, and the
	 * restore flow looks only at these.
	 */
	final static String[] premium_skus = {

	};
	
	/**
	 * At startup, any of these SKUs that are still owned and pass payload verification are
	 * consumed and reported as purchased.
	 */
	final static String[] consumable_skus = {
		"com.quanemex.winnerclub.cc50",
		"com.quanemex.winnerclub.cc120",
		"com.quanemex.winnerclub.cc250",
		"com.quanemex.winnerclub.cc500",
		"com.quanemex.winnerclub.cc1000",
	};
	
	/**
	 * Handle given to the constructor and passed as the first argument of every native callback.
	 */
	int mInstance;
	private final String LOG_TAG = "gamestore";
	// Callback function for invoke c++ callback
	private native void onPurchasing(int instance_);
	private native void onPurchaseFailed(int instance_);
	private native void onPurchased(int instance_, String signature_, String originalJson_, String token_, String developerPayload_);
	private native void onPurchaseRestored(int instance_, String sku_);
	private native void onRestoreFinished(int instance_);
	private native void onRestoreFailed(int instance_);
	
	// Developer payload expected on purchases, set by BuyRequest
	String DEVELOPER_PAYLOAD = "";

	
    /**
     * Startup inventory handler: keeps the inventory, collects owned consumables whose payload
     * matches, and consumes them in one batch whose results arrive in
     * mConsumeMultiFinishedListener.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	dqActivity.Log.i(LOG_TAG, "Query Inventory finished");

            // Is it a failure?
            if (result.isFailure()) {
        		dqActivity.Log.e(LOG_TAG, "Failed to query inventory:" + result);
                // On failure mInventory keeps its previous value.
                return;
            }
            mInventory = inventory;
            
            List<Purchase> consumablePurchases = new ArrayList<Purchase>();
            
            for (int i = 0; i < consumable_skus.length; i++) {
                // Consume Stockpile
                if (inventory.hasPurchase(consumable_skus[i])) {
                	Purchase purchase = inventory.getPurchase(consumable_skus[i]);
                    
                    // skip purchases whose payload doesn't verify
                    if (purchase != null && verifyDeveloperPayload(purchase)) {
                		consumablePurchases.add(purchase);
                    }           	
                }
 
            }
            
            // The batch is started only when at least one purchase was collected.
            if (consumablePurchases.size() > 0) {
                try {
					mHelper.consumeAsync(consumablePurchases, mConsumeMultiFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
	            	dqActivity.Log.i(LOG_TAG, e.getMessage());
	            	// If another helper operation is running, the collected purchases are left
	            	// unconsumed and no callback reaches native code.
	            	return;
				}
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Three outcomes: an already-owned item with a matching payload is completed like a new
        // purchase; any other failure reports onPurchaseFailed; a success with a mismatched
        // payload is consumed and reported as failed.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            dqActivity.Log.i(LOG_TAG, "Purchase finished : " + result + ", purchase:" + purchase);

            if (result.isFailure()) {
            	// Response 7 is the billing API's "item already owned" code; it becomes a failure
            	// here only when the purchase is missing or its payload does not match.
            	if (result.getResponse() == 7 && (purchase == null || !verifyDeveloperPayload(purchase))) {
                    dqActivity.Log.e(LOG_TAG, "Error purchasing. Authenticity verification failed.");
                    onPurchaseFailed(mInstance);
            	}
            	else if (result.getResponse() == 7) { // Item already purchased
                    if (isConsumable(purchase))
                    {
                        try {
                            // For consumables, onPurchased waits until consumption succeeds in
                            // mConsumeFinishedListener.
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                        	dqActivity.Log.i(LOG_TAG, e.getMessage());
                        }                	
                    }
                    else
                    {
						// The price comes from mInventory, so this branch depends on the startup
						// query having loaded details for this SKU.
						SkuDetails sku = mInventory.getSkuDetails(purchase.getSku());
						double price = Double.parseDouble(sku.getPrice());
						AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
						event.setRevenue(price, sku.getPriceCurrencyCode());
						Adjust.trackEvent(event);
                		onPurchased(mInstance, purchase.getSignature(), purchase.getOriginalJson(), purchase.getToken(), purchase.getDeveloperPayload());
                    }          		
            	}
            	else 
            	{
                    dqActivity.Log.e(LOG_TAG, "Error purchasing : " + result);
                    onPurchaseFailed(mInstance);
            	}
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) {
            	dqActivity.Log.e(LOG_TAG, "Error purchasing. Authenticity verification failed.");

            	// Consume the unverified purchase.
            	try {
            		// The mismatched purchase is consumed so it is not left owned; the outcome is
            		// only logged by mErrorConsumeFinishedListener.
            		mHelper.consumeAsync(purchase, mErrorConsumeFinishedListener);
            	} catch (IabHelper.IabAsyncInProgressException e) {
                	dqActivity.Log.i(LOG_TAG, e.getMessage());
            	}
            	
                // The failure is reported right away, without waiting for the consume to finish.
                onPurchaseFailed(mInstance);
                return;
            }

            dqActivity.Log.i(LOG_TAG, "Purchasing Successful");
            
            // Same split as the already-owned branch: consumables report after consumption, and
            // other items report revenue and onPurchased at once.
            if (isConsumable(purchase))
            {
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                	dqActivity.Log.i(LOG_TAG, e.getMessage());
                }                	
            }
            else
            {
				SkuDetails sku = mInventory.getSkuDetails(purchase.getSku());
				double price = Double.parseDouble(sku.getPrice());
				AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
				event.setRevenue(price, sku.getPriceCurrencyCode());
				Adjust.trackEvent(event);
        		onPurchased(mInstance, purchase.getSignature(), purchase.getOriginalJson(), purchase.getToken(), purchase.getDeveloperPayload());
            }
        }
    };
    
    /**
     * Handles a single consume: success calls onPurchased; a failure is only logged and native
     * code gets no callback.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	dqActivity.Log.i(LOG_TAG, "Consumption finished. Purchase:" + purchase + ", result " + result);

            if (result.isSuccess()) {
                dqActivity.Log.i(LOG_TAG, "Comnsumption successful.");
	            onPurchased(mInstance, purchase.getSignature(), purchase.getOriginalJson(), purchase.getToken(), purchase.getDeveloperPayload());
            }
        }
    };
    
    /**
     * Purchases and results are paired by index, and each successful consume gets its own
     * onPurchased call.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchase, List<IabResult> result) {
            for(int i = 0; i < purchase.size(); i++)
            {
            	dqActivity.Log.i(LOG_TAG, "Consumption finished. Purchase:" + purchase + ", result " + result);

            	if (result.get(i).isSuccess()) {
            		dqActivity.Log.i(LOG_TAG, "Comnsumption successful.");
	            	onPurchased(mInstance, purchase.get(i).getSignature(), purchase.get(i).getOriginalJson(), purchase.get(i).getToken(), purchase.get(i).getDeveloperPayload());
            	}
            }
        }
    };
    
    /**
     * Used only for purchases whose payload did not match; nothing is forwarded to native code.
     */
    IabHelper.OnConsumeFinishedListener mErrorConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	// Only for consume error purchase
        	dqActivity.Log.i(LOG_TAG, "Error Consumption finished. Purchase:" + purchase + ", result " + result);

            if (result.isSuccess()) {
                dqActivity.Log.i(LOG_TAG, "Comnsumption successful.");
            }
        }
    };    
    
	/**
	 * Returns before the helper exists, because setup is queued on the UI thread and then finishes
	 * asynchronously.
	 */
	public CStoreManager(int instance_) 
	{
		
		mInstance = instance_;
		
		dqActivity.activityRef.get().runOnUiThread(new Runnable() {
			public void run() {
				// Registering here lets the activity route purchase-flow results to
				// handleActivityResult.
				dqActivity.activityRef.get().AddActivityResultHandler(CStoreManager.this);
				String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr4vH9BBb4/hAP4mvemBUU6iPqo/KZsp+NDA+E2joKvDWMAjiH2D7iAyK9GQMjHOyZq69SwIxMB+1/Q3aTY1kAUz7LGPKTwzOMk6dPDwgw5+kbZF4m47ESLu6TqGd0bR3v+zZczufN7hvsdJv7P05qnsFV3zI57FRfHdtt2La6pi5RfbGAl9UwJU/HbJ5p8TKGfIYYI2BZL7RhEJi0IY5pyvgkVSWDHoEJ/pqrHCQStkpllCGPMidhmF+sDfqW3SttCRVJCTydpSYhSIfFj76PB6nXU+MYhEwwloIv9C5262YHkLbP5MtO++8xfSD8pB6v77htGFkdNJPnMv46SB09wIDAQAB";
				
				mHelper = new IabHelper(dqActivity.activityRef.get(), base64EncodedPublicKey);
				
				mHelper.enableDebugLogging(false);
				
				// Setup completes asynchronously; only on success is mOnInit set and the startup
				// inventory query started.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {

						if (!result.isSuccess()) {
							mOnInit = false;
							dqActivity.Log.e(LOG_TAG, "Problem setting up in-app billing:" + result);
							return;
						}
						else
						{
							mOnInit = true;
							// Query for acquired inventory on init
							try {
								mHelper.queryInventoryAsync(mGotInventoryListener);
							} catch (IabHelper.IabAsyncInProgressException e) {
								dqActivity.Log.i(LOG_TAG, e.getMessage());
							}
						}					
					}
				});

				// below for Iap Ad
				interstitial = new InterstitialAd(dqActivity.activityRef.get());
				// Purchases started from the ad are routed to playStorePurchaseListener.
				interstitial.setPlayStorePurchaseParams(playStorePurchaseListener, null);
				interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			}
		});
	}
	
	/**
	 * Disposes the helper only if setup succeeded; unregistering is in finally, so it happens even
	 * if dispose or the superclass finalize throws.
	 */
	@Override
	protected void finalize() {
		try {
			if (mOnInit) {
				mHelper.dispose(); 
			}
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			dqActivity.activityRef.get().RemoveActivityResultHandler(this);
		}
	}

	public boolean handleActivityResult(int reqcode, int result, Intent data) {
		// Returns whether the helper handled the result; other request codes return false so other
		// handlers can take them.
		return (reqcode == RC_REQUEST) ? mHelper.handleActivityResult(reqcode, result, data) : false;
	}
	
	/**
	 * Runs on the UI thread: stores the payload as the verification value, notifies native code
	 * with onPurchasing, then launches the flow; if another operation is in progress the exception
	 * is only logged and no failure callback follows.
	 */
	public void BuyRequest(final String id, final String payload) {
		dqActivity.activityRef.get().runOnUiThread(new Runnable() {
			public void run() {
				mPayload = payload;
				DEVELOPER_PAYLOAD = payload;
	            mSku = id;
            	dqActivity.Log.i(LOG_TAG, "Launch purchase flow : " + mSku);
	            onPurchasing(mInstance);
                try {
					mHelper.launchPurchaseFlow(
							dqActivity.activityRef.get(),
							mSku,
							RC_REQUEST,
							mPurchaseFinishedListener,
							mPayload
							);
				} catch (IabHelper.IabAsyncInProgressException e) {
	            	dqActivity.Log.i(LOG_TAG, e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Runs a fresh inventory query that is not stored in mInventory; each owned premium SKU with a
	 * matching payload gets onPurchaseRestored, then onRestoreFinished; a failed query gives
	 * onRestoreFailed.
	 */
	public void RestoreRequest() {
		dqActivity.activityRef.get().runOnUiThread(new Runnable() {
			public void run() {
            	dqActivity.Log.i(LOG_TAG, "Launch restore flow" );
            	
            	// Query inventory and check every premium purchase
            	try {
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				        	dqActivity.Log.i(LOG_TAG, "Query Inventory finished");
				        	
				            // Is it a failure?
				            if (result.isFailure()) {
				        		dqActivity.Log.e(LOG_TAG, "Failed to query inventory:" + result);
				        		onRestoreFailed(mInstance);
				                return;
				            }
				            
	                        List<Purchase> premiumPurchases = new ArrayList<Purchase>();
				            for (int i = 0; i < premium_skus.length; i++) {

				                // Report owned premium items whose payload verifies
				                if (inventory.hasPurchase(premium_skus[i])) {
				                    Purchase premiumPurchase = inventory.getPurchase(premium_skus[i]);
				                    if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
				                    	dqActivity.Log.i(LOG_TAG, "Purchase Restored : " + premiumPurchase.getSku());
				                    	premiumPurchases.add(premiumPurchase);
				                    	onPurchaseRestored(mInstance, premiumPurchase.getSku()); // Sent product sku for the restored purchase
				                    }
				                }
				            }
				            dqActivity.Log.i(LOG_TAG, "Restore finished : " + premiumPurchases.toString());
    		                onRestoreFinished(mInstance);
						}
					});
				} catch (IabHelper.IabAsyncInProgressException e) {
	            	dqActivity.Log.i(LOG_TAG, e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Exact string match with the latest BuyRequest payload: after BuyRequest(id, "abc"), a
	 * purchase carrying "abc" passes and one carrying "old" fails.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
	    String payload = p.getDeveloperPayload();
    	dqActivity.Log.i(LOG_TAG, "verifyPayload return " + payload + " use " + DEVELOPER_PAYLOAD);        
	    return (payload.equals(DEVELOPER_PAYLOAD));
	}

	/**
	 * Builds the dialog on the current activity; the OK button's handler is empty, so pressing it
	 * just closes the dialog.
	 */
	void showdialog(String title, String msg, String ok)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(dqActivity.activityRef.get());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();		
	}

	/**
	 * Linear search over premium_skus; a SKU that is not found counts as consumable.
	 */
	boolean isConsumable(Purchase purchase) {
		boolean consumable = true;
		
        for (int i = 0; i < premium_skus.length; i++) {
			if (purchase.getSku().equals(premium_skus[i])) {
				consumable = false;
				break;
			}
		}
		return consumable;
	}

	private InterstitialAd interstitial;

	/**
	 * Handles purchases made through the interstitial ad; isValidPurchase accepts every product
	 * id.
	 */
	private PlayStorePurchaseListener playStorePurchaseListener = new PlayStorePurchaseListener(){
	    @Override
	    public boolean isValidPurchase(final String iProductId)
	    {
	    	return true;
	    }

	    @Override
	    public void onInAppPurchaseFinished(final InAppPurchaseResult iResolution)
	    {
	            	Log.i("Iap-Ad", "onInAppPurchaseFinished Start");
		            int resultCode = iResolution.getResultCode();
		        	Log.i("Iap-Ad", "result code: " + resultCode);
		            String productId = iResolution.getProductId();

		            // Complete purchase only if result is Activity.RESULT_OK
		            if (resultCode == Activity.RESULT_OK)
		            {
		            	Log.i("Iap-Ad", "purchased product id: " + productId);
		            	// Defaults to 0 when the result intent has no RESPONSE_CODE extra.
		            	int responseCode = iResolution.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
	        			String purchaseData = iResolution.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");

		            	Log.i("Iap-Ad", "response code: " + responseCode);
		            	Log.i("Iap-Ad", "purchase data: " + purchaseData);

		            	// Called only when the result code is RESULT_OK; other results are logged
		            	// as failures.
		            	iResolution.finishPurchase();
		            }
		            else
		            {
		            	Log.w("Iap-Ad", "Failed to purchase product: " + productId);
		            }

	            	Log.i("Iap-Ad", "onInAppPurchaseFinished End");
	    }
	};
        
	/**
	 * On the UI thread, requests a new ad and shows it only if isLoaded already reports true right
	 * after the request; otherwise this call shows nothing.
	 */
	public void ShowGoogleIapAdsVideo()
	{
    	dqActivity.Log.i("gamestore", "ShowGoogleIapAdsVideo");
		dqActivity.activityRef.get().runOnUiThread(new Runnable() {
			public void run() {
	        	AdRequest adRequest = new AdRequest.Builder().build();
	        	interstitial.loadAd(adRequest);
                if (interstitial.isLoaded())
                {
                	interstitial.show();
                }				    
			}
		});
	}
}
