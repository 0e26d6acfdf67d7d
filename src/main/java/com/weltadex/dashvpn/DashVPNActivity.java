/*
 * Runs the app's main screen around the VPN engine reached through ActAPI. onCreate starts
 * AsyncInitVPN, whose background half configures the engine and starts it on its own thread; its
 * onPostExecute then loads remote config, fills the region spinner, builds the in-app browser,
 * applies the saved ad-block and acceleration settings, creates billing and registers a
 * ResultReceiver. The service reports VPN state changes to that receiver, which redraws the
 * connect button on the UI thread and starts the shotgun timers. State is shared through static
 * fields and the "fv_settings" preferences, where startVPN and stopVPN record whether the VPN is
 * meant to be on. The class also answers the purchase, paywall, browser-tab and ad-screen callback
 * interfaces.
 */
package com.weltadex.dashvpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.weltadex.adblock.AdBlockStats;
import com.weltadex.adblock.AdBlocker;
import com.weltadex.analytics.ActAnalytics;
import com.weltadex.browser.ActBrowser;
import com.weltadex.browser.tabs.TabDrawable;
import com.weltadex.browser.tabs.TabHandler;
import com.weltadex.common.util.TinyDB;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActAlertHandler;
import com.weltadex.dash.actclient.DashApplication;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.iap.Paywall;
import com.weltadex.iap.PaywallHandler;
import com.weltadex.iap.PurchaseHandler;
import com.weltadex.iap.PurchaseHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DashVPNActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnTouchListener, PurchaseHandler, PaywallHandler, TabHandler, IAppHelper {

	/**
	 * Subscription product ids; doPaywallPurchase maps paywall plan index 0, 1 and 2 to weekly,
	 * monthly and annual, and openPaywall always highlights the monthly one.
	 */
	public static final String SKU_WEEKLY = "product_adv.state_subs.days_7.mbytes_0.renew_true.trialdays_7";
	public static final String SKU_MONTHLY = "product_adv.state_subs.days_30.mbytes_0.renew_true.trialdays_7";
	public static final String SKU_ANNUAL = "product_adv.state_subs.days_365.mbytes_0.renew_true.trialdays_7";

	/**
	 * Name of the private preferences file cached in appSharedPrefs; every preference helper below
	 * reads and writes this one file.
	 */
	public static final String APP_SETTINGS = "fv_settings";
	/**
	 * Public key handed to both Paywall and PurchaseHelper for their billing setup.
	 */
	public static final String base64EncodedPublicKeyAFV = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv6OniCPk6FijzMrhq2S1+6B52XE2ZT2V+TagNVa12/N5gxLjRWcFKaV1/R5y2vxzptGnP/8ABbYGE2qqChP71RUCGefvDk+EwyrdG3pyon6pBk0XDuf3d7Vp4N+md3KyrLN8pWaf4s1W/k4gK2zVAiqaN5zEIptI+VgyoVU9BzdKNF/mASeWIt43PntPOgkTzxh75soZ3D/sa4CKuMs68BW1rimRVioryoMOFgK6g6NZ+UoKhCsagMlR6PTp5WL1TynKARWPMIGnuOhxxZFeux71IpTtegTnsD8yBjfi7gWJcaXOa0nVG491wYieemQM2Rdi9FKamg4W0zaJTgNRXQIDAQAB";
	/**
	 * onActivityResult forwards only this request code to the superclass; any other code is
	 * treated as the answer to the VPN permission prompt.
	 */
	public static final int RC_REQUEST = 10001;
	/**
	 * Preference key for the accelerator hostname the user last picked; written in onItemSelected,
	 * read by setRegionSelection and by AsyncInitVPN when the engine has no current accelerator.
	 */
	private static final String PREF_SELECTED_ACCEL_HOSTNAME = "pref_sel_server_region";
	/**
	 * Multiplied by S_SECONDS_CONVERTER: 15 * 1000 = 15000 ms before checkShotgunState runs and
	 * again before shotgunProgressUpdate.
	 */
	private static final int S_SHOTGUN_WAIT_TIME = 15; // Wait time before checking the shotgun connect state
	private static final String BROWSERTAG = "ActBrowser";
	private static final String TAG = "DashVPNActivity";
	private static final int S_SECONDS_CONVERTER = 1000;    // Seconds to milliseconds converter
	/**
	 * Set when the service reports Failed and cleared by connectVPN and disconnectVPN.
	 */
	private static boolean isVpnFailed = false;
	/**
	 * Set in onCreate and returned by getInstance, so it points at the most recently created
	 * activity.
	 */
	private static DashVPNActivity instance;
	private static SharedPreferences appSharedPrefs;
	/**
	 * Region label to accelerator hostname, kept in insertion order; static, so entries outlive
	 * the activity and a repeated label overwrites its hostname.
	 */
	private static Map<String, String> regionMap = new LinkedHashMap<String, String>();
	/**
	 * Set by onTouch and consumed by onItemSelected, so only a selection the user made by touch
	 * switches servers; setSelection calls from code leave the flag false and change nothing.
	 */
	private static boolean isManualServerSelection = false;
	/**
	 * True from the Connecting or Retrying report until Connected, Disconnected or Failed; the
	 * shotgun runnables act only while it is true.
	 */
	private static boolean s_isShotgunConnectingState;    // Deciding the title to be shown on VPN_ACTION
	/**
	 * Seconds the engine says remain for the shotgun attempt; used for the timeout delay and the
	 * second progress message.
	 */
	private static int s_maxTimeForShotgunConnect;        // Maximum time for shotgun connect

	/**
	 * Marks a connect the user started; Connected clears it.
	 */
	private static boolean didPressConnect;
	/**
	 * Marks a user disconnect; the next Disconnected report shows the feedback sheet once and
	 * clears it.
	 */
	private static boolean didPressDisconnect;
	/**
	 * Cleared whenever the feedback sheet is dismissed.
	 */
	private static boolean s_manualDisconnect;
	/**
	 * Static, so showBrowserAppBar calls browser.toggleProxyMode only once per process, not once
	 * per opening of the browser.
	 */
	private static boolean isBrowserModeInit = false;
	/**
	 * Set when the feedback sheet is shown and reset on Connected, which limits the sheet to one
	 * showing per connection.
	 */
	private static boolean s_feedbackShown = false;
	ProgressBar processingAnim;
	Menu mMenu;//reference to menu items
	MenuItem tabsMenuItem;
	private static final String DEFAULT_REGION_NAME = "Closest";
	private static final String DEFAULT_ACCEL_HOSTNAME = "accel.closest.vpn-cdn.example";
	private Button btnVpnAction;
	private Button accelerationBtn;
	private Button adblockBtn;
	private LinearLayout premiumButtonsLayout;
	private ImageView logoImageView;

	/**
	 * When set and the engine is initialised but not connected, onResume clears it and starts the
	 * VPN instead of showing the connect label.
	 */
	static private boolean restoreVPN = false;

	private Handler licenseUIElementsHandler = new Handler();
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle actionBarDrawerToggle;
	private BottomSheetDialog feedbackDialog;

	ActBrowser browser;
	TinyDB tinyDB;
	boolean isAdblockEnabled, isAccelerated;
	/**
	 * Built once by setVPNResultReceiver and reused each time it is registered with ActVpnService.
	 */
	private ResultReceiver vpnServiceResultReceiver = null;
	private ProgressDialog shotgunProgressDialog;
	/**
	 * Created during construction, so it posts to the thread that built the activity; it runs all
	 * three shotgun runnables, and removeCallbacksAndMessages(null) on it cancels them together.
	 */
	private final Handler shotgunProgressHandler = new Handler();
	private static final int IS_RECURRING_PURCHASE = 1;

	/**
	 * Rating prompt thresholds, overwritten from remote config on the UI thread after engine
	 * setup.
	 */
	private static long minDaysUntilPrompt = 1;
	private static long minLaunchesUntilPrompt = 1;
	private static final int IS_NOT_RECURRING_PURCHASE = 0;
	private PurchaseHelper purchaseHelper;
	private Paywall paywall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Cached in a static field so the static-free helpers and the receiver all share one
		// preferences instance.
		appSharedPrefs =
				getApplicationContext().getSharedPreferences(DashVPNActivity.APP_SETTINGS, Context.MODE_PRIVATE);

		setContentView(R.layout.main);
		instance = this;
		tinyDB = new TinyDB(getApplicationContext());
		accelerationBtn = findViewById(R.id.accelerationBtn);
		adblockBtn = findViewById(R.id.adblockBtn);

		btnVpnAction = findViewById(R.id.vpn_action);
		logoImageView = findViewById(R.id.imgViewPanda);
		premiumButtonsLayout = findViewById(R.id.premiumButtonsLayout);
		processingAnim = findViewById(R.id.processing_anim);
		// Installs a VM policy built with no checks enabled, replacing any VM policy set earlier
		// in the process.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		AdViewManager.init(this);
		// Engine preparation and network calls run off the main thread; the connect button gets
		// its final label only when this task posts back.
		AsyncInitVPN task = new AsyncInitVPN();
		task.execute();

		Log.e(TAG, "Current License State:: " + ActAPI.getLicenseState());

		drawerLayout = findViewById(R.id.activity_main);
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
		drawerLayout.addDrawerListener(actionBarDrawerToggle);
		actionBarDrawerToggle.syncState();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("VPN Dash");

		// Navigation drawer menu item selection actions
		navigationView = findViewById(R.id.nv);

		// Each entry runs its action at once or sets an Intent that is started once after the
		// switch; the drawer is closed and true is returned for every item, including ids no case
		// matches.
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				Intent activity = null;

				switch (menuItem.getItemId()) {
					// Reconnects through another server only if the VPN was already up; see
					// connectAlternateServer.
					case R.id.menu_alternateip:
						connectAlternateServer();
						break;
					case R.id.menu_share_apps:
						shareAppNow(null);
						break;
					case R.id.menu_refresh_license:
						// Asks for both a license update and a forced config refresh; the result
						// arrives later, hence the toast.
						ActAPI.updateLicenseNow();
						AppConfig.refreshAppConfig(getApplicationContext(), true);
						UtilMethods.showToast(getApplicationContext(), "Your license will refresh shortly");
						break;
					case R.id.menu_remove_ads:
						activity = new Intent(DashVPNActivity.this, InAppPurchaseActivity.class);
						break;
					case R.id.menu_contact_us:
						activity = new Intent(DashVPNActivity.this, ContactUsActivity.class);
						break;
					case R.id.menu_about_us:
						openInfoWebView("About VPN Dash", "https://adv.vendor.example/");
						break;
					case R.id.menu_faq:
						openInfoWebView("FAQ", "https://adv.vendor.example/faq/");
						break;
					case R.id.menu_geoip:
						openInfoWebView("Your Current IP", "https://geoip.vendor.example?app=ADV");
						break;
					case R.id.menu_adblock:
						// The stats screen gets its layouts as extras, so it can be reused with
						// this app's own layout resources.
						Intent intent = new Intent(getApplicationContext(), AdBlockStats.class);
						intent.putExtra("layout", R.layout.sheet_adblock_stats);
						intent.putExtra("webview_layout", R.layout.sheet_webview);
						intent.putExtra("adlist_item", R.layout.ad_list_item);
						startActivity(intent);
						break;
				}
				if (null != activity) {
					startActivity(activity);
				}
				drawerLayout.closeDrawer(GravityCompat.START);
				return true;
			}
		});

		// A "url" extra in the launching intent is opened in an outside viewer; an empty value is
		// skipped, and any exception, such as no app for the address, is swallowed so onCreate
		// still completes.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String URL = extras.getString("url", "");
				if (!URL.equalsIgnoreCase("")) {
					launchInExternal(Uri.parse(URL));
				}
			}
		} catch (Exception ex) {

		}
	}

	private void connectAlternateServer() {
		// Bit 1 of appState records that the VPN was up. Example: connected gives appState 1, so
		// the VPN is stopped, the alternate server is requested and the VPN is started again; not
		// connected leaves appState 0 and only the request is sent. Any exception is swallowed
		// without a toast.
		try {
			int appState = 0;
			boolean prevConnected = ActAPI.isVpnConnected();
			if (prevConnected) { // If VPN connected then disconnect
				appState |= 1;
				stopVPN();
			}
			ActAPI.actTryAlternateServer(); // Request for alternate server
			if ((appState & 1) != 0) {
				didPressConnect = true;
				startVPN();
			}
			Toast.makeText(getApplicationContext(), "Requesting Alternate IP ...", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}

	private void openInfoWebView(String title, String url) {
		Intent myIntent = new Intent(this, WebViewController.class);
		myIntent.putExtra("layout", R.layout.sheet_webview);
		myIntent.putExtra("title", title);
		myIntent.putExtra("url", url);
		myIntent.putExtra("titleOnTop", true);
		startActivity(myIntent);
	}

	/**
	 * ACTION_VIEW with no chooser; if no app can handle the address, startActivity throws and the
	 * caller has to catch it.
	 */
	private void launchInExternal(Uri locationAddress) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, locationAddress);
		startActivity(myIntent);
	}


	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Setup the bottom feedback dialog
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.bottom_feedback, null);

		// A new sheet is made on every resume, so showFeedbackPopup always shows the one built
		// here.
		feedbackDialog = new BottomSheetDialog(this);
		feedbackDialog.setContentView(view);

		feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// This popup showed up because the user manually tapped 'disconnect'
				// Set the flag as false.
				s_manualDisconnect = false;
			}
		});


		// May stop the VPN and open the hard paywall before the rest of onResume runs.
		checkForHardPaywall();

		// shouldBeConnected reads the flag that startVPN and stopVPN keep, so the warning appears
		// only while a connection is meant to be on.
		if (shouldBeConnected() && !isInternetConnected()) {
			UtilMethods.showAlert(getCurrentActivity(), getString(R.string.no_internet));
		}

		// Another layout may have replaced the content view, as setAdView and setDefaultAdView do
		// to the activity they are given; the main layout is set again and the button and image
		// fields are looked up anew.
		if (findViewById(R.id.ParentLayout) == null) {
			setContentView(R.layout.main);
			accelerationBtn = findViewById(R.id.accelerationBtn);
			adblockBtn = findViewById(R.id.adblockBtn);
			logoImageView = findViewById(R.id.imgViewPanda);
			btnVpnAction = findViewById(R.id.vpn_action);
			premiumButtonsLayout = findViewById(R.id.premiumButtonsLayout);
			processingAnim = findViewById(R.id.processing_anim);
		}

		// If the engine is not initialised yet, neither branch runs and AsyncInitVPN sets the
		// label when it finishes.
		if (ActAPI.isVpnConnected()) {
			btnVpnAction.setText(getString(R.string.vpn_disconnect));
			logoImageView.setImageResource(R.drawable.ic_vpn_connected);
		} else if (ActAPI.actIsInited()) {

			if (restoreVPN) {
				restoreVPN = false;
				this.startVPN();
			} else {
				btnVpnAction.setText(getString(R.string.vpn_connect));
				logoImageView.setImageResource(R.drawable.ic_vpn_disconnected);
			}
		}
		btnVpnAction.setEnabled(true);
		// Back from the ad swipe screen that was opened to connect
		if (appSharedPrefs.getBoolean("connect_after_ad_chain", false)) {
			appSharedPrefs.edit().putBoolean("connect_after_ad_chain", false).apply();
			connectAfterAdChain();
		}
	}

	@Override
	public void onStart() {

		Log.d(TAG, "onStart");

		super.onStart();


	}

	public void handlePurchase() {
		startActivity(new Intent(this, InAppPurchaseActivity.class));
	}


	/**
	 * These overloads back the preference calls of the shared helper interfaces; each type reads
	 * with its own default and writes with apply().
	 */
	public Context getAppContext() {
		return getApplicationContext();
	}

	public Class<?> getMainActivityClass() {
		return DashVPNActivity.class;
	}

	public String getAppPreference(String key, String defaultValue) {
		return getApplicationSharedPrefs().getString(key, defaultValue);
	}

	public void saveAppPreference(String key, String value) {
		getApplicationSharedPrefs().edit().putString(key, value).apply();
	}


	public boolean getAppPreference(String key, boolean defaultValue) {
		return getApplicationSharedPrefs().getBoolean(key, defaultValue);
	}

	public void saveAppPreference(String key, boolean value) {
		getApplicationSharedPrefs().edit().putBoolean(key, value).apply();
	}

	public int getAppPreference(String key, int defaultValue) {
		return getApplicationSharedPrefs().getInt(key, defaultValue);
	}

	public void saveAppPreference(String key, int value) {
		getApplicationSharedPrefs().edit().putInt(key, value).apply();
	}

	public long getAppPreference(String key, long defaultValue) {
		return getApplicationSharedPrefs().getLong(key, defaultValue);
	}

	public void saveAppPreference(String key, long value) {
		getApplicationSharedPrefs().edit().putLong(key, value).apply();
	}

	public String getAppId() {
		// The product short code upper-cased, the same form passed to ActAPI.init.
		return getString(R.string.product_short_code).toUpperCase();
	}

	public Activity getCurrentActivity() {
		// Casts the application object to DashVPNApplication; a different Application class would
		// throw ClassCastException here.
		return ((DashVPNApplication) getApplicationContext()).getCurrentActivity();
	}

	private SharedPreferences getApplicationSharedPrefs() {
		// Recreates the static cache if it was never set, for example when a helper method runs
		// before onCreate.
		if (appSharedPrefs == null) {
			appSharedPrefs =
					getApplicationContext().getSharedPreferences(DashVPNActivity.APP_SETTINGS, Context.MODE_PRIVATE);
		}
		return appSharedPrefs;
	}

	private void setOriginalSelection() {
		// Finds the index of DEFAULT_ACCEL_HOSTNAME in the engine's list; it stays 0 when the
		// lists are missing, differ in length or lack that host.
		int defaultPosition = 0;
		Spinner spinner = findViewById(R.id.regionSelector);
		String[] accelLabels = ActAPI.getAcceleratorLabels();
		String[] accelHosts = ActAPI.getAccelerators();

		if (accelLabels != null && accelHosts != null && accelLabels.length == accelHosts.length) {

			for (int i = 0; i < accelLabels.length; i++) {
				if (accelHosts[i].equalsIgnoreCase(DEFAULT_ACCEL_HOSTNAME)) {
					defaultPosition = i;
					break;
				}
			}
		}

		spinner.setSelection(defaultPosition);
	}

	private void setRegionSelection() {
		// The spinner starts on the engine's current accelerator, or else the saved hostname, or
		// else the default. Example: hosts [a, b, c] with b saved gives position 1; the loop does
		// not stop early, so a hostname listed twice selects its last index.
		int defaultPosition = 0;
		String savedSelectedHostname;
		Spinner spinner = findViewById(R.id.regionSelector);
		spinner.setVisibility(View.VISIBLE);
		String curAccelerator = ActAPI.getCurAccelerator();
		if (curAccelerator == null)
			savedSelectedHostname = appSharedPrefs.getString(PREF_SELECTED_ACCEL_HOSTNAME, DEFAULT_ACCEL_HOSTNAME);
		else
			savedSelectedHostname = curAccelerator;
		String[] accelLabels = ActAPI.getAcceleratorLabels();
		String[] accelHosts = ActAPI.getAccelerators();

		if (accelLabels != null && accelHosts != null && accelLabels.length == accelHosts.length) {

			for (int i = 0; i < accelLabels.length; i++) {
				regionMap.put(accelLabels[i], accelHosts[i]);
				if (accelHosts[i].equalsIgnoreCase(savedSelectedHostname)) {
					defaultPosition = i;
				}
			}
		}

		// When the engine gave no usable list, the map gets only the default "Closest" entry at
		// position 0.
		if (regionMap.size() == 0) {
			regionMap.put(DEFAULT_REGION_NAME, DEFAULT_ACCEL_HOSTNAME);
			defaultPosition = 0;
		}

		spinner.setAdapter(new VPNCountryAdapter(this, R.layout.list_item_region, accelLabels, accelHosts));
		// Touch and selection listeners work together through isManualServerSelection; the
		// setSelection after them runs with the flag false and does not switch servers.
		spinner.setOnItemSelectedListener(this);
		spinner.setOnTouchListener(this);
		spinner.setSelection(defaultPosition);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		saveIntendedVpnState(false);
		stopVPN();
		ActAPI.actStop();
		if (purchaseHelper != null) {
			purchaseHelper.onDestroy();
		}
		super.onDestroy();
	}

	public void onBtnBuyPlan(View v) {
		startActivity(new Intent(this, InAppPurchaseActivity.class));
	}

	public void onBtnVPNToggleClick(View v) {
		// The choice between connect and disconnect rests on the button's current text matching
		// the vpn_connect string.
		if (btnVpnAction.getText().equals(getString(R.string.vpn_connect))) {
			didPressConnect = true;
			// Up to VPN_MAX_ADS_ON_CONNECT ads (0 when unset) may be shown first; connectVPN runs
			// from the callback only after them.
			AdViewManager.getInstance().showAdsIfRequired(AppConfig.getInt(AppConfig.VPN_MAX_ADS_ON_CONNECT, 0), true, new Runnable() {
				@Override
				public void run() {
					connectVPN();
				}
			});
		} else {
			didPressDisconnect = true;
			disconnectVPN();
		}
	}

	private void connectVPN() {
		// With no network the user is alerted and nothing is started; otherwise the failed flag is
		// reset before startVPN.
		if (!isInternetConnected()) {
			UtilMethods.showAlert(getCurrentActivity(), getString(R.string.no_internet));
		} else {
			isVpnFailed = false;
			startVPN();
		}
	}

	private void disconnectVPN() {
		isVpnFailed = false;
		stopVPN();
	}

	public static DashVPNActivity getInstance() {
		return instance;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult, requestCode:" + requestCode + ", resultCode:" + resultCode);

		if (requestCode == RC_REQUEST) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// Result of the VPN permission request
			Log.e(TAG, "VPN Prepared, result code:" + resultCode);
			if (resultCode == RESULT_OK) {
				startVPN();
			}
		}
	}


	public String getUUID() {
		// Returns the id stored by getCodecId, or a fixed fallback when none has been stored yet.
		return appSharedPrefs.getString("uuid", "AFV-1234-5678-910");
	}


	private void checkForHardPaywall() {
		// Force hard paywall and redirect user to that screen, if needed
		if (ActAPI.actIsInited()) {
			ActLicense currentLicense = new ActLicense();
			ActAPI.getLicense(currentLicense);
			Log.e(TAG, currentLicense.toString());
			if (currentLicense.getLicenseState() > 7 || currentLicense.getLicenseState() < 2) {
				if (ActAPI.isVpnConnected()) {
					stopVPN();
				}
				Intent hpIntent = new Intent(this, HardPaywall.class);
				startActivity(hpIntent);
				return;
			}
		} else {

			// ACT is not initialized yet; check again later
			Timer timer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					checkForHardPaywall();
				}
			};
			timer.schedule(tt, 2000);
		}
	}

	public boolean shouldBeConnected() {
		return appSharedPrefs.getBoolean("vpnShouldBeConnected", false);
	}


	public void saveIntendedVpnState(boolean shouldBeOn) {
		appSharedPrefs.edit().putBoolean("vpnShouldBeConnected", shouldBeOn).apply();
	}

	public void stopVPN() {
		// The intent is saved first, so onResume no longer warns about a missing network once the
		// user has asked to stop.
		saveIntendedVpnState(false);
		ActAPI.stopVPN();
	}

	public void startVPN() {
		// Records the intent and the start time in seconds (milliseconds / 1000), and registers
		// the receiver if the service has none, so state reports reach this screen before the
		// engine starts the service.
		saveIntendedVpnState(true);
		saveAppPreference("vpn_connect_start_time", System.currentTimeMillis() / 1000L);
		if (ActVpnService.getVpnServiceResultReceiver() == null)
			setVPNResultReceiver();
		ActAPI.startVpn(getApplicationContext(), this, DashVPNService.class);
	}

	private boolean isInternetConnected() {
		// Counts a network that is still connecting as connected; it returns false when there is
		// no ConnectivityManager or no active network.
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		return ni != null && ni.isConnectedOrConnecting();
	}

	private void complain(String message) {
		Log.e(TAG, "Error: " + message);
		UtilMethods.showAlert(getCurrentActivity(), "Error: " + message);
	}


	public String getCodecId() {
		// Computed once from ANDROID_ID and the product code, then stored under "uuid"; later
		// calls return the stored value.
		String uuid = appSharedPrefs.getString("uuid", null);
		if (uuid == null) {
			String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			uuid = ActProxyService.getCodecId(ANDROID_ID, getString(R.string.product_short_code).toUpperCase());
			appSharedPrefs.edit().putString("uuid", uuid.toUpperCase()).apply();    // Update uuid into prefs
		}
		return uuid;
	}

	private String dataDir() {
		// Returns the app's data directory, or null if the package lookup fails; the result goes
		// straight to ActAPI.init.
		PackageManager pm;
		PackageInfo pi;
		String packageName;
		String dataDir = null;

		pm = getPackageManager();
		packageName = getPackageName();

		try {
			pi = pm.getPackageInfo(packageName, 0);
			dataDir = pi.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Error Package name not found ", e);
		} catch (RuntimeException exception) {
			Log.e("DashVPNActivity",
					"Runtime exception:" + exception.getMessage());
		}
		return dataDir;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		isManualServerSelection = true;
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (isManualServerSelection) {
			String selectedItem = parent.getItemAtPosition(position).toString();
			String accelName = regionMap.get(selectedItem);
			Log.d(TAG, "Selected region:" + selectedItem + "[" + accelName + "]");

			int appState = 0;
			boolean prevConnected = ActAPI.isVpnConnected();
			if (prevConnected) {
				appState |= 1;
				didPressConnect = true;
				stopVPN();
			}

			ActAPI.changeAccelerator(accelName);
			if ((appState & 1) != 0) {
				startVPN();
			}
			appSharedPrefs
					.edit()
					.putString(PREF_SELECTED_ACCEL_HOSTNAME, accelName)
					.apply();
		}
		// Reset on every call, so the next selection made from code does not switch servers.
		isManualServerSelection = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {

		Log.e(TAG, "Nothing selected!");
		isManualServerSelection = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == android.R.id.home) {
			if (browser.isSettingsOpen()) {
				browser.closeSettings();
			} else if (browser.isTabsListOpen()) {
				browser.closeTabsList();
			} else {
				browser.closeBrowser();
				showNormalAppBar();
			}
			return true;
		} else if (item.getItemId() == R.id.action_browser) {
            // The browser exists only after AsyncInitVPN.onPostExecute, so an early tap shows an
            // error instead of opening it.
            if (browser == null) {
                complain("Browser not yet ready, try again soon.");
                return true;
            }
            if (!browser.isBrowserOpen()) {
			    browser.openBrowser();
			    showBrowserAppBar();
			}
			return true;
		} else if (item.getItemId() == R.id.action_tabs) {
			if (browser.isTabsListOpen()) {
				browser.closeTabsList();
			} else {
				browser.openTabsList();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	private void showFeedbackPopup() {
		// The sheet is the one built in the latest onResume.
		s_feedbackShown = true;
		feedbackDialog.show();
	}


	public void givePositiveFeedback(View v) {

		// send to play store
		// rate the app

		feedbackDialog.dismiss();
		rateAppNow(v);
	}

	public void giveNegativeFeedback(View v) {

		// send to contact us
		feedbackDialog.dismiss();
		startActivity(new Intent(getApplicationContext(), ContactUsActivity.class));
	}

	public void rateAppNow(View v) {
		// Opens the store app for this package; if no app handles the market address, the same
		// listing opens in a web viewer.
		Uri uri = Uri.parse("market://details?id=" + DashVPNActivity.this.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// To count with Play market backstack, After pressing back button,
		// to taken back to our application, we need to add following flags to intent.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);

		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + DashVPNActivity.this.getPackageName())));
		}
	}


	public void shareAppNow(View v) {
		// Sends the share text through the system chooser, so the user picks the target app.
		String shareBody = getResources().getString(R.string.share_text);

		String shareSub = "Free VPN App for you!";

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		sharingIntent.setType("text/plain");

		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);

		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

		startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}


	private void setVPNResultReceiver() {
		// ResultReceiver(null) has no handler, so results arrive on a binder thread; each report
		// is moved to the UI thread before views are touched. The receiver is built once and
		// registered again on every call.
		if (vpnServiceResultReceiver == null) {
			vpnServiceResultReceiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(final int vpnState, Bundle resultData) {
					Log.d(TAG, "onReceiveResult " + vpnState + " " + resultData.getString("state"));
					DashVPNActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								switch (vpnState) {
									// Each Connecting report cancels pending shotgun work and
									// restarts the 15000 ms wait before checkShotgunState.
									case ActVpnService.Connecting:
										btnVpnAction.setText(getString(R.string.vpn_connecting));
										processingAnim.setVisibility(View.VISIBLE);
										btnVpnAction.setBackgroundResource(R.drawable.button_disconnected_bg);
										btnVpnAction.setTextColor(getResources().getColor(R.color.black));
										logoImageView.setImageResource(R.drawable.ic_vpn_disconnected);
										s_isShotgunConnectingState = true;
										shotgunProgressHandler.removeCallbacksAndMessages(null);
										shotgunProgressHandler.postDelayed(checkShotgunState, S_SHOTGUN_WAIT_TIME * S_SECONDS_CONVERTER);
										break;

									case ActVpnService.Connected:

										s_feedbackShown = false;
										processingAnim.setVisibility(View.INVISIBLE);
										btnVpnAction.setText(getString(R.string.vpn_disconnect));
										btnVpnAction.setBackgroundResource(R.drawable.button_connected_bg);
										btnVpnAction.setTextColor(getResources().getColor(R.color.white));
										logoImageView.setImageResource(R.drawable.ic_vpn_connected);

										// Written only on the first successful connection; later
										// connections skip the write.
										if (!appSharedPrefs.getBoolean("wasConnectedBefore", false))
											appSharedPrefs.edit().putBoolean("wasConnectedBefore", true).apply();

										s_isShotgunConnectingState = false;
										if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing())
											shotgunProgressDialog.cancel();
										if (didPressConnect) {
											didPressConnect = false;

										}

										break;

									case ActVpnService.Disconnected:
										btnVpnAction.setText(getString(R.string.vpn_connect));
										processingAnim.setVisibility(View.INVISIBLE);
										btnVpnAction.setBackgroundResource(R.drawable.button_disconnected_bg);
										btnVpnAction.setTextColor(getResources().getColor(R.color.black));
										logoImageView.setImageResource(R.drawable.ic_vpn_disconnected);

										// The sheet appears only after a disconnect the user
										// pressed, and at most once per connection.
										if (!s_feedbackShown && didPressDisconnect) {
											showFeedbackPopup();
											didPressDisconnect = false;
										}
										s_isShotgunConnectingState = false;
										if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing())
											shotgunProgressDialog.cancel();
										break;

									case ActVpnService.Failed:
										// Clearing the intended state keeps onResume from warning
										// about the network for a connection that has already
										// failed.
										isVpnFailed = true;
										processingAnim.setVisibility(View.INVISIBLE);
										saveIntendedVpnState(false);
										// Already on the UI thread here, so the alert is shown
										// straight away.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												UtilMethods.showAlert(getCurrentActivity(), getString(R.string.vpn_failed_needs_restart));
											}
										});
										btnVpnAction.setText(getString(R.string.vpn_failed));
										btnVpnAction.setBackgroundResource(R.drawable.button_disconnected_bg);
										logoImageView.setImageResource(R.drawable.ic_vpn_disconnected);
										btnVpnAction.setTextColor(getResources().getColor(R.color.black));
										s_isShotgunConnectingState = false;
										if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing())
											shotgunProgressDialog.cancel();
										break;

									// Retrying restarts the same 15000 ms shotgun wait as
									// Connecting, without the processing animation.
									case ActVpnService.Retrying:
										btnVpnAction.setText(getString(R.string.vpn_retrying));
										btnVpnAction.setBackgroundResource(R.drawable.button_disconnected_bg);
										btnVpnAction.setTextColor(getResources().getColor(R.color.black));
										logoImageView.setImageResource(R.drawable.ic_vpn_disconnected);
										s_isShotgunConnectingState = true;
										shotgunProgressHandler.removeCallbacksAndMessages(null);
										shotgunProgressHandler.postDelayed(checkShotgunState, S_SHOTGUN_WAIT_TIME * S_SECONDS_CONVERTER);
										break;
								}
							} catch (Exception e) {
								// Any failure while updating views is logged and dropped so a late
								// report cannot crash the activity.
								Log.e(TAG, "Exception while updating VPN state" + e.getMessage());
							}
						}
					});
				}
			};
		}
		ActVpnService.setVpnServiceResultReceiver(vpnServiceResultReceiver);
	}

	/**
	 * Setup order matters: prepare, init, device and product ids and device info go to the engine
	 * before handlers are set and before actStart runs on its own thread, so the task finishes
	 * without waiting for the engine.
	 */
	private class AsyncInitVPN extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... voids) {

			Log.e(TAG, "Current License State:: " + ActAPI.getLicenseState());

			ActAPI.actPrepare(ActAPI.ACT_CLIENT_TYPE.CLIENT_TYPE_FREEVPN.ordinal());
			ActAPI.init(dataDir(), getString(R.string.product_short_code).toUpperCase());
			ActAPI.actSetDeviceId(getCodecId());
			ActAPI.actSetProductCode(getString(R.string.product_short_code));
			ActAPI.setDeviceInfo("android",
					android.os.Build.VERSION.RELEASE,
					android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL);
			ActAPI.setAppId(getPackageName());

			try {
				// Skipped when the user limits ad tracking; errors such as missing Play services
				// are logged and setup continues.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DashVPNActivity.this);
				if (adInfo.isLimitAdTrackingEnabled()) {
					//don't do anything
				} else {
					String adId = adInfo != null ? adInfo.getId() : null;
					if (adId != null) {
						Log.d(TAG, "GAID: " + adId);
						ActAPI.setAdId(adId);
					}
				}
			} catch (Exception e) {
				Log.e("Advertising ID error: ", e.toString());
			}

			ActAPI.setActEventHandler(ActEventHandler.getInstance(getApplicationContext()));
			ActAlertHandler alertHandler = ActAlertHandler.getInstance(DashVPNActivity.this, (DashApplication) getApplication());
			ActAPI.setGenericAlertHandler(alertHandler);
			ActAPI.setNewReleaseAlertHandler(alertHandler);
			// A missing or blank user name is replaced by the device id and marked registered.
			if (ActAPI.getUserName() == null || ActAPI.getUserName().trim().isEmpty()) {
				ActAPI.setUserName(getCodecId());
				ActAPI.setRegistered();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ActAPI.isVpnConnected()) {
						btnVpnAction.setText(R.string.vpn_disconnect_label);
						logoImageView.setImageResource(R.drawable.ic_vpn_connected);
					} else {
						btnVpnAction.setText(R.string.vpn_connect_label);
						logoImageView.setImageResource(R.drawable.ic_vpn_disconnected);
					}
					btnVpnAction.setEnabled(true);

					// The config value is read as seconds and turned into whole days. Example:
					// 172800 / 86400 = 2; values below 86400 give 0.
					long minDays = AppConfig.getLong("app_rating_start", 0);
					if (minDays > 0) {
						minDaysUntilPrompt = minDays / (60 * 60 * 24);
					}

					long minLaunches = AppConfig.getLong("min_launches_for_rating_prompt", 0);
					if (minLaunches > 0) {
						minLaunchesUntilPrompt = minLaunches;
					}

				}
			});
			// Restores the saved or default accelerator only if the engine has none.
			if (ActAPI.getCurAccelerator() == null)
				ActAPI.changeAccelerator(appSharedPrefs.getString(PREF_SELECTED_ACCEL_HOSTNAME, DEFAULT_ACCEL_HOSTNAME));

			new Thread(new Runnable() {
				public void run() {
					ActAPI.actStart();
				}
			}).start();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			AppConfig.init(DashVPNActivity.this, getCodecId());
			ActAnalytics.init(getApplicationContext(), getString(R.string.product_short_code));
			AppConfig.registerForConfigUpdate("vpn_periodic_timeout_interval");
			ActAPI.updateLicenseNow();
			setRegionSelection();

			ActAPI.setApplicationClass("com.weltadex.dashvpn.DashVPNApplication");
			browser = new ActBrowser(DashVPNActivity.this, R.id.sheet_browser, R.id.tab_placeholder, R.layout.fragment_tab,
					R.id.sheet_browser_settings, R.id.sheet_tabs, R.layout.grid_item_tab,
					R.id.sheet_bookmarks, R.layout.list_item_bookmark);
			// Saved ad-block and acceleration choices are pushed to the engine first, then the
			// buttons are drawn from the same preferences.
			isAdblockEnabled = getAdBlockStatus();
			ActAPI.actSetAdBlock(isAdblockEnabled);
			formatAdBlockArea();
			isAccelerated = appSharedPrefs.getBoolean("acceleration_state", false);
			ActAPI.setAcceleration(isAccelerated);
			formatAccelerateArea();
			// Set the shotgun limits from the remote config
			try {
				// Shotgun limits come from remote config, with defaults of 0 and true, the boolean
				// passed as 1 or 0; a failure is logged and startup continues.
				ActAPI.actSetMaxAccelsToShotgun(AppConfig.getInt("max_accels_to_shotgun",0));
				ActAPI.actSetUseControllerAccelIps(AppConfig.getBoolean("use_controller_ips", true)?1:0);

			} catch (Exception e) {
				Log.d(TAG, "Error setting MaxAccelsToShotgun & UseControllerIPS: " + e.toString());
				e.printStackTrace();
			}
			purchaseHelper();
			// Registers the receiver if it was never built or the service holds none.
			if (vpnServiceResultReceiver == null || ActVpnService.getVpnServiceResultReceiver() == null) {
				Log.e(TAG, "Setting VPN Receiver : onResume");
				setVPNResultReceiver();
			}

			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Runs 15000 ms after Connecting or Retrying. If still connecting, it shows a progress dialog,
	 * schedules the second message for 15000 ms later and the timeout for the remaining shotgun
	 * time. Example: 30 seconds remaining gives a stop at 30000 ms.
	 */
	private Runnable checkShotgunState = new Runnable() {
		@Override
		public void run() {
			if (DashVPNActivity.s_isShotgunConnectingState) {
				s_maxTimeForShotgunConnect = ActAPI.getTimeRemainingForShotgunConnect();
				shotgunProgressDialog = new ProgressDialog(DashVPNActivity.this);
				String loadingMessage = getString(R.string.shotgun_time_message_1);
				shotgunProgressDialog.setMessage(loadingMessage);
				shotgunProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				shotgunProgressDialog.setCancelable(true);
				shotgunProgressDialog.show();
				shotgunProgressHandler.removeCallbacks(checkShotgunState);
				shotgunProgressHandler.postDelayed(shotgunProgressUpdate, S_SHOTGUN_WAIT_TIME * S_SECONDS_CONVERTER);
				shotgunProgressHandler.removeCallbacks(shotgunTimeOut);
				shotgunProgressHandler.postDelayed(shotgunTimeOut, s_maxTimeForShotgunConnect * S_SECONDS_CONVERTER);
			}
		}
	};

	/**
	 * Replaces the first dialog with a message in which %d becomes the remaining seconds; if the
	 * user has already dismissed the dialog, nothing is shown.
	 */
	private Runnable shotgunProgressUpdate = new Runnable() {
		@Override
		public void run() {
			if (DashVPNActivity.s_isShotgunConnectingState && shotgunProgressDialog != null && shotgunProgressDialog.isShowing()) {
				shotgunProgressDialog.cancel();
				shotgunProgressDialog = new ProgressDialog(DashVPNActivity.this);
				String loadingMessage = getString(R.string.shotgun_time_message_2).replace("%d", String.valueOf(s_maxTimeForShotgunConnect));
				shotgunProgressDialog.setMessage(loadingMessage);
				shotgunProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				shotgunProgressDialog.setCancelable(true);
				shotgunProgressDialog.show();    // Show the dialog with the updated message
			}
		}
	};

	/**
	 * Stops the VPN only if no Connected, Disconnected or Failed report has cleared the shotgun
	 * flag in time.
	 */
	private Runnable shotgunTimeOut = new Runnable() {
		@Override
		public void run() {
			if (DashVPNActivity.s_isShotgunConnectingState) {
				stopVPN();
			}
		}
	};

	/* Navigation drawer menu and TABs feature */

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is kept in mMenu because showNormalAppBar and showBrowserAppBar change its
		// items later; they can only run after this.
		mMenu = menu;
		getMenuInflater().inflate(R.menu.top_menu, this.mMenu);
		MenuCompat.setGroupDividerEnabled(this.mMenu, true);
		tabsMenuItem = this.mMenu.findItem(R.id.action_tabs);
		if (this.browser != null && this.browser.isBrowserOpen()) {
			this.showBrowserAppBar();
		} else {
			this.showNormalAppBar();
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.browser == null || !this.browser.isBrowserOpen()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void showNormalAppBar() {
		// Shows the browser entry, hides tabs, brings back the drawer icon and locks portrait.
		Log.d(TAG, "showNormalAppBar()");
		mMenu.findItem(R.id.action_browser).setVisible(true);
		mMenu.findItem(R.id.action_tabs).setVisible(false);
		actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
		getSupportActionBar().setTitle("VPN Dash");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void showBrowserAppBar() {
		// Hides the browser entry, shows tabs with their count and frees the orientation;
		// toggleProxyMode runs on the first opening only.
		Log.d(TAG, "showBrowserAppBar()");
		mMenu.findItem(R.id.action_browser).setVisible(false);
		mMenu.findItem(R.id.action_tabs).setVisible(true);
		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		newTabAdded();
		if(!isBrowserModeInit) {
			this.browser.toggleProxyMode();
			this.isBrowserModeInit = true;
		}

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onBackPressed() {
		// check first, if navigation drawer is opened
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {

			if (this.browser == null) {
				if (ActAPI.isVpnConnected()) {
					Toast.makeText(this, "DashVPN running in Background.", Toast.LENGTH_LONG).show();
					moveTaskToBack(true);
				} else {
					super.onBackPressed();
				}
				return;
			}

			if (this.browser.isTabsListOpen()) {
				this.browser.closeTabsList();
			} else if (this.browser.isBookmarksOpen()) {
				this.browser.closeBookmarks();
			} else if (this.browser.isSettingsOpen()) {
				this.browser.closeSettings();
			} else if (this.browser.isBrowserOpen()) {
				if (this.browser.didBrowserGoBack()) {
					return;
				} else {
					this.browser.closeBrowser();
					showNormalAppBar();
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {

				if (ActAPI.isVpnConnected()) {
					Toast.makeText(this, "DashVPN running in Background.", Toast.LENGTH_LONG).show();
					moveTaskToBack(true);
				} else {
					super.onBackPressed();
				}
			}
		}
	}




	@Override
	public void purchaseSuccess() {
		UtilMethods.showAlert(this, "Congratulations! You are now a premium user.");
	}

	@Override
	public void showAdblockPaywall() {
		openPaywall("Ad Block is Premium", "Block ads on every page with a premium plan.");
	}

	@Override
	public void showProxyPaywall() {
		openPaywall("Browser Modes are Premium", "Browse through the VPN proxy or Tor with a premium plan.");
	}

	private void openPaywall(String title, String description) {
		// The paywall is built on first use and reused afterwards.
		if (paywall == null) {
			paywall = new Paywall(this, R.id.paywall_sheet, base64EncodedPublicKeyAFV);
		}
		paywall.showPaywall(title, description, R.drawable.paywall_art, SKU_MONTHLY);
	}

	@Override
	public void doPaywallNoPlan() {
		handlePurchase();
	}

	@Override
	public void doPaywallPurchase(int which_plan) {
		// Index 0, 1 or 2 picks weekly, monthly or annual; any other index throws
		// ArrayIndexOutOfBoundsException.
		makePurchase(new String[]{SKU_WEEKLY, SKU_MONTHLY, SKU_ANNUAL}[which_plan]);
	}

	@Override
	public void validPurchaseFound() {
		UtilMethods.showToast(getApplicationContext(), "Valid purchase restored");
	}

	@Override
	public void newTabAdded() {
		// Needs both the menu and the browser to exist, since the badge lives on the tabs icon and
		// the count comes from the browser.
		setTabsCount(this, (LayerDrawable) tabsMenuItem.getIcon(), this.browser.getTabsCount());
	}

	public void handleConfigUpdate(String configName) {
		//NOT USED BY FREE-VPN
	}

	private void setTabsCount(Context context, LayerDrawable icon, int count) {

		TabDrawable badge;

		// Reuse drawable if possible
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
		if (reuse != null && reuse instanceof TabDrawable) {
			badge = (TabDrawable) reuse;
		} else {
			badge = new TabDrawable(context);
		}

		badge.setCount(String.valueOf(count));
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}

	@Override
	public void iabInitialized() {
		//NOT USED BY FREE-VPN
	}

	@Override
	public void purchaseFail() {
		//NOT USED BY FREE-VPN
	}

	@Override
	public void userCancelledPurchase() {
		//NOT USED BY FREE-VPN
	}

	@Override
	public void quitBrowser() {
		//NOT USED BY THIS APP
	}

	@Override
	public void goBack() {
		//NOT USED BY THIS APP
	}

	@Override
	public void adblockToggled(boolean isEnabled) {
		onBtnAdBlock(null);
	}

	@Override
	public boolean getAdBlockStatus() {
		return appSharedPrefs.getBoolean("adblock_state", false);
	}

	public void onBtnAcceleration(View v) {
		// The preference is written with apply(), which updates the in-memory values at once, so
		// formatAccelerateArea reads the new state.
		if (isAccelerated == false) {
			appSharedPrefs.edit().putBoolean("acceleration_state", true).apply();
			ActAPI.setAcceleration(true);
			isAccelerated = true;
			UtilMethods.showToast(this, "Acceleration Turned On");
		} else {
			ActAPI.setAcceleration(false);
			isAccelerated = false;
			UtilMethods.showToast(this, "Acceleration Turned Off");
			appSharedPrefs.edit().putBoolean("acceleration_state", false).apply();
		}
		formatAccelerateArea();
	}

	public void onBtnAdBlock(View v) {
		// Refuses while the ad blocker is not initialised; otherwise flips the engine, preference
		// and flag together and tells the browser.
		if (!AdBlocker.getInstance().isAdBlockInit()) {
			UtilMethods.showToast(this, "Ad Block not ready");
			return;
		}
		if (isAdblockEnabled == false) {
			ActAPI.actSetAdBlock(true);
			appSharedPrefs.edit().putBoolean("adblock_state", true).apply();
			isAdblockEnabled = true;
			UtilMethods.showToast(this, "Ad Block Turned On");
		} else {
			ActAPI.actSetAdBlock(false);
			isAdblockEnabled = false;
			UtilMethods.showToast(this, "Ad Block Turned Off");
			appSharedPrefs.edit().putBoolean("adblock_state", false).apply();
		}
		formatAdBlockArea();
		if (this.browser != null) {
			this.browser.mainActivityAdblockToggle(isAdblockEnabled);
		}
	}

	private void formatAccelerateArea() {
		// Drawn from the saved preference rather than the isAccelerated field.
		if (appSharedPrefs.getBoolean("acceleration_state", false)) {
			accelerationBtn.setText("Accelerate On");
			accelerationBtn.setBackgroundResource(R.drawable.btn_fill);
			accelerationBtn.setTextColor(getResources().getColor(R.color.eee));
		} else {
			accelerationBtn.setText("Accelerate Off");
			accelerationBtn.setBackgroundResource(R.drawable.border_only);
			accelerationBtn.setTextColor(getResources().getColor(R.color.black));
		}
	}

	private void formatAdBlockArea() {
		// Drawn from the saved preference rather than the isAdblockEnabled field.
		if (appSharedPrefs.getBoolean("adblock_state", false)) {
			adblockBtn.setText("Global Ad Block On");
			adblockBtn.setBackgroundResource(R.drawable.btn_fill);
			adblockBtn.setTextColor(getResources().getColor(R.color.eee));
		} else {
			adblockBtn.setText("Global Ad Block Off");
			adblockBtn.setBackgroundResource(R.drawable.border_only);
			adblockBtn.setTextColor(getResources().getColor(R.color.black));
		}
	}

	public void makePurchase(String sku) {
		// Creates billing on demand if engine setup has not done so yet.
		purchaseHelper().subscribe(sku);
	}

	/** Billing starts once: at the end of the engine's start, or with a purchase made before it. */
	private PurchaseHelper purchaseHelper() {
		// The one instance is also the one onDestroy releases.
		if (purchaseHelper == null) {
			purchaseHelper = new PurchaseHelper(this, base64EncodedPublicKeyAFV, getString(R.string.product_short_code));
		}
		return purchaseHelper;
	}

	/* IAppHelper: what the ad screens and the usage check ask of the app */

	@Override
	public String getResource_admob_interstitial_ad_unit_id() {
		// Only the AdMob interstitial and rewarded units come from resources.
		return getString(R.string.admob_interstitial_ad_unit_id);
	}

	@Override
	public String getResource_admob_rewarded_ad_unit_id() {
		return getString(R.string.admob_rewarded_ad_unit_id);
	}

	// The other ad networks are not part of this app: they have no ad units.

	@Override
	public String getResource_bribetra_interstitial_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_ironsource_app_key() {
		return "";
	}

	@Override
	public String getResource_fb_interstitial_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_appodeal_asset_key() {
		return "";
	}

	@Override
	public String getResource_ogury_asset_key() {
		return "";
	}

	@Override
	public String get_Resource_tapdaq_rewarded_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_draratix_interstitial_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_draratix_rewarded_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_tapdaq_interstitial_video_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_tapdaq_interstitial_static_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_tapdaq_application_id() {
		return "";
	}

	@Override
	public String getResource_tapdaq_client_key() {
		return "";
	}

	@Override
	public String getResource_mopub_interstitial_ad_unit_id() {
		return "";
	}

	@Override
	public String getResource_mopub_rewarded_ad_unit_id() {
		return "";
	}

	@Override
	public void showAd(AdNetworkManager.AdType type, boolean shouldReward) {
		// Ad display and result handling are passed straight to the shared AdViewManager.
		AdViewManager.getInstance().showAd(type, shouldReward);
	}

	@Override
	public void processAdResult(AdNetworkManager.AdType adType, boolean shouldReward) {
		AdViewManager.getInstance().processAdResult(adType, shouldReward);
	}

	@Override
	public void rewardRecorded() {
		Log.d(TAG, "Reward recorded");
	}

	@Override
	public void setAdView(Activity currentActivity) {
		// Replaces the content of the given activity, which may be this one; onResume restores the
		// main layout in that case.
		currentActivity.setContentView(R.layout.activity_ad);
	}

	@Override
	public void hideProgress(Activity currentActivity) {
		View progress = currentActivity.findViewById(R.id.ad_progress);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void showSkipButton(Activity currentActivity) {
		View skip = currentActivity.findViewById(R.id.ad_skip);
		if (skip != null) {
			skip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public ImageButton setDefaultAdView(Activity currentActivity, boolean isPartOfAdChain) {
		// Reads the whole raw HTML resource as one token, since the \A delimiter matches only at
		// the start; an empty resource loads an empty page.
		currentActivity.setContentView(R.layout.activity_default_ad);
		WebView adView = currentActivity.findViewById(R.id.default_ad_web_view);
		InputStream in = getResources().openRawResource(R.raw.default_ad);
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		adView.loadDataWithBaseURL(null, scanner.hasNext() ? scanner.next() : "", "text/html", "UTF-8", null);
		ImageButton closeButton = currentActivity.findViewById(R.id.default_ad_close);
		// Inside an ad chain the close button is invisible so the chain cannot be skipped; the
		// button is returned for the caller to wire up.
		closeButton.setVisibility(isPartOfAdChain ? View.INVISIBLE : View.VISIBLE);
		return closeButton;
	}

	@Override
	public void showOptionToBuy(Activity currentActivity) {
		handlePurchase();
	}

	@Override
	public void showPremiumTransitionActivity() {
		handlePurchase();
	}

	@Override
	public void storeIncompleteAdSequence(int totalAds, int adsWatched) {
		// Flag, watched count and total are saved in one apply() so they are stored together.
		appSharedPrefs.edit().putBoolean("incomplete_ad_sequence", true)
				.putInt("incomplete_ad_sequence_watched", adsWatched)
				.putInt("incomplete_ad_sequence_total", totalAds).apply();
	}

	@Override
	public void connectAfterAdChain() {
		// May be called off the UI thread, so the connect is posted; onResume also calls it after
		// returning from the ad screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				didPressConnect = true;
				connectVPN();
			}
		});
	}

	@Override
	public void showAdOptionsAndConnect() {
		// The extra tells the earn-time screen to connect when it is done.
		Intent intent = new Intent(this, EarnTimeSlider.class);
		intent.putExtra("should_connect", 1);
		startActivity(intent);
	}

	public String getDefaultAdAppStoreURI() {
		// Fixed store listing for this package, not built from getPackageName().
		return "https://play.google.com/store/apps/details?id=com.weltadex.dashvpn";
	}

}
