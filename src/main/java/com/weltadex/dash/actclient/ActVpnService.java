/*
 * Abstract VpnService base that loads the "native" and "actclient" libraries and runs a tunnel
 * whose connection logic lives in native code. onStartCommand registers the native socket-protect
 * and tunnel callbacks, then calls vpnConnect. Native code calls back
 * prepare_and_start_vpn_callback to build the tun interface and get its descriptor,
 * sock_protect_callback to keep its own sockets out of the tunnel, and stop_vpn_callback to close
 * it. State, interface and an optional ResultReceiver are static and shared, and each state change
 * is sent to that receiver as a result code with a "state" string; subclasses supply the context,
 * service class and whether to connect.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;

public abstract class  ActVpnService extends VpnService {

	static {
		System.loadLibrary("native");
		System.loadLibrary("actclient");
	}

	private static final String TAG = "ActVpnService";

	public static final int	Failed = -1 ;
	public static final int Disconnected = 0 ;

	public static final int Connecting = 1;
	public static final int Retrying = 2 ;
	public static final int Connected = 3 ;
	/**
	 * One of the five constants above; the same value is the result code sent to vpnStateReceiver.
	 */
	private static int state = Disconnected ;

	private static final String DEFAULT_ACCEL_NAME = "accelerator.vpn.example";
	/**
	 * Non-null only while a tun interface is established; isRunning and sock_protect_callback
	 * depend on it.
	 */
	private static ParcelFileDescriptor mInterface = null;

	private static ResultReceiver vpnStateReceiver = null;
	/**
	 * Package names kept out of the tunnel when the next interface is built; updateBypassList
	 * copies into it, so later edits to the caller's list have no effect.
	 */
	private static ArrayList<String> bypassList = new ArrayList<String>();

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		Bundle extrasBundle =  null ;

		if(intent != null )
			extrasBundle = intent.getExtras();

		// A receiver carried in the start intent replaces one set through
		// setVpnServiceResultReceiver.
		if( intent != null )
		if(intent.getParcelableExtra("receiver") != null){
			vpnStateReceiver = intent.getParcelableExtra("receiver");
		}

		if(intent != null  && extrasBundle != null) {

			// A "connectivity" extra only starts or stops the VPN and returns before native
			// callbacks are registered; startVPN then sends a fresh intent without the extra, and
			// that second pass does the connect.
			if ( extrasBundle.containsKey("connectivity") ){

				Log.i(TAG, "onStartCommand extrasBundle connectivity " + extrasBundle.getBoolean("connectivity"));

				if ( shouldBeConnected() && extrasBundle.getBoolean("connectivity") ){
					if ( getState() != Connected )
						startVPN( getAppContext(), getVpnServiceClass());
					return START_STICKY;
				} else {
					if ( getState() != Disconnected )
						stopVPN();
					return START_NOT_STICKY;
				}
			}
		}

		// Native callbacks must be registered before vpnConnect; an Error such as a failed native
		// link is caught here and the service asks not to be restarted.
		try {
			setSockProtectCallback();
			setTunInterfaceCallbacks();

		} catch ( java.lang.Error e ) {
			Log.e(TAG, "*************************************************Couldn't start vpn service maybe actclient library not loaded???????????????" + e.getMessage());
			return START_NOT_STICKY;
		}

		// doConnect always returns true, so the else branch runs only when shouldBeConnected is
		// false.
		if ( shouldBeConnected() && doConnect() ){
			state = Connecting ;
			if ( vpnStateReceiver != null ) {
				Bundle resultBundle = new Bundle();
				resultBundle.putString("state", "VPN Service Starting");
				vpnStateReceiver.send(state, resultBundle);

			}
			Log.e(TAG, "Connect In Process");
		} else {
			stop_vpn_callback();
		}

		return START_STICKY;
	}

	public static boolean isRunning() {
		if(mInterface != null)
			return true;
		else
			return false;
	}

	public static void setVpnServiceResultReceiver(ResultReceiver receiver) {
		vpnStateReceiver = receiver;
	}

	public static ResultReceiver getVpnServiceResultReceiver() {
		return vpnStateReceiver;
	}

	public static int getState() {
		return state;
	}

	/**
	 * Returns VpnService's consent intent for the caller to launch when the user has not approved
	 * the VPN yet; otherwise starts the service and returns null. A null context does nothing.
	 */
	public static Intent startVPN(Context context, Class<?> vpnServiceClass){

		Log.i(TAG,"startVPN");

		if(context != null) {

			Intent vpnCreateIntent = prepare( context );

			if( vpnCreateIntent != null )
				return vpnCreateIntent;

			vpnCreateIntent = new Intent( context, vpnServiceClass );
			context.startService(vpnCreateIntent);
		}

		return null;

	}

	/**
	 * Reports Disconnected before closing the interface, then tells native code to disconnect;
	 * close errors are only logged.
	 */
	public static void stopVPN(){

		Log.i(TAG,"stopVPN resultReceiver " + vpnStateReceiver);
		state = Disconnected ;
		if ( vpnStateReceiver != null ) {
			Bundle resultBundle = new Bundle();
			resultBundle.putString("state", "VPN Service Stopping");
			vpnStateReceiver.send(state, resultBundle);
		}

		try {
			if(mInterface != null)
				mInterface.close();
		} catch (Exception ex) {
			Log.e(TAG, "mInterface already closed " + ex.getMessage());
		}
		mInterface = null;

		vpnDisconnect();

	}


	@Override
	public void onRevoke(){

		Log.e(TAG,"onRevoke");
		// A system revocation also records that the VPN should not be up, so subclasses can stop
		// reconnecting.
		saveIntendedVpnState(false);
		ActVpnService.stopVPN();
		super.onRevoke();

	}

	/**
	 * An exception is logged and yields null, which startVPN treats like consent already granted.
	 */
	public static Intent prepare(Context context) {

		Intent vpnCreateIntent = null;
		Log.d(TAG, "prepare, context:" + context );

		try {

			vpnCreateIntent = VpnService.prepare(context);

		} catch (Exception ex) {

			Log.e(TAG, "Exception while preparing VPN service:" + ex.getMessage());
		}

		return vpnCreateIntent;
	}


	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");

		// Runs stop_vpn_callback only when an interface exists, reporting Disconnected and closing
		// the descriptor.
		if ( mInterface != null  ) {
			ActVpnService.stop_vpn_callback();
		}

		super.onRevoke();
		super.onDestroy();

		mInterface = null ;
		vpnStateReceiver = null ;

	}

	public abstract boolean shouldBeConnected();

	private boolean doConnect() {

		Log.i(TAG , "doConnect ");
		Log.i(TAG, "calling vpnConnect ");
		vpnConnect();
		return true;
	}

	public static native void vpnConnect();
	public static native void vpnDisconnect();

	public native void setSockProtectCallback();
	public native void setTunInterfaceCallbacks();

	public abstract Context getAppContext();
	public abstract Class<?> getVpnServiceClass();

	public String getAcceleratorName() {
		return DEFAULT_ACCEL_NAME;
	}

	public static void updateBypassList(ArrayList<String> bypassList) {
		ActVpnService.bypassList.clear();
		ActVpnService.bypassList.addAll(bypassList);
	}

	public abstract void saveIntendedVpnState(boolean state);

	//***********************************************Interface called by native************************************************

	public int prepare_and_start_vpn_callback( String if_name,
											   String addr,
											   int vpn_mask_cidr_bits,
											   String route,
											   int route_mask_cidr_bits,
											   String dns,
											   int mtu) {

		Log.i(TAG, "prepare_and_start_vpn_callback: if_name=" + if_name + ", addr=" + addr +", vpn_mask_cidr_bits " + vpn_mask_cidr_bits + " route " + route + " route_mask_cidr_bits " + route_mask_cidr_bits + " dns " + dns + " mtu " + mtu);

		if( route == null )
			route = "0.0.0.0";

		boolean vpnServerRoute = false;
		if( dns.equals("0.0.0.0") )
			vpnServerRoute = true ;

		int local_vpn_mask_cidr_bits = vpn_mask_cidr_bits;
		if ( vpn_mask_cidr_bits == 0) {
			local_vpn_mask_cidr_bits = 32;
		}

		try {
			VpnService.Builder builder = new VpnService.Builder();
			builder.setMtu(mtu);
			builder.addAddress(addr, local_vpn_mask_cidr_bits);
			builder.addRoute(route, route_mask_cidr_bits);
			for(String pkg : bypassList) {
				// addDisallowedApplication exists only from Lollipop; on older devices the bypass
				// list is ignored.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					builder.addDisallowedApplication(pkg);
			}

			builder.addDnsServer("8.8.8.8");

			// establish may return null; that and any builder exception both lead to the Failed
			// branch below.
			mInterface = builder.setSession( getAcceleratorName() ).establish();

		} catch (Exception ex) {
			Log.e(TAG, "mInterface Builder Failed " + ex.getMessage());
		}

		if ( mInterface != null ) {
			Log.i(TAG, "New interface created: fd=" + mInterface.getFd());

			state = Connected;

			if (vpnStateReceiver != null) {
				Bundle resultBundle = new Bundle();
				resultBundle.putString("state", "VPN Service Started");
				vpnStateReceiver.send(state, resultBundle);
			} else {
				Log.d(TAG, "resultReceiver = null");
			}

			// Native code reads and writes packets on this raw descriptor, while mInterface keeps
			// ownership and closes it on stop.
			return mInterface.getFd();

		} else {
			Log.d(TAG, "prepare_and_start_vpn_callback builder failed to create interface");
			state = Failed;

			if (vpnStateReceiver != null) {
				Bundle resultBundle = new Bundle();
				resultBundle.putString("state", "VPN Service Failed");
				vpnStateReceiver.send(state, resultBundle);
			} else {
				Log.d(TAG, "resultReceiver = null");
			}

			// 0 tells native code that no interface was created.
			return 0;
		}
	}

	/**
	 * Resets state and closes the interface but, unlike stopVPN, does not call vpnDisconnect.
	 */
	public static void stop_vpn_callback() {

		Log.i(TAG, "stop_vpn_callback ");

		try {

			state  = Disconnected ;

			if ( vpnStateReceiver != null ) {
				Bundle resultBundle = new Bundle();
				resultBundle.putString("state", "VPN Service Stopped");
				vpnStateReceiver.send(state, resultBundle);
			}

			try {
				if(mInterface != null)
					mInterface.close();
			} catch (Exception ex) {
				Log.e(TAG, "mInterface already closed " + ex.getMessage());
			}
			mInterface = null;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//
	// sock_protect_callback(socket) - if vpn service is running, protect socket.
	//

	public void sock_protect_callback(int socket) {

		// Only positive descriptors reach protect, and only while an interface is up; with no
		// interface the else branch logs success without protecting.
		if ( socket > 0 ) {
			if ( ActVpnService.isRunning() && ! this.protect(socket)) {
				Log.e(TAG, "socket protect failed " + socket );
			} else {
				Log.d(TAG, "socket protect success " + socket );
			}
		} else {
			Log.d(TAG, "socket protect bad socket " + socket );
		}
	}

}
