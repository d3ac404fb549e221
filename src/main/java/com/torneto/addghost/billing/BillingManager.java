/*
 * Wraps the Play Billing client for one-time in-app products. connect() starts the service; on
 * success it restores owned purchases and requests product details, which are cached in memory and
 * whose prices are saved to SharedPreferences. Purchases started by launchPurchase come back
 * through onPurchasesUpdated and handlePurchase, which store a purchase timestamp and acknowledge
 * the purchase when needed. The static readers such as isAdsRemoved and getPurchasePrizes read
 * only the saved preferences, so they answer without a live connection. The listener is read when
 * each event fires, so setListener should come before connect for onConnected and the restore
 * events to reach it.
 */
package com.torneto.addghost.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torneto.addghost.DebugLog;
import com.torneto.addghost.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener{
    /**
     * A position in this array is the skuNumber used by isSkuPurchased and the result index in
     * getPurchasePriceMicros and getPurchasePrizes. Entry 0 also gets the unprefixed purchase-time
     * key.
     */
    public static final String[] productIds = new String[]{"com.just4funmobile.addghost.purchase.removeads"};
    /**
     * One shared instance, which keeps the Activity passed when it was first created.
     */
    private static BillingManager instance;
    /**
     * Rewritten on every call to getPrefKeySuffix.
     */
    private static byte[] keyBytes;
    private Activity activity;
    private BillingClient client;
    /**
     * Set only by a successful querySkuDetails response and null until then. launchPurchase falls
     * back to re-querying while it is null.
     */
    private List<SkuDetails> skuDetailsList;
    private PurchaseListener listener;
    /**
     * True between a successful setup and a service disconnect. launchPurchase and
     * restorePurchases do nothing while it is false.
     */
    private boolean connected = false;

    //***CONSTRUCTOR***//
    private BillingManager(Activity activity){
        // The billing library needs enablePendingPurchases to build the client. Purchase updates
        // are delivered to onPurchasesUpdated on this object.
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases().build();
        this.activity = activity;
    }

    //***GETTERS***//
    public static BillingManager getInstance(Activity activity){
        // Later calls ignore their argument and return the instance bound to the first Activity.
        if(instance==null) instance = new BillingManager(activity);
        return instance;
    }

    /**
     * Linear search of the cached details by SKU. Returns null when the details are not loaded yet
     * or the store did not return that SKU.
     */
    private SkuDetails findSkuDetails(String sku){
        if(skuDetailsList!=null){
            for(SkuDetails skuDetails: skuDetailsList){
                if(skuDetails.getSku().equals(sku)){
                    return skuDetails;
                }
            }
        }else{
            DebugLog.log("[Billing] getSkuDetails _skuDetails is null!");
        }
        return null;
    }

    /**
     * True when a valid purchase time is stored for productIds[0].
     */
    public static boolean isAdsRemoved(Context context){
        return isSkuPurchased(context,0);
    }

    /**
     * One entry per productIds index, with Long.MIN_VALUE where querySkuDetails has not yet saved
     * a price.
     */
    public static long[] getPurchasePriceMicros(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname",Context.MODE_PRIVATE);
        long[] localPriceMicro = new long[productIds.length];
        for(int i = 0; i<localPriceMicro.length; i++){
            localPriceMicro[i]= sharedPreferences.getLong("com.just4funmobile.shared.value.purchasePrizeMicro"+productIds[i],Long.MIN_VALUE);
        }
        return localPriceMicro;
    }

    /**
     * Same layout as getPurchasePriceMicros, with null where the store's formatted price string
     * has not been saved yet.
     */
    public static String[] getPurchasePrizes(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname",Context.MODE_PRIVATE);
        String[] localPrizes = new String[productIds.length];
        for(int i = 0; i<localPrizes.length; i++){
            localPrizes[i]= sharedPreferences.getString("com.just4funmobile.shared.value.purchasePrize"+productIds[i],null);
        }
        return localPrizes;
    }


    /**
     * skuNumber must be a valid index into productIds, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static boolean isSkuPurchased(Context context, int skuNumber){
        long purchaseSuccessfulTime = getPurchaseTime(context,productIds[skuNumber]);
        //Si el tiempo de compra es mayor que 0 y menor que el actual, entonces se ha pagado
        return 0<purchaseSuccessfulTime && purchaseSuccessfulTime<System.currentTimeMillis();
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Stores the device clock at handling time as the proof of purchase, not the store's own
     * purchase time.
     */
    private void recordPurchaseTime(final String productId){
        long timestamp = System.currentTimeMillis();
        savePurchaseTime(activity,timestamp,productId);
    }
    //***BILLINGCLIENT***//
    public void setListener(PurchaseListener listener){
        this.listener = listener;
    }

    /**
     * Asynchronous; the result arrives in the callback below.
     */
    public void connect(){
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. Nothing here reconnects, so connect must be called again.
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if(listener!=null) listener.onConnected();
                    // Passing false keeps purchases owned; true would consume every restored
                    // product. Details are requested after the restore.
                    restorePurchases(false);
                    querySkuDetails();
                } else {
                    if(listener!=null) listener.onConnectionFailed();
                }
            }
        });
    }

    public void launchPurchase(final String sku){
        // Does nothing at all when not connected.
        if(connected){
            SkuDetails skuDetails = findSkuDetails(sku);
            if(skuDetails!=null){
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails).build();
                // Only the immediate launch result is handled here. A purchase the user completes
                // arrives later in onPurchasesUpdated.
                int response = client.launchBillingFlow(activity,flowParams).getResponseCode();
                switch (response){
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        // An already owned item is recorded by its SKU with no Purchase object, so
                        // no acknowledgement is attempted.
                        handlePurchase(null,sku);
                        break;
                    case  BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    case  BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case  BillingClient.BillingResponseCode.ERROR:
                    case  BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case  BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case  BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case  BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case  BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        showToast(activity.getString(R.string.billing_purchasenotpossible));
                        break;
                }
            }else{
                // With no details for the SKU, they are requested again so a later attempt can
                // succeed, and the user is told this attempt failed.
                querySkuDetails();
                showToast(activity.getString(R.string.billing_purchasenotpossible));
            }
        }
    }

    private void showToast(final String message) {
        // Toasts must be shown on the UI thread. From any other thread, for example a billing
        // callback, the toast is posted through the Activity.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //Método para consumir un producto
    private void consumePurchase(String token){
        // The consume result is ignored.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
            }
        };
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        client.consumeAsync(consumeParams,listener);
    }



    /**
     * The price string is keyed by SKU, and commit writes synchronously.
     */
    private static void savePurchasePrize(Context context, String price, String sku){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.just4funmobile.shared.value.purchasePrize"+sku,price);
        editor.commit();
    }

    /**
     * Micros are millionths of the currency unit, so a price of 0.99 is stored as 990000.
     */
    private static void savePurchasePriceMicro(Context context, long priceMicro, String sku){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("com.just4funmobile.shared.value.purchasePrizeMicro"+sku,priceMicro);
        editor.commit();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        int response = result.getResponseCode();
        // An OK result with a null list is reported to the listener as a failure.
        if((response==BillingClient.BillingResponseCode.OK || response==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && list!=null){
            for(Purchase purchase: list){
                handlePurchase(purchase,null);
            }
        }else if(listener!=null){
            listener.onPurchaseFailed();
        }
    }

    /**
     * purchase is null when launchPurchase reports an already owned item; sku then names the
     * product.
     */
    private void handlePurchase(final Purchase purchase, String sku){
        String purchaseID;
        boolean alreadyConsumed;
        if(purchase!=null){ //Compra exitosa
            purchaseID = purchase.getSku();
            alreadyConsumed = purchase.isAcknowledged();
        }else{ //Compra previa
            purchaseID = sku;
            alreadyConsumed = true;
        }
        // The time is recorded and the listener is told before acknowledgement. Acknowledgement is
        // asynchronous and its result is ignored.
        recordPurchaseTime(purchaseID);
        if(listener!=null) listener.onPurchaseHandled();
        //Reconocer la compra si todavía no lo está
        if(!alreadyConsumed){
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            AcknowledgePurchaseResponseListener responseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            };
            client.acknowledgePurchase(acknowledgePurchaseParams,responseListener);
        }
    }

    /**
     * Reads the client's synchronous purchase query and syncs the stored purchase times with it.
     * Each product in productIds that is returned gets a time if it had none, and each one not
     * returned is reset to Long.MIN_VALUE. For example, with a single product, a query that omits
     * it makes isAdsRemoved return false afterwards.
     */
    private void restorePurchases(boolean consume){
        if(connected){
            boolean hasRestore = false;
            boolean[] restoredArray = new boolean[productIds.length];
            Purchase.PurchasesResult response = client.queryPurchases(BillingClient.SkuType.INAPP);
            // On a non-OK response nothing changes and the listener is not called.
            if(response.getResponseCode()== BillingClient.BillingResponseCode.OK){
                List<Purchase> restoredPurchases = response.getPurchasesList();
                if(restoredPurchases!=null){
                    for(int i = 0; i<restoredPurchases.size(); i++){
                        Purchase pur = restoredPurchases.get(i);
                        String sku = pur.getSku();
                        for(int p = 0; p<productIds.length; p++){
                            if(productIds[p].equals(sku)){
                                //Si NO tiene tiempo (es la primera vez que se recupera, lo registramos)
                                if(getPurchaseTime(activity, productIds[p])==Long.MIN_VALUE){
                                    recordPurchaseTime(productIds[p]);
                                }
                                restoredArray[p]=true;
                            }
                        }
                        //Forzar consumo de todos los productos restaurados (si es que se puede se consume)
                        if(consume) consumePurchase(pur.getPurchaseToken());
                    }
                    // Clearing unmatched products makes a product that is no longer returned stop
                    // counting as bought.
                    for(int i = 0; i<restoredArray.length; i++){
                        if(restoredArray[i]){
                            hasRestore = true;
                        }else{
                            savePurchaseTime(activity, Long.MIN_VALUE, productIds[i]);
                        }
                    }
                    if(listener!=null){
                        if(hasRestore) {
                            listener.onDisconnected();
                        } else{
                            listener.onNoPurchases();
                        }
                    }
                }else{
                    // A null list clears every stored time, and the listener gets no callback in
                    // this case.
                    for(String productId: productIds){
                        savePurchaseTime(activity,Long.MIN_VALUE,productId);
                    }
                }
            }
        }
    }
    /**
     * Requests details for every productIds entry as in-app products. A successful response
     * replaces the cached list and saves each matching product's price.
     */
    private void querySkuDetails(){
        List<String> skuList = new ArrayList<>(Arrays.asList(productIds));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        client.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && list!=null){
                    // The whole list is cached even if it holds SKUs outside productIds, because
                    // findSkuDetails searches it as is.
                    skuDetailsList = list;
                    //Recorremos todos los items y guardamos los precios localmente
                    for(SkuDetails d: list){
                        String sku = d.getSku();
                        String price = d.getPrice();
                        long priceAmountMicroLong = d.getPriceAmountMicros();
                        for(String id: productIds){
                            if(id.equals(sku)){
                                savePurchasePrize(activity,price,sku);
                                savePurchasePriceMicro(activity,priceAmountMicroLong,sku);
                                // The listener gets one call per matching product.
                                if(listener!=null) listener.onSkuDetailsLoaded(id, price, priceAmountMicroLong);
                            }
                        }
                    }
                }
            }
        });
    }

    //***PREFS***//
    private static void savePurchaseTime(Context context, long purchaseTimeMilis, String sku){
        // Writes under the same key that getPurchaseTime reads. productIds[0] uses the bare key,
        // and any other SKU is prefixed with itself and an underscore.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String pref = "com.just4funmobile.shared.value.purchaseSuccessTime"+getPrefKeySuffix();
        if(!sku.equals(productIds[0])){
            pref = sku+"_"+pref;
        }
        editor.putLong(pref,purchaseTimeMilis);
        editor.commit();
    }

    /**
     * Returns Long.MIN_VALUE when nothing is stored, which isSkuPurchased and restorePurchases
     * treat as not purchased.
     */
    private static long getPurchaseTime(Context context, String sku){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname",Context.MODE_PRIVATE);
        String pref = "com.just4funmobile.shared.value.purchaseSuccessTime"+getPrefKeySuffix();
        if(!sku.equals(productIds[0])){
            pref = sku+"_"+pref;
        }
        return sharedPreferences.getLong(pref,Long.MIN_VALUE);
    }

    private static String getPrefKeySuffix(){
        // The bytes are fixed, so the suffix, and with it every purchase-time key, is the same on
        // each call.
        keyBytes = new byte[] { 102, 105,  98,  97,  99,  31,  104,  95,  99, 106, 108, 104, 92, 120 };
        // Uses the platform default charset.
        return new String(keyBytes);
    }




}
