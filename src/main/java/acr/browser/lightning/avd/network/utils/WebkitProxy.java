package acr.browser.lightning.avd.network.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A class used to set the proxy through reflection.
 * A set of methods that support setting and resetting the default proxy
 * for the app's default WebKit-based {@link android.webkit.WebView WebView} through reflection.
 */
public class WebkitProxy
{
    /**
     * Both setters are created once and picked per call by SDK level.
     */
    private static final ProxySetter ICECREAM = new IceCreamSandwichProxySetter();
    private static final ProxySetter KITKAT = new KitKatProxySetter();

    /**
     * Sets the proxy used by the default WebKit-based {@link android.webkit.WebView WebView}
     * to the chosen host and port through reflection, and sets the matching HTTP(S)
     * proxy system properties.
     *
     * @param ctx
     *   A reference to the app's environment context.
     * @param new_host
     *   The hostname (IP or DNS name) of the proxy host.
     * @param new_port
     *   The port of the proxy.
     * @return
     *   {@code true} if the WebView proxy was successfully set to the supplied
     *   host and port; {@code false} if it failed.
     * @see #reset(Context) reset
     */
    public static boolean set(Context ctx, String new_host, int new_port)
    {
        return set(ctx, new_host, new_port, null);
    }

    /**
     * Sets the proxy used by the default WebKit-based {@link android.webkit.WebView WebView}
     * to the chosen host and port through reflection, and sets the matching HTTP(S)
     * proxy system properties including the non-proxy hosts.
     *
     * @param ctx
     *   A reference to the app's environment context; must not be {@code null}.
     * @param new_host
     *   The hostname (IP or DNS name) of the proxy host.
     * @param new_port
     *   The port of the proxy.
     * @param non_proxy_hosts
     *   The hosts that should be excluded from proxying, or {@code null} to clear them.
     * @return
     *   {@code true} if the WebView proxy was successfully set to the supplied
     *   host and port; {@code false} if it failed.
     * @see #reset(Context) reset(Context)
     */
    public static boolean set(Context ctx, String new_host, int new_port, String non_proxy_hosts)
    {
        // A null context is rejected before any system property changes.
        if (ctx == null) throw new NullPointerException("ctx cant be null");

        // System properties are set first and stay set even if the reflective WebView update
        // returns false.
        setHttpProxySystemProperty(new_host, String.valueOf(new_port), non_proxy_hosts);
        return get().set(ctx, new_host, new_port);
    }

    /**
     * Resets the proxy of the default WebKit-based {@link android.webkit.WebView WebView}
     * through reflection and clears the HTTP(S) proxy system properties.
     *
     * @param ctx
     *   A reference to the app's environment context.
     * @return
     *   {@code true} if the WebView proxy was successfully reset; {@code false} if it couldn't be reset.
     * @see #set(Context, String, int) set(Context, String, int)
     */
    public static boolean reset(Context ctx)
    {
        // Passing nulls clears every host, port and non-proxy property.
        setHttpProxySystemProperty(null, null, null);
        return get().reset(ctx);
    }

    private static ProxySetter get()
    {
        // Below API 19 the WebViewCore path is used, otherwise receivers in LoadedApk are used.
        return Build.VERSION.SDK_INT < 19 ? ICECREAM : KITKAT;
    }

