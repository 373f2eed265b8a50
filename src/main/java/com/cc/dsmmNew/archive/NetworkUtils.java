/*
 * Reports whether the device has any network in the CONNECTED state.
 */
package com.cc.dsmmNew.archive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.strings.crypto.codec.core.StringDecoder;

public class NetworkUtils {

    public static final boolean isNetworkConnected(Context context) { 
        boolean result = false; 
        Context appContext = context.getApplicationContext(); 
        // The service is looked up on the application context under a decoded name and cast to
        // ConnectivityManager.
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(StringDecoder.decode(StringDecoder.decode(""))); 
        if (cm != null) { 
            NetworkInfo[] netinfo = cm.getAllNetworkInfo(); 
            if (netinfo != null && netinfo.length > 0) { 
                for (int i=0; i<netinfo.length; i++) { 
                    // Stops at the first connected entry; a null manager or an empty array leaves
                    // the result false.
                    if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) { 
                        result = true; 
                        break; 
                    } 
                } 
            } 
        } 
        
        return result; 
    } 

}
