/*
 * Shows the app version and build time, lets the user sign in to or out of a Google account, and
 * sells two one-time products and a three-month subscription through Play Billing. Every billing
 * action goes through connectToGooglePlay. It builds a fresh client and, once setup succeeds, uses
 * its string argument to choose a price lookup, a subscription purchase or a product purchase.
 * Results come back in onPurchasesUpdated, which acknowledges purchases, updates shared flags on
 * GlobeFunc and refreshes the widgets through doUpdateAccount. onStart and onActivityResult also
 * copy the signed-in email into GlobeFunc.purchaseToken before refreshing.
 */
package creek.kaishotech.org;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscribeActivity extends AppCompatActivity  implements
    PurchasesUpdatedListener, View.OnClickListener {

	/**
	 * Replaced on every connectToGooglePlay call. The query, launch and acknowledge methods all
	 * use whichever client was built last, so they run only after that client's setup has reported
	 * OK.
	 */
	private BillingClient billingClient;
    private static final String TAG="Subscribe";
    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result from other
     * activity results.
     */
    private final int RC_SIGN_IN = 9001;

    /**
     * Built in onCreate; onClick checks it for null before starting sign-in or sign-out.
     */
    private GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscribe_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

	    GlobeFunc.last_used_time=System.currentTimeMillis();

	    // Collects the text for the information view: a version line, then a build-time line. If
	    // the package lookup fails, only the build-time line remains, still prefixed by a newline.
	    String appInfo="";
        PackageInfo info;
        try {
            info=getPackageManager().getPackageInfo(getPackageName(), 0);
	        appInfo+=String.format(Locale.getDefault(),
			        "%s : %s %s", getResources().getString(R.string.version), info.versionName, "www.app-vendor.example");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	    // The build time is a fixed epoch-millisecond constant, formatted with the device's
	    // default locale and time zone.
	    Date date = new Date(1763518788112L);
	    DateFormat df   = DateFormat.getDateTimeInstance();
	    appInfo+="\n"+getResources().getString(R.string.buildtime)+" : "+df.format(date);


	    // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);


        // The sign-in, sign-out and all three purchase buttons share this activity as their click
        // listener; onClick tells them apart by view id.
        SignInButton signInButton = findViewById(R.id.button_google_sign_in);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(this);

	    Button button=findViewById(R.id.button_google_sign_out);
	    button.setOnClickListener(this);

	    TextView infomation=findViewById(R.id.infomation);
	    infomation.setText(appInfo);

	    button=findViewById(R.id.button_buy);
	    button.setOnClickListener(this);

	    button=findViewById(R.id.button_subscribe);
	    button.setOnClickListener(this);

	    button=findViewById(R.id.button_buy_premium);
	    button.setOnClickListener(this);

	    // An empty type makes the setup callback fetch prices only, which are then appended to the
	    // buy and subscribe button labels.
	    connectToGooglePlay("");
    }

    /**
     * Recomputes the enabled state and text of every account and purchase widget from the cached
     * Google account and the GlobeFunc flags. It runs after sign-in, sign-out, each handled
     * purchase and in onStart, so the screen follows the shared state.
     */
    void doUpdateAccount()
    {
	    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(SubscribeActivity.this);

	    SignInButton signInButton=findViewById(R.id.button_google_sign_in);
	    // Exactly one of sign-in and sign-out is enabled, chosen by whether a Google account is
	    // cached.
	    signInButton.setEnabled(account==null);
	    Button button=findViewById(R.id.button_google_sign_out);
	    button.setEnabled(account!=null);

	    String hideAccount=GlobeFunc.readAccount(this);

	    button=findViewById(R.id.button_buy);
	    // Both product buttons are enabled for the default account or while no token or email is
	    // held. For example, after a Google sign-in stores an email, they stay disabled unless
	    // defaultAccount is true.
	    button.setEnabled(GlobeFunc.defaultAccount || GlobeFunc.purchaseToken.equals(""));

	    Button subscribeButton=findViewById(R.id.button_subscribe);
	    // Subscribing needs a non-empty token, no active subscription and no forever purchase, so
	    // after the premium product is bought this stays disabled.
	    subscribeButton.setEnabled(GlobeFunc.subscribed==false && GlobeFunc.purchaseToken.equals("")==false && GlobeFunc.foreverOrdered==false);

	    button=findViewById(R.id.button_buy_premium);
	    button.setEnabled(GlobeFunc.defaultAccount || GlobeFunc.purchaseToken.equals(""));

	    int resID=GlobeFunc.subscribed ? R.string.subscribed : R.string.subscribe;
	    // The label is swapped only when subscribed; otherwise the layout text, plus any price
	    // appended by fetchSubscribePrice, is kept.
	    if(GlobeFunc.subscribed) subscribeButton.setText(getString(resID));

	    TextView textView=findViewById(R.id.orderID);
	    if(GlobeFunc.purchaseToken!=null)
	    {
		    // Shows at most the first 30 characters of the token or email; a 45-character value
		    // shows characters 0 to 29.
		    if(GlobeFunc.purchaseToken.length()>30)
		    {
			    textView.setText(GlobeFunc.purchaseToken.substring(0, 30));
		    }
		    else
		    {
			    textView.setText(GlobeFunc.purchaseToken);
		    }
	    }
	    else textView.setText("");
	    textView=findViewById(R.id.accountID);
	    // The default account is shown as a masked placeholder; any other account string from
	    // readAccount is passed through hidedAccount.
	    if(GlobeFunc.defaultAccount) textView.setText("**********"+getString(R.string.trail_account)+"**********");
	    else textView.setText(GlobeFunc.hidedAccount(hideAccount));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

	        // On success the account email becomes GlobeFunc.purchaseToken. A signed-in user is
	        // identified by email until a purchase replaces it with a Play purchase token.
	        if(task.isSuccessful())
            {
	            Log.v(TAG, "GOOGLE SIGN IN successful");
	            GoogleSignInAccount account = task.getResult();
	            GlobeFunc.purchaseToken = account.getEmail();
                GlobeFunc.doFetchAcountString(SubscribeActivity.this, GlobeFunc.purchaseToken);
            }
            else
            {
                Log.e(TAG, "GOOGLE SIGN IN failure");
            }

	        // Refreshes the widgets whether or not sign-in succeeded.
	        doUpdateAccount();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each product button goes straight to a purchase of its product id, and the subscribe
        // button passes SUBS; every purchase case opens a new billing connection.
        switch (v.getId())
        {
	        case R.id.button_buy:
	        	connectToGooglePlay("creek_money_id");
		        break;
	        case R.id.button_buy_premium:
	        	connectToGooglePlay("creek_money_id_without_subscribe");
	            break;
            case R.id.button_google_sign_in:
	            // The result arrives in onActivityResult under RC_SIGN_IN.
	            if(googleSignInClient!=null) startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
                break;
			case R.id.button_google_sign_out:
				if(googleSignInClient!=null)
				{
					googleSignInClient.signOut();
					// Sign-out clears the token and saves a fixed value through saveAccount before
					// refreshing, so both buy buttons become enabled again.
					GlobeFunc.purchaseToken="";
					GlobeFunc.saveAccount(this, "114hv2Z7YT1B7eZPDxePKVdxb36fwFHnRNy2v2YBNeJUBqBex");
					doUpdateAccount();
				}
				break;
	        case R.id.button_subscribe:
		        connectToGooglePlay("SUBS");
	            break;
        }
    }

	/**
	 * Used by the empty-type connection. Both queries run concurrently on the same client, and
	 * each appends prices to labels when its response arrives.
	 */
	void fetchItemsPrice(){
		fetchProductPrice();
		fetchSubscribePrice();
	}

	void fetchSubscribePrice() {
		List<String> skuId=new ArrayList<String>();
		skuId.add("three_months");
		SkuDetailsParams.Builder builder= SkuDetailsParams.newBuilder();
		builder.setSkusList(skuId).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(builder.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
						int responseCode = billingResult.getResponseCode();
						// On any other response code the label is left unchanged and nothing is
						// logged.
						if(responseCode== BillingClient.BillingResponseCode.OK) {//商品查询成功
							for(SkuDetails skuDetails1:list) {
								String sku = skuDetails1.getSku();
								String price = skuDetails1.getPrice();
								String period=skuDetails1.getSubscriptionPeriod();
								// Play reports the period in ISO 8601 form, so dropping the
								// leading P turns P3M into 3M for the label.
								period=period.substring(1);
								Button button=findViewById(R.id.button_subscribe);
								// Appends to the current label instead of replacing it, so
								// Subscribe becomes Subscribe (price/3M).
								button.setText(button.getText().toString()+" ("+price+"/"+period+")");
							}
                        }
					}
				});
	}

	void fetchProductPrice() {
		List<String> skuId=new ArrayList<String>();
		skuId.add("creek_money_id_without_subscribe");
		skuId.add("creek_money_id");
		SkuDetailsParams.Builder builder= SkuDetailsParams.newBuilder();
		// Both one-time products are fetched in one INAPP query.
		builder.setSkusList(skuId).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(builder.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
						int responseCode = billingResult.getResponseCode();
						if(responseCode== BillingClient.BillingResponseCode.OK) {//商品查询成功
							for(SkuDetails skuDetails1:list) {
								String sku = skuDetails1.getSku();
								String price = skuDetails1.getPrice();
								// Any SKU other than creek_money_id is treated as the premium
								// product, since the query asked for just these two.
								if(sku.equals("creek_money_id"))
								{
									Button button=findViewById(R.id.button_buy);
									button.setText(button.getText().toString()+" ("+price+")");
								}
								else
								{
									Button button=findViewById(R.id.button_buy_premium);
									button.setText(button.getText().toString()+" ("+price+")");
								}
							}
                        }
					}
				});
	}

	/**
	 * Builds a new client with this activity as the purchase listener and starts its connection;
	 * enablePendingPurchases lets the client deliver purchases still awaiting payment. Once setup
	 * returns OK, SUBS starts the subscription purchase, an empty string only loads prices, and
	 * any other value is used as an in-app product id. If setup fails, nothing follows and nothing
	 * is logged.
	 */
	public void connectToGooglePlay(final String type) {
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

					Log.v(TAG, "BillingClient is ready");

					if (type.equals("SUBS")) {
						fetchSubscribeDetail();
					}
					else if(type.equals("")) fetchItemsPrice();
					else fetchPurchaseDetail(type);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A disconnect is only logged; the next button press reconnects, because
				// connectToGooglePlay builds a new client each time.
				Log.v(TAG, "BillingClient disconnected");
			}
		});
	}


	/**
	 * Queries the three_months subscription and launches the purchase flow when it is returned;
	 * other SKUs in the result are ignored.
	 */
	public void fetchSubscribeDetail() {
		List<String> skuId=new ArrayList<String>();
		skuId.add("three_months");
		SkuDetailsParams.Builder builder= SkuDetailsParams.newBuilder();
		builder.setSkusList(skuId).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(builder.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						Log.v(TAG, "onSkuDetailsResponse");
						// A null list is handled like a failed query, and the debug message is
						// logged.
						if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							Log.v(TAG, "skuDetailsList length="+String.format("%d", skuDetailsList.size()));
							for (SkuDetails skuDetails : skuDetailsList) {
								Log.v(TAG, skuDetails.toString());
								String sku = skuDetails.getSku();
								Log.v(TAG, sku);
								if("three_months".equals(sku))
								{
									Log.v(TAG, "fetch detail OK");
									launchBillingFlow(skuDetails);
								}
								else if("gas".equals(sku) ){
								}
							}
						} else {
							Log.e(TAG, billingResult.getDebugMessage());
						}
					}
				});
	}

	/**
	 * Same flow as fetchSubscribeDetail, but for one in-app product id. It is final because the
	 * callback compares each returned SKU against it.
	 */
	public void fetchPurchaseDetail(final String product) {
		List<String> skuId=new ArrayList<String>();
		skuId.add(product);
		SkuDetailsParams.Builder builder= SkuDetailsParams.newBuilder();
		builder.setSkusList(skuId).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(builder.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						Log.v(TAG, "onSkuDetailsResponse");
						if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							Log.v(TAG, "skuDetailsList length="+String.format("%d", skuDetailsList.size()));
							for (SkuDetails skuDetails : skuDetailsList) {
								String sku = skuDetails.getSku();
								Log.v(TAG, sku);
								if(product.equals(sku))
								{
									Log.v(TAG, "fetch detail OK");
									launchBillingFlow(skuDetails);
								}
								else if("gas".equals(sku) ){
								}
							}
						} else {
							Log.e(TAG, billingResult.getDebugMessage());
						}
					}
				});
	}

	/**
	 * Opens Play's purchase screen for the given SKU. The purchase outcome is not returned here;
	 * it arrives later in onPurchasesUpdated. A non-OK launch result is only logged.
	 */
	public void launchBillingFlow(SkuDetails skuDetails) {
		BillingFlowParams params=BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		BillingResult result=billingClient.launchBillingFlow(this, params);
		int responseCode=result.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			Log.v(TAG, "launchBillingFlow OK");
		}
		else Log.e(TAG, "launchBillingFlow error");
	}

	/**
	 * Handles each delivered purchase. A product purchase is acknowledged if needed, the premium
	 * one sets foreverOrdered, and its token replaces the stored email. A three_months purchase is
	 * acknowledged and sets subscribed. Purchases of other SKUs are skipped.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		Log.v(TAG, "onPurchasesUpdated()");
		if(purchases != null && billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
			for(Purchase purchasek:purchases) {
				Log.v(TAG, "purchase_-=-=-=-=-  "+purchasek.toString());
				if(purchasek.getSkus().contains("creek_money_id")||
					purchasek.getSkus().contains("creek_money_id_without_subscribe")) { //处理created_money购买
					// Play refunds purchases that stay unacknowledged, so each new one is
					// acknowledged here. The call is asynchronous, and the flags below are set
					// without waiting for its result.
					if(!purchasek.isAcknowledged()) {
						AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchasek.getPurchaseToken()).build();
						billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
							@Override
							public void onAcknowledgePurchaseResponse(@NonNull BillingResult responseCode) {
								int acknowledgePurchaseResponseCode = responseCode.getResponseCode();
								if(acknowledgePurchaseResponseCode ==  BillingClient.BillingResponseCode.OK) {
									Log.v(TAG, "PURCHASE ACKNOWLEDGE  IN_APP--------------OK");
								}
							}
						});
					}
					//还有一种可能性是舍弃3*CREEK_MONEY，直接购买永久
					//这是需要判别
					if(purchasek.getSkus().contains("creek_money_id_without_subscribe"))
					{
						// Only the premium product marks a forever purchase, which keeps the
						// subscribe button disabled in doUpdateAccount.
						GlobeFunc.foreverOrdered=true;
					}
					// The Play purchase token replaces any signed-in email as the identifier held
					// in GlobeFunc.purchaseToken.
					GlobeFunc.purchaseToken = purchasek.getPurchaseToken();//更新用户账户
					doUpdateAccount();//更新显示
					// doFetchAcountString is called only with a non-empty token.
					if(GlobeFunc.purchaseToken.equals("") == false)
					{
						GlobeFunc.doFetchAcountString(SubscribeActivity.this, GlobeFunc.purchaseToken);
					}
				}
				else if(purchasek.getSkus().contains("three_months")) { //确认3个月订阅购买
					if(!purchasek.isAcknowledged()) {
						AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchasek.getPurchaseToken()).build();
						billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
							@Override
							public void onAcknowledgePurchaseResponse(@NonNull BillingResult responseCode) {
								int acknowledgePurchaseResponseCode = responseCode.getResponseCode();
								if(acknowledgePurchaseResponseCode ==  BillingClient.BillingResponseCode.OK) {
									Log.v(TAG, "PURCHASE ACKNOWLEDGE SUB--------------OK");
								}
							}
						});
					}
					// Set regardless of the acknowledge outcome; doUpdateAccount then relabels the
					// subscribe button and disables it.
					GlobeFunc.subscribed = true;
					doUpdateAccount();//更新显示
				}
			}
		} else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.
			Log.v(TAG, "user canceled");
		} else {
			Log.v(TAG, "purchasesUpdate error");
			// Handle any other error codes.
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here pairs with unregistering in onStop, so events are delivered only while
		// the activity is started.
		EventBus.getDefault().register(this);

		// Check for existing Google Sign In account, if the user is already signed in
		// the GoogleSignInAccount will be non-null.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(SubscribeActivity.this);
		// When an account is cached, its email is copied into GlobeFunc.purchaseToken before the
		// widgets are refreshed.
		if(account==null) Log.e(TAG, "GOOGLE ACCOUNT NULL");
		else
		{
			Log.v(TAG, "GOOGLE ACCOUNT "+account.getEmail());
			GlobeFunc.purchaseToken=account.getEmail();
		}
		doUpdateAccount();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	// This method will be called when a MessageEvent is posted (in the UI thread)
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		// Events of any other type are ignored. For a success event, its title is masked by
		// hidedAccount and shown as the account id.
		if(event.type!= MessageEvent.EVENT_CREEK_ACCOUNT_SUCCESS) return;

		((TextView)findViewById(R.id.accountID)).setText(GlobeFunc.hidedAccount(event.title));
	}

	@Override
	public void onBackPressed()
	{
		// Back reverses the activity's enter transition before finishing.
		finishAfterTransition();
	}
}
