/*
 * Runs the main screen that starts and stops a VPN session and shows its state in a status text, a
 * progress bar and a toggle button. A tap on the image button, a menu item, a server pick or a
 * reload intent posts startConnectionRunnable. That runnable checks the network, asks the server
 * connector for a config and, on success, opens LaunchVPN with the profile "Gambler".
 * VpnStatusController pushes state changes into onStateChange, and the runnable also calls it
 * directly. onStateChange updates the views, stores mConnectionStatus and schedules retries or a
 * delayed return to disconnected through the shared Handler.
 */
package com.zenratra.vpn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zenratra.vpn.VpnStatusController.ConnectionStates;

import de.blinkt.openvpn.ConnectionProgressBar;
import de.blinkt.openvpn.DisconnectVPN;
import de.blinkt.openvpn.LaunchVPN;

/**
 * Registers itself as the controller's single listener from onCreate until onDestroy.
 */
public class StartGamblerActivity extends Activity implements VpnStatusController.Listener{


	/**
	 * When this arrives as the action in onNewIntent, the connection flow starts again.
	 */
	public static final String VPN_PROFILE_RELOAD = "com.zenratra.vpn.action.RELOADPROFILE";  //Option to reload profiles to connect to
	private static final String TAG = StartGamblerActivity.class.getSimpleName();
	
