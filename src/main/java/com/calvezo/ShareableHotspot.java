/*
 * Controls the device Wi-Fi access point through WifiApManager for the React module. enable
 * applies the SSID, password and hidden flag from a JavaScript map and resolves with the hotspot's
 * IPv4 address. disable restores the configuration saved by enable. restart switches the access
 * point off on a background thread and then calls enable. enable and disable register a
 * HotspotStates receiver for WIFI_AP_STATE_CHANGED before switching, and that receiver settles the
 * promise, unregisters itself and clears the shared states field. disable reuses oldconfig and
 * hotspotFilter, both set by enable, so enable must run first.
 */
package com.calvezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import info.whitebyte.hotspotmanager.WifiApManager;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class ShareableHotspot {

	// DS-Lite addresses, skipped when looking up the hotspot's own address
	public static List<String> DSLITE_LIST = Arrays.asList(
			"192.0.0.0",
			"192.0.0.1",
			"192.0.0.2",
			"192.0.0.3",
			"192.0.0.4",
			"192.0.0.5",
			"192.0.0.6",
			"192.0.0.7"
	);

	private ReactApplicationContext mContext;
	private WifiApManager wifi;
	/**
	 * Copy of the access point configuration taken before the last enable edited it; only enable
	 * writes this field.
	 */
	private WifiConfiguration oldconfig;
	private IntentFilter hotspotFilter;
	/**
	 * The receiver still waiting for a broadcast, or null when none is pending; HotspotStates
	 * clears it when it finishes.
	 */
	private HotspotStates states;

	public ShareableHotspot(ReactApplicationContext context)
	{
		wifi = new WifiApManager(context);
		mContext = context;
	}

	public void onDestroy()
	{
		// A receiver still waiting for its broadcast is unregistered. One that got its broadcast,
		// or whose switch failed at once, has unregistered itself and cleared states.
		if(states != null)
		{
			mContext.unregisterReceiver(states);
			states = null;
		}
	}

	public void setPermissions()
	{
		wifi.showWritePermissionSettings(false);
	}

	public boolean isEnabled()
	{
		return wifi.isWifiApEnabled();
	}

	public void enable(ReadableMap info, Promise enable)
	{
		// Registered before the switch so the state broadcast cannot be missed.
		states = new HotspotStates(enable, null);

		hotspotFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
		mContext.registerReceiver(states, hotspotFilter);

		// The returned configuration is edited in place below, which is why the copy is taken
		// first.
		WifiConfiguration config = wifi.getWifiApConfiguration();
		// disable passes this copy, untouched by the edits below, back to setWifiApConfiguration.
		oldconfig = new WifiConfiguration(config);

		// Reads the map keys "ssid", "password" and "hidden".
		config.SSID = info.getString("ssid");
		config.preSharedKey = info.getString("password");
		config.hiddenSSID = info.getBoolean("hidden");

		try 
		{
			// Sets the hidden field mTemporarilyDisabledTimestamp through reflection. Any
			// exception, such as NoSuchFieldException when the field is absent, is only logged,
			// and enable goes on with the rest of the config.
			Field field = config.getClass().getDeclaredField("mTemporarilyDisabledTimestamp");
			field.setAccessible(true);
			field.set(config, -1L);

			field.setAccessible(false);
		} 
		catch (Exception e) 
		{
			Log.i("ble", e.getMessage());
		}

		// A false return means the switch did not start, so no broadcast will settle the promise;
		// the receiver is dropped and the promise rejected here.
		if(!wifi.setWifiApEnabled(config, true))
		{
			mContext.unregisterReceiver(states);
			states = null;
			enable.reject("Error", "Unable to open hotspot");
		}
	}

	public void restart(ReadableMap info, Promise promise)
	{
		// The switch-off runs in doInBackground, and the promise is settled from onPostExecute or
		// by the enable call made there.
		new hotspotRestart(info, promise).execute();
	}

	public void disable(Promise disable)
	{
		// Puts the pre-enable configuration back before switching off.
		wifi.setWifiApConfiguration(oldconfig);

		states = new HotspotStates(null, disable);

		// Reuses the filter that enable built.
		mContext.registerReceiver(states, hotspotFilter);
		// A null config with false switches the access point off.
		if(!wifi.setWifiApEnabled(null, false))
		{
			mContext.unregisterReceiver(states);
			states = null;
			disable.reject("Error", "Unable to close hotspot");
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
    // Standard helper functions
    //------------------------------------------------------------------------------------------------------------------------

	private String getIPAddress()
	{
		// "error" is returned when no address qualifies. It fails Patterns.IP_ADDRESS, so the
		// enable poll keeps retrying.
		String ipAddress = "error";
		String tmp = "0.0.0.0";
		List<InterfaceAddress> interfaces = getInetAddresses();
		// Later matches overwrite earlier ones, so the last qualifying IPv4 address across all
		// interfaces is returned.
		for (InterfaceAddress address : interfaces) 
		{
            if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) 
            {
                tmp = address.getAddress().getHostAddress();
                if(!(inDSLITERange(tmp)))
                {
                	ipAddress = tmp;
                }
            }
        }

        return ipAddress;
	}

	private List<InterfaceAddress> getInetAddresses() 
	{
        List<InterfaceAddress> addresses = new ArrayList<InterfaceAddress>();

        try {
            // getNetworkInterfaces and the loop can throw; the catch below logs the error and
            // keeps the addresses already collected.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) 
            {
                NetworkInterface intf = en.nextElement();
                for (InterfaceAddress interface_address : intf.getInterfaceAddresses()) 
                {
                    addresses.add(interface_address);
                }
            }
        }
        catch (Exception ex){
            Log.e("error", ex.toString());
        }
        return addresses;
    }

    private Boolean inDSLITERange(String ip)
    {
    	// Exact string match, so only the eight listed addresses are excluded.
    	return DSLITE_LIST.contains(ip);
    }
    
	/**
	 * Each instance holds one non-null promise, and which one is set decides which states it acts
	 * on.
	 */
	class HotspotStates extends BroadcastReceiver
    {
    	private Promise enable;
    	private Promise disable;

    	public HotspotStates(Promise enable, Promise disable)
    	{
    		this.enable = enable;
    		this.disable = disable;
    	}

    	public void onReceive(Context context, Intent intent)
    	{
    		final String action = intent.getAction();

    		if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action))
    		{
    			// A missing extra gives 0, which matches no case.
    			int hotspotState = intent.getIntExtra("wifi_state", 0);
    			switch(hotspotState)
    			{
    				case 13:
		        		//hotspot enabled, get and resolve ip
		     			if(this.enable != null)
		     			{
			        		// Unregistering before the poll starts keeps a later broadcast from
			        		// starting a second poll.
			        		context.unregisterReceiver(this);
			        		states = null;

			        		// Looks every 100 ms, for up to ten seconds, until getIPAddress returns
			        		// a string matching Patterns.IP_ADDRESS, without holding the main thread.
			        		new Runnable()
			        		{
			        			// Per-poll retry counter, starting at 0.
			        			private int polls;

			        			public void run()
			        			{
			        				String ip = getIPAddress();
			        				Boolean ipAssigned = Patterns.IP_ADDRESS.matcher(ip).matches();

			        				if(ipAssigned)
			        				{
			        					enable.resolve(ip);
			        				}
			        				else if(polls++ < 100)
			        				{
			        					// A fresh main-looper handler posts each retry, so every
			        					// check runs on the main thread.
			        					new Handler(Looper.getMainLooper()).postDelayed(this, 100);
			        				}
			        				else
			        				{
			        					enable.reject("Error", "No hotspot address");
			        				}
			        			}
			        		}.run();
		     			}
                	break;
		        	case 11:
		        		//handle disable
		        		if(this.disable != null)
		        		{
		        			context.unregisterReceiver(this);
		        			states = null;
                			disable.resolve("Hotspot disabled");
		        		}
		        	break;
		        	case 14:
		     			//hotspot failed
		     			if(this.enable != null)
		     			{
		     				// The failure state rejects whichever promise this receiver holds and
		     				// then unregisters it either way.
		     				this.enable.reject("Error", "Failed opening hotspot");
		     			}
		     			else
		     			{
		     				this.disable.reject("Error", "Failed closing hotspot");
		     			}

		     			context.unregisterReceiver(this);
		     			states = null;
		        	break;
    			}
        	}
    	}
    }

    /**
     * Turns the AP off and, only if that succeeds, enables it again with the new info; else rejects.
     */
    private class hotspotRestart extends AsyncTask<Void, Void, Boolean> 
    {
        private Promise promise;
        private ReadableMap info;

        public hotspotRestart(ReadableMap info, Promise promise) {
        	this.info = info;
            this.promise = promise;
        }

        @Override
        protected Boolean doInBackground(Void... params) 
        {
            // Runs off the main thread and returns whether the switch-off call succeeded.
            if(wifi.setWifiApEnabled(null, false)){
       			return true;
       		}
       		else {
       			return false;
       		}
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if(success)
            {
            	// onPostExecute runs on the main thread, and enable registers a new receiver and
            	// settles this same promise.
            	enable(info, promise);
            }
            else
            {
            	promise.reject("Error", "Unable to restart hotspot");
            }
        }
    }   
}
