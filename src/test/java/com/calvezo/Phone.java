/*
 * Sets up the module the way an app would and records everything handed to JavaScript in one list,
 * out. The constructor prepares the phone, resumes an activity on the Host context and takes the
 * first module that ShareablePackage creates. run parses a line and dispatches it to call or
 * broadcast, and both end in settle, which idles the main looper and then drains out. Host's event
 * emitter, every Settlement and every generated Callback append to out, so answers are attributed
 * to the line whose settle collected them.
 */
package com.calvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The start: plays a React Native app on a phone with Bluetooth LE, Wi-Fi, GPS and Play services, and does the
 * host's part (React Native's JS engine can't run here). Run by the README's command, it reads the
 * file named by -Dcalls, one call a line:
 *   methodName {json}                    invokes that @ReactMethod as the bridge does
 *   broadcast ACTION {json of int extras} sends that broadcast, as the phone's system would
 * and prints every callback invocation, promise resolve or reject and emitted event. The tests
 * drive the module through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone
{
	/**
	 * React Native's maps are native code; the host hands out Java-only ones.
	 */
	@Implements(Arguments.class)
	public static class ShadowArguments
	{
		@Implementation
		protected static WritableMap createMap()
		{
			return new JavaOnlyMap();
		}

		@Implementation
		protected static WritableArray createArray()
		{
			return new JavaOnlyArray();
		}
	}

	/**
	 * The phone's Wi-Fi leaves its network when an app asks, as it does for apps that target
	 * Android 9; Robolectric's WifiManager has no disconnect.
	 */
	@Implements(WifiManager.class)
	public static class ShadowWifi extends ShadowWifiManager
	{
		@Implementation
		protected boolean disconnect()
		{
			// Resets the connection info to an empty WifiInfo, so a later getConnectionInfo no
			// longer reports the joined network.
			setConnectionInfo(ShadowWifiInfo.newInstance());
			return true;
		}
	}

	/**
	 * The React context, whose JS side is this phone's output.
	 */
	class Host extends ReactApplicationContext
	{
		Host(Application application)
		{
			super(application);
		}

		@Override
		public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface)
		{
			// Every JS module request gets this emitter; jsInterface.cast throws
			// ClassCastException for any interface other than RCTDeviceEventEmitter.
			DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (event, data) -> out.add("event " + event + ": " + data);
			return jsInterface.cast(emitter);
		}
	}

	/**
	 * Records what the JS side would get; every other reject form ends in this one.
	 */
	class Settlement extends PromiseImpl
	{
		Settlement()
		{
			// Resolve records only its first argument, for example resolve: Wifi enabled.
			super(args -> out.add("resolve: " + args[0]), null);
		}

		@Override
		public void reject(String code, String message, Throwable throwable, WritableMap userInfo)
		{
			// With no message, the throwable's message is used, so a reject carrying only an
			// exception such as LocationException still prints its text; if both are null, a
			// NullPointerException is thrown.
			out.add("reject: " + code + " " + (message != null ? message : throwable.getMessage()));
		}
	}

	final List<String> out = new ArrayList<>();
	final Application application = RuntimeEnvironment.getApplication();
	final Activity activity;
	final Host context = new Host(application);
	final NativeModule module;

	public Phone()
	{
		for (String feature : new String[] {PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_WIFI, PackageManager.FEATURE_LOCATION_GPS})
		{
			shadowOf(application.getPackageManager()).setSystemFeature(feature, true);
		}
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(application.getPackageManager()).installPackage(playServices);
		// Until the tests say otherwise, the phone's last scan found nothing and it has no DHCP lease.
		ShadowWifiManager wifi = shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE));
		wifi.setScanResults(new ArrayList<>());
		wifi.setDhcpInfo(new DhcpInfo());
		// AsyncTask work runs on the calling thread, so that settle() sees it through.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Resuming the host with this activity gives the module a current activity to start
		// screens from.
		context.onHostResume(activity);
		// The tests and calls files act on the first and only module that the package creates.
		module = new ShareablePackage().createNativeModules(context).get(0);
	}

	@Test
	public void run() throws Exception
	{
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			// Blank lines and lines starting with # are skipped; every other line is echoed, with
			// its answers indented under it.
			if (line.isBlank() || line.startsWith("#"))
			{
				continue;
			}
			System.out.println("> " + line);
			for (String answer : run(line))
			{
				System.out.println("  " + answer);
			}
		}
	}

	/**
	 * One line of a calls file; returns what the JS side got from it.
	 */
	List<String> run(String line) throws Exception
	{
		// Splits off the first word only, so spaces inside the JSON survive; with no JSON the map
		// is empty, so bleEnable runs with {}.
		String[] words = line.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "{}";
		if (words[0].equals("broadcast"))
		{
			// For broadcast lines, the remainder splits again into the action and the extras, so
			// broadcast ACTION {"wifi_state":3} gives the action plus a one-extra JSON.
			String[] action = rest.split("\\s+", 2);
			return broadcast(action[0], action.length > 1 ? action[1] : "{}");
		}
		return call(words[0], rest);
	}

	/**
	 * Invokes a @ReactMethod as the bridge does: a ReadableMap from the JSON, a Promise and
	 * numbered Callbacks.
	 */
	List<String> call(String name, String json) throws Exception
	{
		for (Method method : module.getClass().getMethods())
		{
			if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class))
			{
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++)
				{
					// Callbacks are numbered by parameter position, so a Callback following a map
					// prints as callback 2. Any parameter that is neither a ReadableMap nor a
					// Promise receives a Callback.
					int number = i + 1;
					values[i] = types[i] == ReadableMap.class ? JavaOnlyMap.of(pairs(json))
							: types[i] == Promise.class ? new Settlement()
							: (Callback) args -> out.add("callback " + number + ": " + Arrays.toString(args));
				}
				// An exception inside the module reaches the caller wrapped in
				// InvocationTargetException, and nothing is settled.
				method.invoke(module, values);
				return settle();
			}
		}
		throw new IllegalArgumentException("The module has no @ReactMethod " + name);
	}

	List<String> broadcast(String action, String json) throws Exception
	{
		Intent intent = new Intent(action);
		Object[] extras = pairs(json);
		for (int i = 0; i < extras.length; i += 2)
		{
			// Every extra must be an int; JSONObject gives an Integer for small whole numbers, and
			// any other value fails the cast.
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		// sendBroadcast only queues delivery; the receivers run when settle idles the looper.
		application.sendBroadcast(intent);
		return settle();
	}

	/**
	 * Runs the main looper, as the phone would, and takes what the JS side got meanwhile.
	 */
	List<String> settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<String> answers = new ArrayList<>(out);
		out.clear();
		return answers;
	}

	/**
	 * A JSON object's keys, each followed by its value.
	 */
	private static Object[] pairs(String json) throws Exception
	{
		JSONObject object = new JSONObject(json);
		List<Object> pairs = new ArrayList<>();
		// Flattens {"a":1,"b":2} to a, 1, b, 2, in the order in which JSONObject iterates its
		// keys.
		object.keys().forEachRemaining(key -> pairs.addAll(Arrays.asList(key, object.opt(key))));
		return pairs.toArray();
	}
}