	private static final String VPN_STATUS_ACTION = "de.blinkt.openvpn.VPN_STATUS";
	/**
	 * Passed as true to LaunchVPN in startOpenVPNActivity.
	 */
	private static final String EXTRA_HIDELOG = "de.blinkt.openvpn.showNoLogWindow";
	public static final String NAME_GAMBLER = "Gambler";
    private static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";
    private static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    /**
     * Number of automatic retries after STATE_AUTH_FAILED. With 2, one start gives up to three
     * config attempts.
     */
    private static final int ConnectionCountMax = 2;
    /**
     * Delay in milliseconds before startConnectionRunnable runs again after an auth failure or a
     * server switch.
     */
    private static final int RELOAD_PAUSE_TIME = 2000;
    /**
     * Time in milliseconds that an error state stays on screen before it is replaced by
     * STATE_DISCONNECTED.
     */
    private static final int UPDATE_STATE_TIME = 3000;
	private BtnClickListener btnClickListener = new BtnClickListener();
	/**
	 * The last state passed to onStateChange. The button, menu and dialog handlers branch on it.
	 */
	private ConnectionStates mConnectionStatus;
	private TextView textView;
	private ConnectionProgressBar mProgressBar;
	private ImageView imageButtonBackgroundView;
	private ImageView imageButtonView;
	/**
	 * Kept so onConfigurationChanged can restore the background after it inflates the layout
	 * again.
	 */
	private boolean mIsButtonActive; //Check is button active
	private volatile boolean mIsUserStop; //Set if button pressed while the connection config is loading
	/**
	 * Reset to zero only when the image button starts a connection, not by the menu, dialog or
	 * reload paths.
	 */
	private int connectionCount; //Counting fail service attempts
	/**
	 * Bound to the thread that builds the activity, so every posted runnable runs there in order.
	 */
	private Handler handler = new Handler();
	
	
    /**
     * Makes one connection attempt. Without an active network it reports STATE_NONETWORK.
     * Otherwise it shows STATE_GET_CONFIG and requests a config. The callback checks mIsUserStop
     * first, so a tap during loading ends in STATE_USER_DECLINED even if the config arrived.
     * Success opens LaunchVPN, and any other status goes to STATE_AUTH_FAILED and its retry logic.
     */
    private Runnable startConnectionRunnable = new Runnable(){
        public void run(){
            if(!isNetworkAvailable()){
            	onStateChange(ConnectionStates.STATE_NONETWORK);
            }
            else{   	
            	onStateChange(ConnectionStates.STATE_GET_CONFIG);
            	App.getInstance().getServerConnector().startVpnConnection(new GambleServerConnector.ResultCallback(){
            		public void onFinish(int status){
        				if(mIsUserStop){
        					onStateChange(ConnectionStates.STATE_USER_DECLINED);
        				}
        				else if(status == GambleServerConnector.STATUS_SUCCESS){
    						startOpenVPNActivity();
        		        }
        				else{
        					onStateChange(ConnectionStates.STATE_AUTH_FAILED);
        				}	
            		}
            	});
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log("onCreate");
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getActionBar();
		bar.setTitle(R.string.appname);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gambler_actionbar_background));
		bar.setIcon(R.drawable.logo_small);
		bar.setDisplayShowHomeEnabled(true); 
		
		initUi();
		
		//Connection to vpn status controller
   		App.getInstance().getVpnStatusController().addListener(this);
   		
		log("onCreate Start VPN");
        //Getting status connection
        mConnectionStatus = App.getInstance().getVpnStatusController().getStatus();
        //Delayed start service if no active connection
        log("onCreate ConnectionStates " +  mConnectionStatus);
        // The controller starts in STATE_DISCONNECTED, so a fresh launch connects by itself after
        // one second unless App.IS_DEBUG is set. A screen reopened over a live tunnel only shows
        // that tunnel's state.
        if(!App.IS_DEBUG && mConnectionStatus == ConnectionStates.STATE_DISCONNECTED){
        	handler.postDelayed(startConnectionRunnable, 1000);
        }
        // Paints the views for the current state at once. For STATE_DISCONNECTED this only resets
        // them and posts nothing.
        onStateChange(mConnectionStatus);
	}
	
	
	@Override
	protected void onStart() {
		log("onStart");
		super.onStart();
		// Refreshes the server list only while idle, so the server dialog has data. The result is
		// only logged, or shown as a toast in debug builds.
		if(mConnectionStatus == ConnectionStates.STATE_DISCONNECTED){
			App.getInstance().getServerConnector().readVpnServerList(new GambleServerConnector.ResultCallback(){
				@Override
				public void onFinish(int status) {
				log("onStart readVpnServerList status " +  status);
				final String msg = status == GambleServerConnector.STATUS_SUCCESS ? "Serverlist downloaded" : "Serverlist failed";
				log(msg);
                if(App.IS_DEBUG){
                	Toast.makeText(StartGamblerActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		log("onDestroy");
		// Clears the slot only if it still holds this activity, so a newer instance that
		// registered in the meantime keeps it.
		App.getInstance().getVpnStatusController().removeListener(this);
		super.onDestroy();
	}

	/**
	 * Inflates the layout, binds every view field again and sends clicks to the shared
	 * btnClickListener.
	 */
	private void initUi() {
		setContentView(R.layout.activity_start_gambler);
        findViewById(R.id.play_button).setOnClickListener(btnClickListener);
        findViewById(R.id.stop_button).setOnClickListener(btnClickListener);
        textView =  (TextView) findViewById(R.id.gamble_status_content);
        mProgressBar = (ConnectionProgressBar) findViewById(R.id.connect_progress);
        imageButtonBackgroundView = (ImageView) findViewById(R.id.imageButtonBackground);
        imageButtonView = (ImageView) findViewById(R.id.imageButton);
        imageButtonView.setOnClickListener(btnClickListener);
	}


	
	@Override
	protected void onNewIntent(Intent intent) {
		final String action = intent.getAction();
		log("onNewIntent action:" + action);
		super.onNewIntent(intent);
        // mIsUserStop is cleared after the post but still before the runnable runs, because the
        // post queues it behind the current message.
        if(VPN_PROFILE_RELOAD.equals(action)){
        	handler.post(startConnectionRunnable);
        	mIsUserStop = false;
        }
	}
	
	/**
	 * When the activity handles a configuration change itself, the layout is inflated again. The
	 * status text, progress flag and button background are read from the old views first and
	 * copied to the new ones.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log("onConfigurationChanged ");
		boolean isActive = mProgressBar.isSyncActive();
		CharSequence txt = textView.getText();
	    super.onConfigurationChanged(newConfig);
	    initUi();
	    textView.setText(txt);
	    mProgressBar.setConnectionActive(isActive);
	    setButtonActiveState(mIsButtonActive); 
	}
	
	private static void log(String msg){
		if(App.IS_DEBUG){
			Log.d(TAG, msg);
		}
	}
	
	public void startOpenVPNActivity() {
		log("startOpenVPNActivity");
		Intent intent = new Intent(this, LaunchVPN.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra(EXTRA_NAME, NAME_GAMBLER);
		intent.putExtra(EXTRA_HIDELOG, true);
		startActivity(intent);
	}
	
	public void stopOpenVPNActivity() {
		stopOpenVPNActivity(true);
	}
	
	/**
	 * The "showdialog" extra is added only when it is false, so DisconnectVPN gets no such extra
	 * in the default case.
	 */
	public void stopOpenVPNActivity(boolean isShowDialog) {
		log("stopOpenVPNActivity");
		Intent intent = new Intent(this, DisconnectVPN.class);
		if(!isShowDialog){
			intent.putExtra("showdialog", isShowDialog);
		}
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log("onCreateOptionsMenu");
	    getMenuInflater().inflate(R.menu.startgamble_menu, menu);
	    // The direct start item is visible only in debug builds.
	    if(!App.IS_DEBUG){
	    	menu.findItem(R.id.gambler_menu_item_start_open_vpn).setVisible(false);
	    }
	    return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		log("onMenuOpened featureId:" + featureId);
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are ignored while a connection is in progress or an error is shown, yet the
		// selection is still consumed by returning true.
		if(mConnectionStatus == ConnectionStates.STATE_CONNECTED
				|| mConnectionStatus == ConnectionStates.STATE_DISCONNECTED){
			switch(item.getItemId()){
			case R.id.gambler_menu_item_select_server:
				openServersDialogImg();
				break;
			case R.id.gambler_menu_item_support:
				//Start browser with url to zenratra support page 
				openSupportPage();
				break;
			case R.id.gambler_menu_item_start_open_vpn:
				handler.post(startConnectionRunnable);
				mIsUserStop = false;
				break;
			}
		}
		return true;
	}
	
	/**
	 * Open dialog for select vpn server
	 */
	private void openServersDialogImg() {
		// The four arrays are matched by position. A null country list becomes an empty one.
		final String[] items = App.getInstance().getServerConnector().getCountryList();
		final String[] flags = App.getInstance().getServerConnector().getFlagUrlList();
		final int index = App.getInstance().getServerConnector().getPreferredServerIndex();
		final int[] loads = App.getInstance().getServerConnector().getServerListLoad();
		CountryArrayAdapter adapter = new CountryArrayAdapter(this, items != null ? items : new String[0], flags, index, loads);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle("Select server");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				App.getInstance().getServerConnector().setPreferredServerIndex(item);
				log("dialog item onclick " + item);
				mIsUserStop = false;
				//If vpn connection not active we will restart it immediately
				if(mConnectionStatus == ConnectionStates.STATE_CONNECTED){
					stopOpenVPNActivity(false);
					handler.postDelayed(startConnectionRunnable, RELOAD_PAUSE_TIME);
				}
				else{
					handler.post(startConnectionRunnable);
				}
			}
		}).show();
	}

	
	/**
	 * Acts on the current state. Connected stops the tunnel with the confirmation dialog.
	 * Disconnected starts a fresh attempt with the retry count reset. A tap while the config is
	 * loading only sets mIsUserStop, so the pending callback reports STATE_USER_DECLINED. Taps in
	 * other states do nothing.
	 */
	private class BtnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.imageButton){
				log("onClick VPN Button");
				if(mConnectionStatus == ConnectionStates.STATE_CONNECTED){
					log("Stop VPN");
					stopOpenVPNActivity();
				}
				else if(mConnectionStatus == ConnectionStates.STATE_DISCONNECTED){
					log("Start VPN");
					connectionCount = 0;
					handler.post(startConnectionRunnable);
					mIsUserStop = false;
				}
				else if(mConnectionStatus == ConnectionStates.STATE_GET_CONFIG){
					mIsUserStop = true;
				}
			}
		}
	}
	
