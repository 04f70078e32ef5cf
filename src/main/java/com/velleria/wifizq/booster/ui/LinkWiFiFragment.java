/*
 * Lists nearby Wi-Fi networks, connects to the one the user taps, and shows the connected SSID and
 * link state. onCreate stores the hosting MainActivity in the static context. onCreateView then
 * uses that context to build the Wi-Fi helpers, fill the list from the scan results and register
 * mReceiver for network and supplicant state broadcasts. A tap either reuses a saved
 * configuration, adds an open network directly, or asks for a password in a dialog. The receiver
 * turns each broadcast into a label in link_content and posts codes to mHandler, which updates the
 * views and records password error counts in WiFiPreference.
 */
package com.velleria.wifizq.booster.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ad.adcoresdk.activity.PrivacyActivity;
import com.ad.adcoresdk.manager.AdManager;
import com.ad.adcoresdk.manager.RHTcAgent;
import com.velleria.wifizq.R;
import com.velleria.wifizq.adapter.MyAdapter;
import com.velleria.wifizq.booster.utils.LogUtil;
import com.velleria.wifizq.booster.utils.WiFiPreference;
import com.velleria.wifizq.booster.utils.WifiAdmin;
import com.velleria.wifizq.booster.utils.WifiPswDialog;
import com.velleria.wifizq.booster.utils.WifiPswDialog.OnCustomDialogListener;
import com.velleria.wifizq.booster.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class LinkWiFiFragment extends Fragment {

	/**
	 * Labels for linkWifiStateTv; getConnectState returns one of these, and onReceive tests
	 * link_content against CONNECTED and DISCONNECTED with equals, so those two strings must stay
	 * in step.
	 */
	private static String CONNECTED="连接成功";
	private static String CONNECTING="连接中";
	private static String DISCONNECTED="已断开";
	private static String DISCONNECTING="正在断开连接";
	private static String SUSPENDED="已暂停";
	/**
	 * Same action strings as the WifiManager broadcast constants; they are used both to build the
	 * IntentFilter and to dispatch inside onReceive.
	 */
	public static final String NETWORK_STATE_CHANGED_ACTION = "android.net.wifi.STATE_CHANGE";
	public static final String SUPPLICANT_STATE_CHANGED_ACTION = "android.net.wifi.supplicant.STATE_CHANGE";
	/**
	 * These static fields are shared by every instance of the fragment, and a later onCreateView
	 * overwrites them.
	 */
	private static WifiUtils localWifiUtils;
	private static List<ScanResult> mWifiList;
	/**
	 * SSID of the last tapped list item as ScanResult reports it; SHOW_VIEW_ON_INIT resets it to
	 * "", and the receiver compares it with the connected SSID.
	 */
	private static String wifiItemSSID;
	private static List<Object> mData;
	private static MyAdapter myAdapter;
	private static ListView mlistView;
	private static TextView wifiSsidTv;
	private static TextView linkWifiStateTv;
    /**
     * Stays null for open networks, so NewAddWifiConfig receives null there; for secured ones the
     * dialog callback sets it.
     */
    private String wifiPassword = null;
    private static WifiAdmin mWifiAdmin;
	/**
	 * Set in onCreate to the hosting activity and null before that; everything in this class that
	 * needs a Context reads it.
	 */
	private static Context context;
	private static ScrollView scrollWifiList;
	private static RelativeLayout loadingLay;
	private static String TAG="LinkWiFiFragment";
	private LayoutInflater inflater;
	private WebView webView;
	private MainActivity guide;
	private ImageButton contact;
	/**
	 * Written by mReceiver and read when RECEIVER_SHOW_VIEW_ON_CHANGE is handled.
	 */
	private static String link_content;
	/**
	 * Message codes handled by mHandler; SHOW_PASS_WORD_ERROR falls through into
	 * SAVE_PASS_WORD_ERROR.
	 */
	private static final int SHOW_VIEW_ON_INIT=1001;
	private static final int SHOW_VIEW_ON_CHANGE=1002;
	private static final int RECEIVER_SHOW_VIEW_ON_CHANGE=1003;
	private static final int SHOW_PASS_WORD_ERROR=1004;
	private static final int SAVE_PASS_WORD_ERROR=1005;
	private OnClickListener adBtnOnclick = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Reachable only when initViews attached this listener, which it does only if
        	// AdManager reports an ad.
        	AdManager.getInstance().showAd(1, getActivity(), null, null, 0, 0);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
    	RHTcAgent.onPageStart(this);
        this.inflater = inflater;
    	View parentView = this.inflater.inflate(R.layout.fragment_wifi_link, parent,
                false);
    	
    	// Relies on context, which onCreate sets; the Fragment lifecycle runs onCreate before
    	// onCreateView.
    	mWifiAdmin = new WifiAdmin(context);
    	localWifiUtils = new WifiUtils(context);
    	initViews(parentView);
    	// Registration errors are swallowed so the view is still returned; the receiver then gets
    	// no broadcasts.
    	try{
    		IntentFilter intentFilter=new IntentFilter();
        	intentFilter.addAction(NETWORK_STATE_CHANGED_ACTION);
        	intentFilter.addAction(SUPPLICANT_STATE_CHANGED_ACTION);
        	context.registerReceiver(mReceiver, intentFilter);
    	}catch(Exception e){
    	}
        mWifiAdmin.startScan(context);
    	// Click positions index straight into this list, so it must stay in the same order as the
    	// adapter rows.
    	mWifiList = mWifiAdmin.getWifiList();
    	// One null placeholder per scan result keeps mData the same length as mWifiList; for
    	// example, 5 results give 5 nulls.
    	mData=new ArrayList<Object>();
    	for(int i=0;i<mWifiList.size();i++){
    		mData.add(null);
    	}
    	myAdapter = new MyAdapter(context, mData,mWifiList);
    	mlistView.setAdapter(myAdapter);
    	// getConfiguration runs here and again in the click handler after each new configuration
    	// is added.
    	localWifiUtils.getConfiguration();
    	mlistView.setOnItemClickListener(new ListOnItemClickListener());
        return parentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets guide and context once; a later onCreate on the same instance keeps the first
        // activity.
        if(guide == null) {
			guide = (MainActivity) getActivity();
			context=guide;
		}
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * True for every state except IDLE and SCANNING; onReceive uses it to decide whether to run
     * the SSID checks.
     */
    private static boolean isHandshakeState(DetailedState state) {
        switch (state) {
            case IDLE:
            case SCANNING:
                return false;
            default:
                return true;
        }
    }
    private void initViews(View parentView) {
    	mlistView = parentView.findViewById(R.id.wifi_list);
    	wifiSsidTv = parentView.findViewById(R.id.tv_wifi_ssid);
    	linkWifiStateTv = parentView.findViewById(R.id.tv_wifi_link_state);
    	scrollWifiList = parentView.findViewById(R.id.scoview_wifi_list);
    	loadingLay=parentView.findViewById(R.id.program_loading_layout);
    	// The loading layout stays visible until mHandler handles SHOW_VIEW_ON_INIT, whose every
    	// branch hides it.
    	loadingLay.setVisibility(View.VISIBLE);
		contact=parentView.findViewById(R.id.contact);
    	contact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PrivacyActivity.showContactDialog(guide);
			}
		});
		// The ad button is wired only when an ad exists; otherwise it is removed from the layout
		// with GONE.
		if (AdManager.getInstance().hasAd()) {
			parentView.findViewById(R.id.ad_btn_link).setOnClickListener(adBtnOnclick);
		} else {
			parentView.findViewById(R.id.ad_btn_link).setVisibility(View.GONE);
		}
    }

    private class ListOnItemClickListener implements AdapterView.OnItemClickListener {
    	public void onItemClick(AdapterView<?> arg0,View view,int position,long id) {
    	    // Stops with a toast while Wi-Fi is disabled or still enabling; each comparison calls
    	    // WifiCheckState again.
    	    if(localWifiUtils.WifiCheckState()==WifiManager.WIFI_STATE_DISABLED){
    	    	Toast.makeText(context, "请先开启WIFI", Toast.LENGTH_SHORT).show();
    	    	return ;
    	    }else if(localWifiUtils.WifiCheckState()==WifiManager.WIFI_STATE_ENABLING){
    	    	Toast.makeText(context, "WiFi开启中请稍候", Toast.LENGTH_SHORT).show();
    	    	return ;
    	    }
    		ScanResult scanResult = mWifiList.get(position);
    		wifiItemSSID = scanResult.SSID;
    		// 1 for secured networks (WEP/PSK/EAP), 0 for open ones
    		int type = 0;
    		if (scanResult.capabilities.contains("WEP")) {
    		    type = 1;
    		} else if (scanResult.capabilities.contains("PSK")) {
    		    type = 1;
    		} else if (scanResult.capabilities.contains("EAP")) {
    		    type = 1;
    		} else {
    		    type = 0;
    		}
    		// The SSID is wrapped in double quotes before the lookup, so MyNet is passed as
    		// "MyNet" with quotes; -1 means no match.
    		int netConID=localWifiUtils.IsConfiguration("\""+wifiItemSSID+"\"");
    		Log.i("ListOnItemClickListener", String.valueOf(netConID));
    		// SSIDs that contain the text "ssid" are not written to the label.
    		if(wifiItemSSID!=null&&!wifiItemSSID.contains("ssid")){
    		    wifiSsidTv.setText(wifiItemSSID);
    		}
    		// Same network as the current one, with no recorded password error: only a toast and
    		// the success label, with no new connection attempt.
    		if(wifiItemSSID.equals(localWifiUtils.getConnectedSSID())&&WiFiPreference.getInstance(context).getPassWordErrorCount(wifiItemSSID)<1){
    			Toast.makeText(context, "已经连接...", Toast.LENGTH_SHORT).show();
    			linkWifiStateTv.setText("连接成功");
    		    return ;
    		}else if(netConID!=-1&&!scanResult.capabilities.equals("[ESS]")&&WiFiPreference.getInstance(context).getPassWordErrorCount(wifiItemSSID)<1){
    			if (localWifiUtils.ConnectWifi(netConID)) {
    				mHandler.sendEmptyMessage(SHOW_VIEW_ON_CHANGE);
    			}
        	}else {
        		// Open networks are added at once with the null wifiPassword; an id of -1 from
        		// NewAddWifiConfig shows the connection error label.
        		if (type == 0) {
        			int tempid=localWifiUtils.NewAddWifiConfig(mWifiList,wifiItemSSID, wifiPassword);
        			Log.i("WifiPswDialog", String.valueOf(tempid));
        			if(tempid!=-1){
                		localWifiUtils.getConfiguration();
                		if(localWifiUtils.ConnectWifi(tempid))linkWifiStateTv.setText("连接成功");
                	}else{
                		linkWifiStateTv.setText("网络连接错误");
                	}
        		}else{
        			// Secured networks, and saved networks with a recorded error, go through the
        			// password dialog; all the work happens in back().
        			WifiPswDialog dialog=new WifiPswDialog(context, wifiItemSSID, new OnCustomDialogListener() {
        				public void back(String pass) {
        					wifiPassword=pass;
        					// When back() gets a null password, the code reconnects and shows the
        					// wrong-password label instead of adding a configuration.
        					if (wifiPassword != null) {
        						int tempid=localWifiUtils.NewAddWifiConfig(mWifiList,wifiItemSSID, wifiPassword);
        						Log.i("WifiPswDialog", String.valueOf(tempid));
        						if(tempid!=-1){
        							localWifiUtils.getConfiguration();
        							localWifiUtils.ConnectWifi(tempid);
        						}else{
        							localWifiUtils.reconnect();
        							linkWifiStateTv.setText("网络连接错误");
        						}
        					} else {
        						localWifiUtils.reconnect();
        						linkWifiStateTv.setText("密码错误");
        					}
        				};
        			});
        			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        			dialog.show();
        		}
        	}
    	}
    }
    	/**
    	 * The no-argument Handler runs handleMessage on the looper of the thread that created the
    	 * fragment, so views are touched only there.
    	 */
    	private Handler mHandler = new Handler() {
    		public void handleMessage(android.os.Message msg){
    			switch(msg.what){
    			case SHOW_VIEW_ON_INIT:
    			    // The disabled and enabling branches also hide the list itself, not just the
    			    // loading layout.
    			    wifiItemSSID="";
    			    if(localWifiUtils.WifiCheckState()==WifiManager.WIFI_STATE_DISABLED){
        	    	mlistView.setVisibility(View.GONE);
        	    	loadingLay.setVisibility(View.GONE);
        	    	Toast.makeText(context, "请先开启WiFi", Toast.LENGTH_SHORT).show();
        	    	break;
        	    }else if(localWifiUtils.WifiCheckState()==WifiManager.WIFI_STATE_ENABLING){
        	    	mlistView.setVisibility(View.GONE);
        	    	loadingLay.setVisibility(View.GONE);
        	    	Toast.makeText(context, "WiFi正在开启，请稍后", Toast.LENGTH_SHORT).show();
        	    	break;
        	    }
    			    LogUtil.i(TAG, "isConnectedOrConnecting()="+localWifiUtils.isConnectedOrConnecting());
    			    // The connected SSID is shown with its quotes removed, so "Home" in quotes
    			    // becomes Home; an SSID containing "ssid" shows the connecting label instead.
    			    if(localWifiUtils.isConnectedOrConnecting()){
    			      String ssid=localWifiUtils.getConnectedSSID();
    			      if(ssid!=null&&!ssid.contains("ssid")){
    			    	  wifiSsidTv.setText(localWifiUtils.getConnectedSSID().replaceAll("\"", ""));
    			      }else{
    			    	  linkWifiStateTv.setText("连接中");
    			      }
				     }else{
					 wifiSsidTv.setText("未连接WiFi");
					 linkWifiStateTv.setText("未连接");
				     }
    				loadingLay.setVisibility(View.GONE);
    				break;
    			case SHOW_VIEW_ON_CHANGE:
    				localWifiUtils.getConnectedInfo();
    				String connWifiSsid=localWifiUtils.getConnectedSSID();
    				// Quotes are stripped before the "ssid" check, the same rule the init path
    				// uses.
    				connWifiSsid=connWifiSsid.replaceAll("\"", "");
    				LogUtil.i(TAG, "SHOW_VIEW_ON_CHANGE="+connWifiSsid);
    				if(connWifiSsid!=null&&!connWifiSsid.contains("ssid"))
    				wifiSsidTv.setText(connWifiSsid);
    				break;
    			case RECEIVER_SHOW_VIEW_ON_CHANGE:
    				linkWifiStateTv.setText(link_content);
    				break;
    			case SHOW_PASS_WORD_ERROR:
    				Toast.makeText(context, "密码可能修改了哟", Toast.LENGTH_SHORT).show();
    				// No break follows, so setPassWordErrorCount runs twice for the same SSID:
    				// once here and once in SAVE_PASS_WORD_ERROR.
    				localWifiUtils.updateAccessPoints(wifiItemSSID);
    				WiFiPreference.getInstance(context).setPassWordErrorCount(wifiItemSSID);
    				// falls through
    			case SAVE_PASS_WORD_ERROR:
    				LogUtil.i(TAG, "SAVE_PASS_WORD_ERROR="+wifiItemSSID);
    				WiFiPreference.getInstance(context).setPassWordErrorCount(wifiItemSSID);
    				break;
    			}
    		}
    	};
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction(); 
    		if(NETWORK_STATE_CHANGED_ACTION.equals(action)){
    			// link_content changes only when wifiLinkState() is true; SHOW_VIEW_ON_CHANGE is
    			// posted either way.
    			if(localWifiUtils.wifiLinkState()){
    				link_content=CONNECTED;
    			}
    			mHandler.sendEmptyMessage(SHOW_VIEW_ON_CHANGE);
    		}else if (SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
    			SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);//获取WIFI状态。
    			// Converts the supplicant state into the DetailedState that getConnectState and
    			// isHandshakeState expect.
    			NetworkInfo.DetailedState detailState=WifiInfo.getDetailedStateOf(state);
    			int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);//获取接入WIFI错误的类型
    			boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true);//判断是否已经连接
    			// No message is posted on this branch, so the error label appears only when a
    			// later RECEIVER_SHOW_VIEW_ON_CHANGE is handled.
    			if(error==WifiManager.ERROR_AUTHENTICATING){
    				link_content="密码验证错误";
    			}else {
    				// Every non-authentication state updates the label through
    				// RECEIVER_SHOW_VIEW_ON_CHANGE.
    				link_content=getConnectState(detailState);
    				mHandler.sendEmptyMessage(RECEIVER_SHOW_VIEW_ON_CHANGE);
    				// IDLE, SCANNING, DISCONNECTED, FAILED and BLOCKED all map to DISCONNECTED,
    				// and each of them records an error for wifiItemSSID.
    				if(link_content.equals(DISCONNECTED)){
    					mHandler.sendEmptyMessage(SAVE_PASS_WORD_ERROR);
    				}
    				// OBTAINING_IPADDR also maps to CONNECTED, so the error count is cleared and
    				// saveConfig runs before the network is fully up.
    				if(link_content.equals(CONNECTED)){
    					WiFiPreference.getInstance(context).clearPassWordErrorCount(localWifiUtils.getConnectedSSID());
    					localWifiUtils.saveConfig();
    				}
    				if(localWifiUtils.isConnectedOrConnecting()&&isHandshakeState(detailState)){
    					// Connected to a network other than the one tapped: this is treated as a
    					// password problem for the tapped SSID.
    					if(link_content.equals(CONNECTED)&&wifiItemSSID!=null&&
    							!localWifiUtils.getConnectedSSID().equals("NULL")&&!localWifiUtils.getConnectedSSID().equals("")&&
    							!localWifiUtils.getConnectedSSID().equals(wifiItemSSID)){
    						mHandler.sendEmptyMessage(SHOW_PASS_WORD_ERROR);
    					}else if(link_content.equals(CONNECTED)&&wifiItemSSID!=null&&
    							!localWifiUtils.getConnectedSSID().equals("NULL")&&!localWifiUtils.getConnectedSSID().equals("")&&
    							localWifiUtils.getConnectedSSID().equals(wifiItemSSID)){
    						WiFiPreference.getInstance(context).clearPassWordErrorCount(wifiItemSSID);
    					}else if(localWifiUtils.getConnectedSSID().equals("0x") ||localWifiUtils.getConnectedSSID().equals("IDLE")){
    						localWifiUtils.reconnect();
    					}
    				}
    			}
    		}
    	}
    };

    /**
     * Returns "" for any state not listed below, and "" matches no label in onReceive.
     */
    private String getConnectState(DetailedState state){
    	String connectingStatus = "";
    	LogUtil.i("mReceiver", "#"+"state="+state.toString());
    	if(state.equals(DetailedState.IDLE)){
    		connectingStatus = DISCONNECTED;
    	}else if(state.equals(DetailedState.SCANNING)){
    		connectingStatus = DISCONNECTED;
    	}else if(state.equals(DetailedState.CONNECTING)){
    		connectingStatus = CONNECTING;
    	}else if(state.equals(DetailedState.AUTHENTICATING)){
    		connectingStatus = CONNECTING;
    	}else if(state.equals(DetailedState.OBTAINING_IPADDR)){
    		connectingStatus = CONNECTED;
    	}else if(state.equals(DetailedState.VERIFYING_POOR_LINK)){
    		connectingStatus = CONNECTING;
    	}else if(state.equals(DetailedState.CAPTIVE_PORTAL_CHECK)){
    		connectingStatus = CONNECTING;
    	}else if(state.equals(DetailedState.CONNECTED)){
    		connectingStatus = CONNECTED;
    	}else if(state.equals(DetailedState.SUSPENDED)){
    		connectingStatus = SUSPENDED;
    	}else if(state.equals(DetailedState.DISCONNECTING)){
    		connectingStatus = DISCONNECTING;
    	}else if(state.equals(DetailedState.DISCONNECTED)){
    		connectingStatus = DISCONNECTED;
    	}else if(state.equals(DetailedState.FAILED)){
    		connectingStatus = DISCONNECTED;
    	}else if(state.equals(DetailedState.BLOCKED)){
    		connectingStatus = DISCONNECTED;
    	}
    	return connectingStatus;
    }
    @Override
	public void onDestroy() { 
        super.onDestroy(); 
        // Pairs with the registration in onCreateView.
        context.unregisterReceiver(mReceiver); 
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	LogUtil.i(TAG, "setUserVisibleHint=="+isVisibleToUser);
    	if(isVisibleToUser){
    		// Every time the fragment becomes visible, SHOW_VIEW_ON_INIT is posted after 1000 ms,
    		// so repeated visibility queues repeated refreshes.
    		mHandler.sendEmptyMessageDelayed(SHOW_VIEW_ON_INIT, 1000);
    	}
        super.setUserVisibleHint(isVisibleToUser);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// onPageStart is called here and in onCreateView, while onPageEnd is called only in
		// onPause.
		RHTcAgent.onPageStart(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		RHTcAgent.onPageEnd(this);
	}
}