    /**
     * Sets the HTTP(S) proxy host, port and non-proxy hosts system properties;
     * a {@code null} value clears the matching properties.
     *
     * @param host
     *      The host used as the default HTTP(S) proxy.
     * @param port
     *      The port used as the default HTTP(S) proxy.
     * @param non_proxy_hosts
     *      Hosts for which the proxy is not used.
     */
    private static void setHttpProxySystemProperty(String host, String port, String non_proxy_hosts)
    {
        if (host != null)
        {
            System.setProperty("http.proxyHost", host);
            System.setProperty("https.proxyHost", host);
        }
        else
        {
            System.clearProperty("http.proxyHost");
            System.clearProperty("https.proxyHost");
        }
        if (port != null)
        {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
        else
        {
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyPort");
        }
        if (non_proxy_hosts != null)
        {
            System.setProperty("http.nonProxyHosts", non_proxy_hosts);
            System.setProperty("https.nonProxyHosts", non_proxy_hosts);
        }
        else
        {
            System.clearProperty("http.nonProxyHosts");
            System.clearProperty("https.nonProxyHosts");
        }
    }

    private interface ProxySetter
    {
        boolean set(Context ctx, String new_host, int new_port);
        boolean reset(Context ctx);
    }

    private static class IceCreamSandwichProxySetter implements ProxySetter
    {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public boolean set(Context ctx, String host, int port)
        {
            try
            {
                final Class webview_core_class = Class.forName("android.webkit.WebViewCore");
                final Class proxy_properties_class = Class.forName("android.net.ProxyProperties");
                // Class.forName throws rather than returning null, so a missing class ends in the
                // catch and returns false.
                if(webview_core_class == null || proxy_properties_class == null) return false;

                final Method send_static_message = webview_core_class.getDeclaredMethod("sendStaticMessage", int.class, Object.class);
                final Constructor proxy_properties_ctor = proxy_properties_class.getConstructor(String.class, int.class, String.class);

                send_static_message.setAccessible(true);

                // A null host sends null properties, which is how reset clears the proxy.
                Object properties = null;
                if (host != null)
                {
                    proxy_properties_ctor.setAccessible(true);
                    properties = proxy_properties_ctor.newInstance(host, port, null);
                }
                // 193 is the message code named in the comment. It is sent to a static method, so
                // the target is null.
                send_static_message.invoke(null, 193 /* EventHub.PROXY_CHANGE */, properties);
            }
            catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Exception setting WebKit proxy through android.net.ProxyProperties", e);
                return false;
            }
            return true;
        }

        @Override
        public boolean reset(Context ctx)
        {
            // Reset goes through set with a null host. The port is ignored in that case.
            return set(ctx, null, -1);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class KitKatProxySetter implements ProxySetter
    {
        @Override
        public boolean set(Context ctx, String host, int port)
        {
            try
            {
                final Class application_class = Class.forName("android.app.Application");
                final Field mLoadedApk_field = application_class.getDeclaredField("mLoadedApk");
                mLoadedApk_field.setAccessible(true);
                // mLoadedApk is read from the application context, so a non-Application context
                // still reaches the app's LoadedApk.
                Object mloadedApk = mLoadedApk_field.get(ctx.getApplicationContext());

                final Class loadedApk_class = Class.forName("android.app.LoadedApk");
                final Field mReceivers_field = loadedApk_class.getDeclaredField("mReceivers");
                mReceivers_field.setAccessible(true);
                // mReceivers maps each context to its registered receivers, and each receiver is
                // an inner map key.
                ArrayMap map = (ArrayMap) mReceivers_field.get(mloadedApk);
                for (Object receiverMap : map.values())
                {
                    for (Object rec : ((ArrayMap) receiverMap).keySet())
                    {
                        Class clazz = rec.getClass();
                        // Only the first receiver whose class name contains "ProxyChangeListener"
                        // is used, and the method returns right after calling it.
                        if (clazz.getName().contains("ProxyChangeListener"))
                        {
                            Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                            // With a null host the intent has no proxy extra, which the listener
                            // treats as clearing the proxy.
                            Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                            if (host != null)
                            {
                                // Up to KitKat the listener reads a ProxyProperties under "proxy".
                                // Later releases read ProxyInfo under the PROXY_INFO extra.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                                {
                                    final Class proxy_properties_class = Class.forName("android.net.ProxyProperties");
                                    final Constructor proxy_properties_ctor = proxy_properties_class.getConstructor(String.class, int.class, String.class);
                                    proxy_properties_ctor.setAccessible(true);
                                    Object proxyProperties = proxy_properties_ctor.newInstance(host, port, null);
                                    intent.putExtra("proxy", (Parcelable) proxyProperties);
                                }
                                else
                                {
                                    ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(host, port);
                                    intent.putExtra("android.intent.extra.PROXY_INFO", proxyInfo);
                                }
                            }
                            // onReceive is called directly instead of by sending a broadcast, so
                            // only this app's listener sees the change.
                            onReceiveMethod.invoke(rec, ctx, intent);
                            return true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(getClass().getSimpleName(), "Exception setting WebKit proxy through LoadedApk", e);
            }
            // Returns false both on exceptions and when no matching listener is registered.
            return false;
        }

        @Override
        public boolean reset(Context ctx)
        {
            // Same null-host path as set, so a reset also needs a registered listener to succeed.
            return set(ctx, null, -1);
        }
    }

}
