/*
 * Shows one of two connection help pages, chosen by the action of the launching intent, which is
 * compared with the HELP_LIST_INTENTS entries at USB_HELP_POS and WIFI_HELP_POS. onCreate only
 * stores that action and binds the service. The layout is built in onServiceConnected, because it
 * needs the server address, its interface, its SSL flag and the Wi-Fi access point from the
 * connection. Each page shows a connect URL when the server runs on that page's interface, and a
 * not-connected message otherwise; the other callbacks do nothing.
 */
package com.motorola.android.motophoneportal.androidui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

public class HelpDetailActivity extends Activity implements PPServiceIntfc{
    
    private static final String TAG = "HelpDetailActivity";
    
    /**
     * Token in the HELP_CONNECTING_WIFI_TEXT3 string that is replaced by the access point name; it
     * is also used as a regex pattern, which works because it holds no special characters.
     */
    private static final String AP_NAME = "AP_NAME";
    
    String mActiveHelp =null;
    PPServiceConnection mPPServiceConnection = new PPServiceConnection();
    
    
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // The action chosen by the caller (from ControlActivity's menu or the help list) decides
        // which page onServiceConnected builds.
        mActiveHelp = intent.getAction();
        
        mPPServiceConnection.connectService(this, this);
    }
    
    public void onDestroy() {
        super.onDestroy();
        // Undoes the binding made in onCreate.
        mPPServiceConnection.disconnectService(this);
    }
    
    public void onStop() {
        super.onStop();

    }

    public void onResume() {
        super.onResume();
    }

    public void onNewAddress(UIEvents.InterfaceAddressEvtPkg iPkg) {
    }
    
    public void onAddressChanging() {
    }

    public void onAddressChanged() {
    }
    
    public void onServiceConnected() {
        
        Resources res = getResources();
        
        String addr = mPPServiceConnection.serverAddress();
        String servingIntfc = mPPServiceConnection.serverInterface();
        
        
      // If the action matches neither page, no content view is set and the screen stays empty.
      if (mActiveHelp.equals(res.getStringArray(R.array.HELP_LIST_INTENTS)[Integer.valueOf(res.getString(R.string.USB_HELP_POS))])){
        
          setTitle(res.getString(R.string.HELP_CONNECTING_USB_TITLE));
          setContentView(R.layout.help_connecting_usb);
          
          TextView connectUrl = (TextView) findViewById(R.id.HELP_CONNECTING_USB_URL);
          
          if ((mPPServiceConnection.serverStarted()) && (servingIntfc.equals("USB")))
          {
              StringBuilder sb = new StringBuilder(128);
              if(mPPServiceConnection.isInterfaceSSL()) {
                  sb.append("https://");
              } else {
                  sb.append("http://");
              }

              sb.append(addr);
              sb.append(":8080");
              connectUrl.setText(sb.toString());
          } else {
              connectUrl.setText(res.getString(R.string.HELP_CONNECTING_USB_NOT_CONNECTED));
          }
          
        } else if (mActiveHelp.equals(res.getStringArray(R.array.HELP_LIST_INTENTS)[Integer.valueOf(res.getString(R.string.WIFI_HELP_POS))])){
            setTitle(res.getString(R.string.HELP_CONNECTING_WIFI_TITLE));
            setContentView(R.layout.help_connecting_wifi);
            
            String ap = mPPServiceConnection.getWiFiAccessPoint();
            String label = res.getString(R.string.HELP_CONNECTING_WIFI_TEXT3);
            TextView instructionText3 = (TextView) findViewById(R.id.HELP_CONNECTING_WIFI_TEXT3);
            
            TextView connectUrl = (TextView) findViewById(R.id.HELP_CONNECTING_WIFI_URL);
            
            if (ap != null) {
                // Insert the access point name and highlight it
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                // The index is taken from the template before replacement. Because replaceFirst
                // puts the name at that same index, the span covers exactly the inserted name.
                // quoteReplacement keeps any $ or \ in the name from being read as group
                // references.
                int apStart = label.indexOf(AP_NAME);
                spannable.append(label.replaceFirst(AP_NAME, Matcher.quoteReplacement(ap)));
                spannable.setSpan(new ForegroundColorSpan(res.getColor(R.color.orange)),
                        apStart, apStart + ap.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                instructionText3.setText(spannable.subSequence(0, spannable.length()),
                        TextView.BufferType.SPANNABLE);
            } else {
                // With no access point known, the instruction line is removed from the layout
                // instead of showing the raw token.
                instructionText3.setVisibility(View.GONE);
            }
            
            // Same URL rule as the USB page, shown only when the server runs over WI-FI.
            if ((mPPServiceConnection.serverStarted()) && (servingIntfc.equals("WI-FI")))
            {
                StringBuilder sb = new StringBuilder(128);
                if(mPPServiceConnection.isInterfaceSSL()) {
                    sb.append("https://");
                } else {
                    sb.append("http://");
                }
                sb.append(addr);
                sb.append(":8080");
                connectUrl.setText(sb.toString());
            } else {
                connectUrl.setText(res.getString(R.string.HELP_CONNECTING_WIFI_NOT_CONNECTED));
            }
        } 
    }

    public void onServiceDisconnected() {
    }
    
    public void onNewFriendlyName(String name) {
    }

    
    public void onServerStateChange(int newServerState) {
    }
}
