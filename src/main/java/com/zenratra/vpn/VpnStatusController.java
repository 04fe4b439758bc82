/*
 * Turns OpenVPN connection levels into the app's ConnectionStates and passes each change to one
 * registered listener. Levels arrive two ways: as VPN_STATUS_ACTION broadcasts, and as VpnStatus
 * state callbacks posted to mHandler. Both paths end in setState, which keeps the current and the
 * previous state and opens the promo page on each move into connected.
 */
package com.zenratra.vpn;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import de.blinkt.openvpn.core.VpnStatus;

public class VpnStatusController implements VpnStatus.StateListener{

	private static final String VPN_STATUS_ACTION = "de.blinkt.openvpn.VPN_STATUS";
	private static final String TAG = VpnStatusController.class.getSimpleName();
	private Context mApp;
	/**
	 * A single listener slot. addListener replaces whatever listener was there before.
	 */
	private Listener mListener;
	/**
	 * Starts as STATE_DISCONNECTED, the same as the current state.
	 */
	private ConnectionStates mPrevLocalConnectionStatus;
	private ConnectionStates mLocalConnectionStatus;
	private Handler mHandler;

	
	/**
	 * setState produces only six of these values. STATE_GET_CONFIG and STATE_USER_DECLINED reach
	 * onStateChange from the activity itself.
	 */
	public enum ConnectionStates{
		STATE_DOWNLOAD,
		STATE_DISCONNECTED,
		STATE_CONNECTING,
		STATE_CONNECTED,
		STATE_PAUSED,
		STATE_NONETWORK,
		STATE_AUTH_FAILED,
		STATE_GET_CONFIG,
		STATE_USER_DECLINED
	}
	
	public VpnStatusController(App app){
		mApp = app;
		mApp.registerReceiver(mStatusReceiver, new IntentFilter(VPN_STATUS_ACTION));
		mPrevLocalConnectionStatus = ConnectionStates.STATE_DISCONNECTED;
		mLocalConnectionStatus = mPrevLocalConnectionStatus;
		mHandler = new Handler();
		VpnStatus.addStateListener(this);
	}
	
	
	public void addListener(Listener listener){
		mListener = listener;
	}
	
	public void removeListener(Listener listener){
		if(mListener == listener){
			mListener = null;
		}
	}
	
	/**
	 * Current local status Connection
	 * @return the current local connection state
	 */
	public ConnectionStates getStatus(){
		return mLocalConnectionStatus;
	}

	/**
	 * Broadcast receiver for current connection status
	 */
	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra("status");
			String detailedStatus = intent.getStringExtra("detailstatus");
			log("StatusReceiver status:" + status + " detailstatus:" + detailedStatus);
			// A broadcast with no status, or with a name that is not a VpnStatus.ConnectionStatus
			// constant, is dropped.
			if(status == null){
				return;
			}
			VpnStatus.ConnectionStatus cs;
			try{
				cs = VpnStatus.ConnectionStatus.valueOf(status);
			}
			catch(IllegalArgumentException e){
				log("Unknown ConnectionStatus: " + status);
				return;
			}
			log("ConnectionStatus: " + cs) ;
			setState(cs, detailedStatus);
		}
	};
	
	private void openPromoPage(){
		log("openPromoPage");
		try{
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mApp.getString(R.string.zenratra_promo_page)));
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mApp.startActivity(myIntent);
		}
		catch(ActivityNotFoundException e){
			
		}
	}
	
	/**
	 * For a level not listed below, the state stays the same and the previous state becomes equal
	 * to it, but the listener is still notified. LEVEL_CONNECTED opens the promo page only when
	 * the prior state was not connected, so repeated connected reports open it once.
	 */
	private void setState(VpnStatus.ConnectionStatus cs, String detailedStatus){
		mPrevLocalConnectionStatus = mLocalConnectionStatus;
		switch(cs){
			case LEVEL_CONNECTED:
				mLocalConnectionStatus = ConnectionStates.STATE_CONNECTED;
				if(mPrevLocalConnectionStatus != ConnectionStates.STATE_CONNECTED){
					openPromoPage();
				}
				break;
			case LEVEL_VPNPAUSED:
				mLocalConnectionStatus = ConnectionStates.STATE_PAUSED;
				break;
			case LEVEL_CONNECTING_SERVER_REPLIED:
			case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
				mLocalConnectionStatus = ConnectionStates.STATE_CONNECTING;
				break;
			case LEVEL_NONETWORK:
				mLocalConnectionStatus = ConnectionStates.STATE_NONETWORK;
				break;
			case LEVEL_NOTCONNECTED:
				mLocalConnectionStatus = ConnectionStates.STATE_DISCONNECTED;
				break;
			case LEVEL_AUTH_FAILED:
				mLocalConnectionStatus = ConnectionStates.STATE_AUTH_FAILED;
		}
		
		
		if(mListener != null){
			mListener.onStateChange(mLocalConnectionStatus);
		}
		
	}
	
	private static void log(String msg){
		if(App.IS_DEBUG){
			Log.d(TAG, msg);
		}
	}
	
	@Override
	public void updateState(final String state, String logmessage, int localizedResId,
			final VpnStatus.ConnectionStatus level) {
		log("updateState state:" + state + " logmessage:" + logmessage + " level:" + level);
		// Posted to mHandler, so setState and the listener run on the handler's thread and not on
		// the caller's.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				setState(level, state);
			}
		});
	}
	
	/**
	 * Interface to monitoring vpn status
	 */
	interface Listener{
		public void onStateChange(ConnectionStates status);
	}
}
