package com.torlator.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for building requests and checking the state of the network connection.
 */
public class NetworkTools
{
    /**
     * The log tag for this class.
     */
    public static final String TAG = NetworkTools.class.getSimpleName();

    /**
     * A file to be sent as one part of a multipart/form-data POST.
     */
    public static class BRMultipartPostDataParameter implements Serializable
    {
        /**
         * Fixed, so the serialized form stays readable while the fields are unchanged.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Path of the file to be sent.
         */
        public String fileName;

        /**
         * Contents of the file.
         */
        public byte[] data;
    }

    /**
     * Appends the given query parameters, URL encoded, to the given url.
     * @param url               Base url, which may already hold a query.
     * @param queryParameters   Query parameters to append, or {@code null}.
     * @return The url with the query parameters appended, or the url unchanged if there are none.
     */
    public static String buildURL(String url, Map<String, String> queryParameters)
    {
        if(queryParameters == null)
        {
            return url;
        }

        StringBuilder builder = new StringBuilder(url);
        // Starts with '&' if the url already has a query. e.g. "a?x=1" with {y: "b c"} gives
        // "a?x=1&y=b%20c".
        char separator = url.contains("?") ? '&' : '?';
        // Parameters are appended in the map's iteration order. An empty map leaves the url
        // unchanged.
        for(Map.Entry<String, String> entry : queryParameters.entrySet())
        {
            builder.append(separator)
                    .append(Uri.encode(entry.getKey()))
                    .append('=')
                    .append(Uri.encode(entry.getValue()));
            separator = '&';
        }

        return builder.toString();
    }

    /**
     * Builds a multipart/form-data body of the given fields and files.
     * @param postParameters    Form fields, or {@code null}.
     * @param parameters        Files, each sent as a part named "file".
     * @param boundary          Boundary separating the parts.
     * @return Entity holding the body, its Content-Type naming the boundary.
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public static HttpEntity dataForMultipartFormPostWithParameters(Map<String, String> postParameters,
            List<BRMultipartPostDataParameter> parameters, String boundary) throws UnsupportedEncodingException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if(postParameters != null)
        {
            for(Map.Entry<String, String> entry : postParameters.entrySet())
            {
                // Names and values are written as given, without quoting or encoding beyond UTF-8.
                write(bos, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                        + entry.getValue() + "\r\n");
            }
        }

        // parameters must not be null, unlike postParameters; a null list throws
        // NullPointerException here.
        for(BRMultipartPostDataParameter parameter : parameters)
        {
            write(bos, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + new File(parameter.fileName).getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            // A file with null data is sent as an empty part.
            if(parameter.data != null)
            {
                bos.write(parameter.data, 0, parameter.data.length);
            }
            // CRLF ends the part's content before the next boundary line.
            write(bos, "\r\n");
        }
        // The closing delimiter is the boundary followed by "--".
        write(bos, "--" + boundary + "--\r\n");

        ByteArrayEntity entity = new ByteArrayEntity(bos.toByteArray());
        // The boundary named here must match the one used in the body above.
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }

    private static void write(ByteArrayOutputStream bos, String text) throws UnsupportedEncodingException
    {
        // Every Java platform supports UTF-8; the exception is only declared by getBytes(String).
        byte[] bytes = text.getBytes("UTF-8");
        bos.write(bytes, 0, bytes.length);
    }

    /**
     * Builds the User-Agent naming the app, its version and the platform.
     * @param context   Context of the app.
     * @return The User-Agent string, e.g. "App/1.0 (Android 15; Pixel)".
     */
    public static String getUserAgentString(Context context)
    {
        // Kept as "unknown" when the package lookup fails.
        String versionName = "unknown";
        try
        {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
            Log.e(TAG, "Package not found: " + context.getPackageName(), nnfe);
        }

        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return appName + "/" + versionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Checks whether there is a connected network.
     * @param context   Context used to reach the ConnectivityManager.
     * @return {@code true} if the active network is connected.
     */
    public static boolean isNetworkConnected(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Checks whether the connected network is 3G or faster: wifi, ethernet, WiMAX or a fast mobile network.
     * @param context   Context used to reach the ConnectivityManager.
     * @return {@code true} if the active network is connected and at least 3G.
     */
    public static boolean is3GOrBetterConnected(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        if(info == null || !info.isConnected())
        {
            return false;
        }

        switch(info.getType())
        {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                // Only the mobile subtypes listed below count as 3G or better. 2G subtypes,
                // unknown subtypes and any not listed fall to false.
                switch(info.getSubtype())
                {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return true;
                    default:
                        return false;
                }
            // Any other connection type, such as Bluetooth, counts as slower than 3G.
            default:
                return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the ConnectivityManager is unavailable, this gives null and callers treat it as no
        // network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