	/**
	 * Switch the button background between active and inactive
	 * @param isActive
	 */
	private void setButtonActiveState(boolean isActive){
		if(isActive){
			imageButtonBackgroundView.setImageResource(R.drawable.button_back_active);
		}
		else{
			imageButtonBackgroundView.setImageResource(R.drawable.button_back_inactive);
		}
		mIsButtonActive = isActive;
	}
	
	/**
	 * If no app can open the link, the exception is caught and nothing is shown.
	 */
	private void openSupportPage(){
		try{
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.zenratra_support_page)));
			startActivity(myIntent);
		}
		catch(ActivityNotFoundException e){
			
		}
	}
	
	/**
	 * True only when an active network exists and reports connected. A null active network counts
	 * as offline.
	 */
	private boolean isNetworkAvailable(){
		ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    if (activeNetwork != null && activeNetwork.isConnected()) {
	      return true;
	    }
	    return false;
	}
	
	
	@Override
	public void onStateChange(ConnectionStates status) {
		log("onStateChange status:" + status);
        // Default text, left in place for STATE_DISCONNECTED and STATE_USER_DECLINED.
        int id = R.string.state_noprocess;
		switch(status){
		case STATE_DOWNLOAD:
		case STATE_CONNECTING:
			mProgressBar.setConnectionActive(true);
			setButtonActiveState(false);
			textView.setText(R.string.state_connecting);
			break;
		case STATE_CONNECTED:
			mProgressBar.setConnectionActive(false);
			setButtonActiveState(true);
			textView.setText(R.string.state_connected);
			break;
		// A paused connection leaves the button background as it was.
		case STATE_PAUSED:
			mProgressBar.setConnectionActive(false);
			textView.setText(R.string.state_userpause);
			break;
		case STATE_DISCONNECTED:
		case STATE_NONETWORK:
		case STATE_AUTH_FAILED:
		case STATE_USER_DECLINED:
			mProgressBar.setConnectionActive(false);
			setButtonActiveState(false);
			if(status == ConnectionStates.STATE_NONETWORK){
				id = R.string.state_nonetwork;
			}
			else if(status == ConnectionStates.STATE_AUTH_FAILED){
				id = R.string.state_auth_failed;
				//Try start service n time in disconnect status
				if(connectionCount < ConnectionCountMax){
					handler.postDelayed(startConnectionRunnable, RELOAD_PAUSE_TIME);
					textView.setText(id);
					connectionCount++;
					return;
				}
			}
			//Fall back to the disconnected state after a pause
			if(status != ConnectionStates.STATE_DISCONNECTED){
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						if(mConnectionStatus == ConnectionStates.STATE_NONETWORK
								|| mConnectionStatus == ConnectionStates.STATE_AUTH_FAILED
								|| mConnectionStatus == ConnectionStates.STATE_USER_DECLINED){
							onStateChange(ConnectionStates.STATE_DISCONNECTED);
						}
					}
				}, UPDATE_STATE_TIME);
			}
			textView.setText(id);
			break;
		case STATE_GET_CONFIG:
			textView.setText(R.string.state_get_config);
			mProgressBar.setConnectionActive(true);
			break;
		}
		mConnectionStatus = status;
	}
	
	/**
	 * Builds the rows of the server dialog. Each row marks the preferred index with a different
	 * dot drawable, shows the load percentage and loads its flag from the URL with Picasso.
	 */
	private class CountryArrayAdapter extends ArrayAdapter<String>{

		private final String[] countries;
		private final String[] flags;
		private final int[] loads;
		final int index;
		private Context context;
		
		public CountryArrayAdapter(Context context, String[] countries, String[] flags, int index, int[] loads) {
			super(context, R.layout.country_list_item_layout, countries);
			this.countries = countries;
			this.context = context;
			this.flags = flags;
			this.index = index;
			this.loads = loads;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  View rowView = inflater.inflate(R.layout.country_list_item_layout, parent, false);
			  TextView countryTextView = (TextView) rowView.findViewById(R.id.country_label);
			  TextView loadTextView = (TextView) rowView.findViewById(R.id.load_label);
			  ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			  ImageView checkedImageView = (ImageView) rowView.findViewById(R.id.checked_icon);
			  checkedImageView.setImageResource(position == index ? R.drawable.point4 : R.drawable.point1);
			  countryTextView.setText(countries[position]);
			  // loads and flags must be at least as long as countries, since position ranges over
			  // the countries array.
			  loadTextView.setText("Load Server: " + loads[position] +"%");
			  Picasso.with(context).load(flags[position]).into(imageView);
			  return rowView ;
		} 
	}

}
