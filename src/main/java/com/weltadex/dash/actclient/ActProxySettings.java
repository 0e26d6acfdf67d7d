package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import cz.msebera.android.httpclient.HttpHost;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActProxySettings extends ProxySelector{
	private static final String TAG = "ProxySettings";
	/**
	 * Created lazily by getInstance without synchronization; the constructor also fills the shared
	 * static proxyList.
	 */
	private static ActProxySettings instance = null;
	
	/**
	 * Host patterns that setSystemProperties joins into http.nonProxyHosts and
	 * https.nonProxyHosts; being static, they persist across calls until clearBypassHosts.
	 */
	private static List<String> bypassHosts = new ArrayList<String>();
	private static String s_host = "127.0.0.1";
	/**
	 * Zero only until the constructor runs; it then becomes ActAPI.getProxyPort() + 1, so a proxy
	 * port of 8080 yields 8081.
	 */
	private static int s_port = 0;
	
	/**
	 * Class looked up by setKitKatWebViewProxy to reach its public mLoadedApk field;
	 * setApplicationClass must change it before setProxy or resetProxy if the app's Application
	 * subclass has another name.
	 */
	private static String APPLICATION_CLASS = "com.weltadex.dash.DashNetApplication";
	/**
	 * Holds exactly one HTTP proxy at index 0, which select returns as is; setProxyPort replaces
	 * that entry instead of adding one.
	 */
	private static ArrayList<Proxy> proxyList;
	
	public static ActProxySettings getInstance(){
		if(instance == null)
			instance = new ActProxySettings();
		return instance;
	}
	
	public static void setApplicationClass(String appName){
	    APPLICATION_CLASS = appName;
	}
	
	private ActProxySettings(){
	    // The port is read from ActAPI here, so ActAPI must already know its proxy port when
	    // getInstance is first called.
	    s_port = ActAPI.getProxyPort()  + 1;
		if (proxyList == null) {
			proxyList = new ArrayList<Proxy>();
			InetSocketAddress proxyAddr = new InetSocketAddress(s_host, s_port);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
			proxyList.add(proxy);
		}
	}
	
	public void addBypassHost(String host) {
		// Blank or whitespace-only hosts are dropped, but a kept host is stored with its
		// surrounding spaces; a null host throws NullPointerException, and duplicates are kept and
		// joined twice.
		if (host.trim().length() > 0) {
			bypassHosts.add(host);
		}
	}
	
	public void clearBypassHosts() {
		bypassHosts.clear();
	}
	
	public void setProxyPort(int port) {
		// Only the selector list changes here; the system properties and WebView keep the old port
		// until setProxy runs again.
		s_port = port;
		proxyList.set(0, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(s_host, s_port)));
	}
	
	public boolean setProxy(Context context) {
		// The returned value reflects only the WebView step, since setSystemProperties reports no
		// failure.
		setSystemProperties(s_host, s_port);
		return setKitKatWebViewProxy(context, s_host, s_port);
	}
	
	public boolean resetProxy(Context context) {
		// http.nonProxyHosts and https.nonProxyHosts are left in place; null and 0 make
		// setKitKatWebViewProxy clear http.proxyHost and http.proxyPort and deliver an empty
		// proxy.
		clearSystemProperties();
		return setKitKatWebViewProxy(context, null, 0);
	}
	
	/**
	 * Sets WebView's proxy through the hidden android.webkit.Network singleton by writing an
	 * HttpHost into its RequestQueue's mProxyHost field, or null when host is null. Each failed
	 * lookup returns false, but a failure in the final write is only logged and still returns
	 * true.
	 */
	@SuppressWarnings("unused")
	private boolean setProxyUpToHC(WebView webview, String host, int port) {
		HttpHost proxyServer = null;
		if (host != null) {
			proxyServer = new HttpHost(host, port);
		}

		Object requestQueueObject = null;
		Class<?> networkClass = null;
		Object networkObject = null;
		try {
			networkClass = Class.forName("android.webkit.Network");
			if (networkClass == null) {
				Log.e(TAG, "failed to get class for android.webkit.Network");
				return false;
			}

			Method getInstanceMethod = networkClass.getMethod("getInstance",
					new Class[] { Context.class });

			if (getInstanceMethod == null) {
				Log.e(TAG, "failed to get getInstance method");
			}

			networkObject = getInstanceMethod.invoke(networkClass,
					new Object[] { webview.getContext() });
		} catch (Exception ex) {
			Log.e(TAG, "error getting network: " + ex);
			return false;
		}

		if (networkObject == null) {
			Log.e(TAG, "error getting network: network is null");
			return false;
		}

		try {
			Field requestQueueField = networkClass
					.getDeclaredField("mRequestQueue");
			requestQueueObject = getFieldValueSafely(requestQueueField,
					networkObject);
		} catch (Exception ex) {
			Log.e(TAG, "error getting field value");
			return false;
		}

		if (requestQueueObject == null) {
			Log.e(TAG, "Request queue is null");
			return false;
		}

		Field proxyHostField = null;
		Class<?> requestQueueClass = null;

		try {
			requestQueueClass = Class.forName("android.net.http.RequestQueue");

			proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
		} catch (Exception ex) {
			Log.e(TAG, "error getting proxy host field");
			return false;
		}

		// The accessible flag is restored in finally so the Field is left as found even when set
		// throws.
		boolean wasAccessible = proxyHostField.isAccessible();
		try {
			proxyHostField.setAccessible(true);
			proxyHostField.set(requestQueueObject, proxyServer);
		} catch (Exception ex) {
			Log.e(TAG, "error setting proxy host");
		} finally {
			proxyHostField.setAccessible(wasAccessible);
		}

		return true;
	}
	
	/**
	 * Walks WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then BrowserFrame.sJavaBridge,
	 * and passes that bridge a ProxyProperties built from host and port with a null exclusion
	 * list; any reflective failure returns false.
	 */
	@SuppressWarnings("unused")
	private boolean setProxyICS(WebView webview, String host, int port) {
		  try {
		    Class networkClass = Class.forName("android.webkit.JWebCoreJavaBridge");

		    Method method = networkClass.getDeclaredMethod("updateProxy", 
		    		new Class[]{ Class.forName("android.net.ProxyProperties") });
		    
		    Field f = Class.forName("android.webkit.WebView").getDeclaredField("mWebViewCore");
		    Object webViewCore = getFieldValueSafely(f, webview);

		    f = Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame");
		    Object browserFrame = getFieldValueSafely(f, webViewCore);

		    f = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge");
		    Object javaBridge = getFieldValueSafely(f, browserFrame);

		    Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
		    Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(
		    	new Class[]{String.class, Integer.TYPE, String.class});
		    Object constructorInstance = proxyPropertiesConstructor.newInstance(host, port, null);
		    
		    method.invoke(javaBridge, constructorInstance);
		  } catch (Exception ex) {
		    Log.e(TAG, "failed to set HTTP proxy: " + ex);
		    return false;
		  }
		  return true;
	}
		
	/**
	 * Same field chain and updateProxy call as setProxyICS, except the starting object comes from
	 * the static WebViewClassic.fromWebView, invoked with a null receiver.
	 */
	@SuppressWarnings("unused")
	private boolean setProxyJBPlus(WebView webview, String host, int port) {
	    	try {
		      Class webViewClass = Class.forName("android.webkit.WebViewClassic");
		      Method fromWebViewMethod = webViewClass.getDeclaredMethod("fromWebView", 
		    		  																new Class[]{ Class.forName("android.webkit.WebView")});
		      
		      Object webViewClassic = fromWebViewMethod.invoke(null, webview);
		      
		      Field f = Class.forName("android.webkit.WebViewClassic").getDeclaredField("mWebViewCore");
		      Object webViewCore = getFieldValueSafely(f, webViewClassic);

		      f = Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame");
		      Object browserFrame = getFieldValueSafely(f, webViewCore);

		      f = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge");
		      Object javaBridge = getFieldValueSafely(f, browserFrame);

		      Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
		      
		      Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(
		    		  				new Class[]{String.class, Integer.TYPE, String.class});
		      Object constructorInstance = proxyPropertiesConstructor.newInstance(host, port, null);
		      
		      Class networkClass = Class.forName("android.webkit.JWebCoreJavaBridge");
		      
		      Method updateProxyInstanceMethod = networkClass.getDeclaredMethod("updateProxy", 
		    		  			new Class[]{ Class.forName("android.net.ProxyProperties") });

		      updateProxyInstanceMethod.invoke(javaBridge, constructorInstance);
		      
		    }catch (Exception ex) {
		    	Log.e(TAG, "Setting proxy with >= 4.1 API failed with error: " + ex.getMessage());
		    	return false;
		  }
		    
		    return true;
	}
	
	private boolean setKitKatWebViewProxy(Context appContext, String host, int port)
	{
		// Only the http.* properties are set here; the https.* ones come from setSystemProperties.
		// A port of 0 or below clears http.proxyPort, which is how resetProxy's 0 removes it.
		if (host == null) {
			System.clearProperty("http.proxyHost");
		} else {
			System.setProperty("http.proxyHost", host);
		}

		if (port > 0) {
			System.setProperty("http.proxyPort", "" + port);
		} else {
			System.clearProperty("http.proxyPort");
		}

		try {
			
			// getField finds only a public mLoadedApk on APPLICATION_CLASS or a superclass, and
			// the value is read from appContext, so appContext must be an instance of that class.
			Class applicationClass = Class.forName(APPLICATION_CLASS);
			Field loadedApkField = applicationClass.getField("mLoadedApk");
			loadedApkField.setAccessible(true);
			Object loadedApk = loadedApkField.get(appContext);
			Class loadedApkClass = Class.forName("android.app.LoadedApk");
			Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
			receiversField.setAccessible(true);
			// mReceivers is read as a map whose values are maps keyed by receiver objects; only
			// those keys are inspected below.
			ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);

			// Deliver a proxy change broadcast directly to every registered ProxyChangeListener
			for (Object receiverMap : receivers.values()) {
				for (Object rec : ((ArrayMap) receiverMap).keySet()) {
					Class clazz = rec.getClass();
					if (clazz.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", new Class[] {Context.class, Intent.class} );
						Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
						final String CLASS_NAME = "android.net.ProxyInfo";
						final String CLASS_NAME_OLD = "android.net.ProxyProperties";
						// Above KITKAT the extra is an android.net.ProxyInfo, otherwise a
						// ProxyProperties; both are built from host, port and a null exclusion
						// list and stored as a Parcelable under "proxy".
						Class cls = Class.forName(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT? CLASS_NAME : CLASS_NAME_OLD);
						Constructor constructor = cls.getConstructor(new Class[] {String.class, Integer.TYPE, String.class});
						constructor.setAccessible(true);
						Object proxyProperties = constructor.newInstance(host, port, null);
						intent.putExtra("proxy", (Parcelable) proxyProperties);
						// onReceive runs directly on the calling thread; no system broadcast is
						// sent.
						onReceiveMethod.invoke(rec, appContext, intent);
					}
				}
			}
			// True once the loop ends, even when no receiver matched.
			return true;
			
		} catch (ClassNotFoundException e) {
			
			// Every catch below logs the message and full stack trace, then falls through to
			// return false.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);
			
		} catch (NoSuchFieldException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);
			
		} catch (IllegalAccessException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);
			
		} catch (IllegalArgumentException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);
			
		} catch (NoSuchMethodException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);

		} catch (InvocationTargetException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);
		} catch (InstantiationException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Log.e(TAG,e.getMessage());
			Log.e(TAG,exceptionAsString);
		}

		return false;
	}
	
	/**
	 * Reads the field after enabling access to it, then puts the old flag back; for a static field
	 * the instance argument is ignored by Field.get.
	 */
	private Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
		boolean oldAccessibleValue = field.isAccessible();
		field.setAccessible(true);
		
		Object result = field.get(classInstance);
		field.setAccessible(oldAccessibleValue);
		
		return result;
	}
	
	/**
	 * Both protocols point at the same host and port. Bypass hosts are joined with "|", so
	 * ["a.com", "*.b.org"] becomes "a.com|*.b.org"; with an empty list the nonProxyHosts
	 * properties keep whatever they held.
	 */
	private void setSystemProperties(String host, int port) {
		// http host and port
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", "" + port);
		
		// https host and port
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", "" + port);
		
		// Bypass hosts
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < bypassHosts.size(); i++) {
			buffer.append(bypassHosts.get(i));
			if (i < bypassHosts.size()-1) {
				buffer.append("|");
			}
		}
		if (buffer.toString().length() > 0) {
			System.setProperty("http.nonProxyHosts", buffer.toString());
			System.setProperty("https.nonProxyHosts", buffer.toString());
		}
	}
	
	private void clearSystemProperties() {
		// http host and port
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		
		// https host and port
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException e) {
		// Failures are only logged; select keeps returning the same proxy afterwards.
		Log.e(TAG,"connectfaile for uri " + uri);
	}

	/**
	 * Every URI gets the single local proxy regardless of scheme or host; bypassHosts are not
	 * consulted, and callers receive the shared list itself.
	 */
	@Override
	public List<Proxy> select(URI uri) {
		Log.e(TAG,"select for uri " + uri);
		return proxyList;
		
	}
	
}
