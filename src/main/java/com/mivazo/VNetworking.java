/*
 * A React Native native module that reports the device's Ethernet and Wi‑Fi addressing, probes a
 * subnet for hosts listening on TCP port 52315, and runs root shell commands for settings, time
 * and reboot. JavaScript calls the @ReactMethod entry points, and each one answers through
 * callbacks passed in from JS. The subnet scan runs in an AsyncTask and sends "foundip" and
 * "scancomplete" events through the device event emitter. It shares the endScan flag with
 * cancelScan. Shell work goes through runCmd, which returns at once, so callers that must order
 * commands use Thread.sleep between them.
 */
package com.mivazo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

public class VNetworking extends ReactContextBaseJavaModule {

  public static final String TAG = "VNetworking";

  /**
   * Replaced with a fresh map before each probe of a scan and filled only when that host answers.
   */
  private WritableMap mSearchResults;

  /**
   * Holds the success callback from the latest scanGateways call; consumeCallback invokes it at
   * most once and then clears it.
   */
  private Callback mCallback;

  private ReactApplicationContext mContext;

  /**
   * Written by scanGateways and cancelScan on the bridge thread and read by the scan's background
   * loop after every probe.
   */
  public volatile boolean endScan = false;

  public VNetworking(ReactApplicationContext reactContext) {
    super(reactContext);
    // Set for the whole process when the module is built, before any socket here is opened.
    System.setProperty("java.net.preferIPv4Stack" , "true");
    mContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "VNetworking";
  }

  /**
   * Turns a prefix length into a dotted netmask, e.g. 24: 0xffffffff << 8 = 0xffffff00, which
   * gives 255.255.255.0.
   */
  private static String intToIP(short prefixLength) {

    // Create a 'bit' value with prefixLength 1's in the most significant
    //   bit positions.
    int shft = 0xffffffff << (32 - prefixLength);

    byte oct1 = (byte)( ( shft & 0xff000000 ) >> 24 );
    byte oct2 = (byte)( ( shft & 0x00ff0000 ) >> 16 );
    byte oct3 = (byte)( ( shft & 0x0000ff00 ) >>  8 );
    byte oct4 = (byte)( ( shft & 0x000000ff ) );

    //Mask oct
    short octet1 = (short)(oct1 & 0xff);
    short octet2 = (short)(oct2 & 0xff);
    short octet3 = (short)(oct3 & 0xff);
    short octet4 = (short)(oct4 & 0xff);

    return octet1 + "." + octet2 + "." + octet3 + "." + octet4;
  }

  public static String readFully(InputStream is) throws IOException {
      // Every byte is buffered until end of stream and decoded as UTF-8 only at the end, so a
      // multi-byte character split across two reads still decodes whole; the stream is left open.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length = 0;
      while ((length = is.read(buffer)) != -1) {
          baos.write(buffer, 0, length);
      }
      return baos.toString("UTF-8");
  }

  public static String loadFileAsString(String filePath)

  throws java.io.IOException{

      StringBuffer fileData = new StringBuffer(1000);

      // FileReader decodes with the platform default charset.
      BufferedReader reader = new BufferedReader(new FileReader(filePath));

      char[] buf = new char[1024];

      int numRead=0;

      while((numRead=reader.read(buf)) != -1){

          String readData = String.valueOf(buf, 0, numRead);

          fileData.append(readData);

      }

      reader.close();

      return fileData.toString();

  }

  public String getMacAddress() {
    String macAdd = null;
    try {
      // A MAC in text form such as "aa:bb:cc:dd:ee:ff" is exactly 17 characters, so the substring
      // drops the trailing newline; if the file can't be read, the result is null.
      macAdd = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return macAdd;
  }

  @ReactMethod
  public void getEth0IPAddress(final Callback successCallback) {
    String ipAddress = "";
    // On these listed models the address comes from the first non-loopback IPv4 address of any
    // interface, which may be null.
    if(Build.MODEL.contains("APPC-7XPL") || Build.MODEL.contains("AT-VTP-700VL") || Build.MODEL.contains("APPC-10SLB") || Build.MODEL.contains("AT-VTP-1000VL")){
      ipAddress = getdeviceIpAddress();
      successCallback.invoke(ipAddress);
    }
    else {
      ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork != null) {
      if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
        List<LinkAddress> addresses = cm.getLinkProperties(cm.getActiveNetwork()).getLinkAddresses();
        for(int i = 0; i < addresses.size(); i++) {
            String addressUnformated = addresses.get(i).toString().replace("[", "").replace("]", "");
            // Addresses containing ":" are taken as IPv6 and skipped, so only an IPv4 address can
            // be returned.
            if (addressUnformated.contains(":")) {
                //ip6 address
            }
            else {
                String[] values = addressUnformated.split("/");
                if (values.length > 0) {
                    ipAddress = values[0];
                    successCallback.invoke(ipAddress);
                    return;
                }
            }
        }
        // Each path invokes the callback exactly once; it gets an empty string when nothing is
        // found.
        successCallback.invoke(ipAddress);
      } else {
          successCallback.invoke(ipAddress);
      }
    } else {
      successCallback.invoke(ipAddress);
    }
  }
  }

  @ReactMethod
  public void getEth1IPAddress(final Callback successCallback) {
    WifiManager wifiMgr = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    int ip = wifiInfo.getIpAddress();
    // Formatter.formatIpAddress reads the int in the byte order that WifiInfo uses, so no byte
    // swap is needed here.
    String ipAddress = Formatter.formatIpAddress(ip);
    successCallback.invoke(ipAddress);
  }

  public String getSystemProperty(String key) {
    String value = null;
    try {
      // Reflection reaches the hidden android.os.SystemProperties.get(String); any failure is
      // printed and gives null.
      value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  public WritableMap getNetworkDetails() throws Exception {
    String eth0_ip = getSystemProperty("dhcp.eth0.ipaddress");
    String eth0_subnetmask = getSystemProperty("dhcp.eth0.mask");
    String eth0_gateway = getSystemProperty("dhcp.eth0.gateway");
    String eth0_dns = getSystemProperty("dhcp.eth0.dns1");
    // On these two listed models the eth0 address property is replaced by the first non-loopback
    // IPv4 address of any interface.
    if(Build.MODEL.contains("APPC-7XPL") || Build.MODEL.contains("AT-VTP-700VL")) {
      eth0_ip = getdeviceIpAddress();
    }
    WritableMap map = Arguments.createMap();
    map.putString("ifname", "eth0");
    map.putString("address", eth0_ip);
    map.putString("gateway", eth0_gateway);
    map.putString("subnetmask", eth0_subnetmask);
    map.putString("dns", eth0_dns);
    // String.format turns a null MAC into the text "null" rather than a null entry.
    map.putString("macaddress", String.format("%s", getMacAddress()));
    return map;
  }

  @ReactMethod
  public void getNetworkInfo(Callback errorCallback, Callback successCallback) {
    try {
      WritableMap map = getNetworkDetails();
      successCallback.invoke(map);
    } catch (Exception e) {
      errorCallback.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void getEthernetConfig(Callback successCallback, Callback errorCallback) {
      String ethConfig = "";
      try {
        ethConfig =  readEthernetConfig();
      } catch (Exception e) {
          errorCallback.invoke(e.getMessage());
          return;
      }

      successCallback.invoke(ethConfig);
  }

  private void consumeCallback(String type, WritableMap obj) {
    // A React Native callback may be invoked only once, so clearing it stops a second call.
    if (mCallback != null) {
        obj.putString("type", type);
        mCallback.invoke(obj);
        mCallback = null;
    }
  }

  private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
      // JS listens for eventName through the device event emitter; params may be null.
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  public boolean checkWifiOnAndConnected() {
    WifiManager wifiMgr = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // A network id of -1 means Wi‑Fi is on but not associated with an access point.
        if( wifiInfo.getNetworkId() == -1 ) {
            return false; // Not connected to an access point
        }
        return true; // Connected to an access point
    }
    else {
        return false; // Wi-Fi adapter is OFF
    }
  }

  @ReactMethod
  public void isWifiConnected(final Callback callback) {
      boolean wifiConnected = checkWifiOnAndConnected();
      callback.invoke(wifiConnected);
  }

  @ReactMethod
  public void cancelScan(final Callback successCallback, Callback errorCallback) {
    // The scan loop checks this after its current probe, so cancelling takes effect within about
    // one 150 ms timeout.
    endScan = true;
  }

  @ReactMethod
  public void networkConnected(Callback successCallback, Callback errorCallback) {

      try {

          ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

          // Both "connected" and "connecting" count as up.
          successCallback.invoke(activeNetwork != null && activeNetwork.isConnectedOrConnecting());

      } catch (Exception ex) {

          errorCallback.invoke(ex.getMessage());
      }
  }

  @ReactMethod
  public void gatewayAvailable(String address, Callback successCallback, Callback errorCallback) {

      try {

          ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

          if(activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

          }

          URL gwAddress = new URL("http://" + address);

          Socket socket = new Socket();
          // Whatever the address holds, the probe always goes to port 52315 with a 3-second
          // timeout; a refusal or timeout reports false.
          socket.connect(new InetSocketAddress(gwAddress.getHost(), 52315), 3000);

          socket.close();

          successCallback.invoke(true);

      } catch (Exception e) {
          errorCallback.invoke(false);
      }
  }

  @ReactMethod
  public void scanGateways(String ip, final Callback successCallback, Callback errorCallback) {

      mCallback = successCallback;

      boolean error = false;
      String ipAddress = "";

      Log.i("IPAddress", ip);

      // Clears any earlier cancel so a new scan isn't stopped at its first probe.
      endScan = false;

      try {
          // An empty ip means scan the subnet of the eth0 address from getNetworkDetails.
          if ("".equals(ip)) {
              ipAddress = getNetworkDetails().getString("address");
          } else {
              ipAddress = ip;
          }
          // An address without three dot-separated parts names no subnet to scan: that is an error.
          error = ipAddress == null || ipAddress.split("\\.").length < 3;
      } catch (Exception ex) {

          error = true;
          errorCallback.invoke("error on socket search: " + ex.getMessage());
      }


      if (!error) {
          Log.i("IPAddress", ipAddress);

          String[] splittedArray = ipAddress.split("\\.");

          String firstThreeSegments = splittedArray[0] + "." + splittedArray[1] + "." + splittedArray[2] + ".";

          new AsyncTask<String, Void, Void>() {
              @Override
              protected void onPreExecute() {

                  super.onPreExecute();
              }

              @Override
              protected Void doInBackground(final String... args) {

                  // Probe hosts .2 through .255 of the subnet
                  for (int i = 2; i < 256; i++) {

                      String IP = firstThreeSegments + i;

                      try {
                          mSearchResults = Arguments.createMap();
                          Socket socket = new Socket();
                          // A completed TCP connect on port 52315 is the only test for a host; any
                          // failure is ignored and the loop moves on.
                          socket.connect(new InetSocketAddress(IP, 52315), 150);

                          socket.close();

                          mSearchResults.putString("foundip", IP);
                          sendEvent(mContext, "foundip", mSearchResults);

                      } catch (Exception ex) {

                      }

                      // "scancomplete" is sent exactly once, either after the last host or on the
                      // iteration where a cancel is seen.
                      if (i == 255 || endScan == true) {
                          sendEvent(mContext, "scancomplete", null);
                      }

                      if (endScan == true) {

                          break;
                      }
                  }

                  // Cleared on the way out so the flag doesn't carry over into the next scan.
                  endScan = false;
                  return null;
              }

              @Override
              protected void onPostExecute(final Void dummy) {
                  consumeCallback("scancomplete", Arguments.createMap());
              }
          }.execute();
      } else {
          errorCallback.invoke("Error Scanning");
      }
  }

  @ReactMethod
  public void ethernetDHCP(Callback errorCallback, Callback successCallback) {
    try {

      String result = ethernetConfig("dhcp");

      if ("".equals(result)) {

        successCallback.invoke("success");
      } else {

        errorCallback.invoke(result);
      }

    } catch (Exception e) {
        errorCallback.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void ethernetStaticIP(String IPaddr, String Mask, String Gateway, String Dns, Callback errorCallback, Callback successCallback) {
    try {
      // The static settings reach ethernetConfig as one comma-joined string in the order address,
      // mask, gateway, DNS.
      String result = ethernetConfig(IPaddr + "," + Mask + "," + Gateway + "," + Dns);

      if ("".equals(result)) {
        successCallback.invoke("success");
      } else {
        errorCallback.invoke(result);
      }
    } catch (Exception e) {
      errorCallback.invoke(e.getMessage());
    }
  }


  private String readEthernetConfig() throws IOException {
      String s;

      // The socket is closed when the read ends, whether it succeeds or fails; an I/O failure goes on
      // to getEthernetConfig, which reports it through errorCallback.
      try (LocalSocket receiver = new LocalSocket()) {
          // The default LocalSocketAddress namespace is the abstract one, so this names a socket
          // held by a local service, not a file path.
          receiver.connect(new LocalSocketAddress("com.zyk.ethernetconfig.localsocket"));
          receiver.setReceiveBufferSize(50000);
          // Reads block for at most 30 seconds, and readFully reads until the peer closes the
          // connection.
          receiver.setSoTimeout(30000);

          InputStream is = receiver.getInputStream();

          s = readFully(is);

      }

      return s;
  }

  @ReactMethod
  public void launchSettings() {
      // The overscan change goes through runCmd and is not waited for, so the activity below may
      // start before it applies.
      runCmd("wm overscan 0,-22,0,0");

      ReactApplicationContext context = getReactApplicationContext();

      Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
  }

  @ReactMethod
  public void launchZoom() {
      runCmd("wm overscan 0,-22,0,0");

      ReactApplicationContext context = getReactApplicationContext();
      // Does nothing if no app with this package name is installed, since the launch intent is
      // then null.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage("us.zoom.zrc");
      if(intent != null) {
          context.startActivity(intent);
      }
  }

  @ReactMethod
  public void launchZoomClient() {
      ReactApplicationContext context = getReactApplicationContext();
      Intent intent = context.getPackageManager().getLaunchIntentForPackage("us.zoom.videomeetings");
      if(intent != null) {
          context.startActivity(intent);
      }
  }

  @ReactMethod
  public void launchTeams() {
      ReactApplicationContext context = getReactApplicationContext();
      Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.microsoft.teams");
      if(intent != null) {
          context.startActivity(intent);
      }
  }

  @ReactMethod
  public void setNTPServer(String NTPServer) {
      // The server name is shell-quoted so spaces or metacharacters in it stay one literal
      // argument to settings.
      runCmd("su 0 settings put global ntp_server " + shellQuote(NTPServer));
      try{

          // runCmd returns at once, so this pause on the calling thread is the only thing that
          // lets the settings write finish before the reboot command is sent.
          Thread.sleep(5000);
      } catch(Exception e) {
          Log.e("SLEEP ERROR", e.getMessage());
      }
      runCmd("su 0 reboot now");
  }

  // Wraps a value in single quotes so the shell treats it as one literal argument
  private static String shellQuote(String value) {
      // Embedded quotes become '\'' sequences, e.g. O'Brien becomes 'O'\''Brien'; a null value
      // becomes 'null'.
      return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  @ReactMethod
  public void deleteNTPServer() {
      runCmd("su 0 settings delete global ntp_server");
      try{

          Thread.sleep(5000);
      } catch(Exception e) {
          Log.e("SLEEP ERROR", e.getMessage());
      }
      runCmd("su 0 reboot now");
  }

  @ReactMethod
  public void toggleNTPAutoServer() {
      try{
          // auto_time is switched off and on three times, 2 seconds apart, ending on 1; this
          // blocks the calling thread for about 10 seconds, and an interrupt stops the sequence
          // partway.
          runCmd("su 0 settings put global auto_time 0");
          Thread.sleep(2000);
          runCmd("su 0 settings put global auto_time 1");
          Thread.sleep(2000);
          runCmd("su 0 settings put global auto_time 0");
          Thread.sleep(2000);
          runCmd("su 0 settings put global auto_time 1");
          Thread.sleep(2000);
          runCmd("su 0 settings put global auto_time 0");
          Thread.sleep(2000);
          runCmd("su 0 settings put global auto_time 1");
      } catch(Exception e) {
          Log.e("SLEEP ERROR", e.getMessage());
      }
  }

  @ReactMethod
  public void reboot() {
      try{

          // Waits 5 seconds on the calling thread before the reboot command is queued.
          Thread.sleep(5000);
      } catch(Exception e) {
          Log.e("SLEEP ERROR", e.getMessage());
      }
      runCmd("su 0 reboot now");
  }

  public String ethernetConfig(String cmd) {
      String s;

      try (LocalSocket sender = new LocalSocket()) {
          sender.connect(new LocalSocketAddress("com.zyk.ethernetconfig.localsocket"));
          sender.setSoTimeout(30000);

          // The service applies the one line it reads, then answers "" on success or an error
          // text, and closes the connection.
          OutputStream os = sender.getOutputStream();
          os.write((cmd + "\n").getBytes("UTF-8"));
          os.flush();

          s = readFully(sender.getInputStream());

      } catch (IOException e){
          return e.getMessage();
      }

      return s;
  }

  public void runCmd(String cmd) {
          // execute the command on a separate thread.
          Thread thread = new Thread("exec Thread") {

              @Override
              public void run() {
                  try {


                  // The command is written to the stdin of a root shell and followed by "exit", so
                  // commands given as "su 0 …" run a second su inside it.
                  Process process = Runtime.getRuntime().exec("su");
                  DataOutputStream os = new DataOutputStream(process.getOutputStream());
                  os.writeBytes(cmd + "\n");
                  os.flush();
                  os.writeBytes("exit\n");
                  os.flush();
                  // waitFor blocks only this worker thread until the shell exits; errors are only
                  // printed and never reach the caller.
                  process.waitFor();

                      os.close();

                  } catch(IOException e) {
                      e.printStackTrace();
                  } catch(InterruptedException e) {
                      e.printStackTrace();
                  }

              }

          };

          thread.start();

  }

  public String getdeviceIpAddress() {
    try {
        // Takes the first non-loopback IPv4 address in interface enumeration order, which need not
        // be eth0; it returns null when none exists or the interfaces can't be listed.
        for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                Log.i("inetAddress", inetAddress.toString());
                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                  return inetAddress.getHostAddress();
                }
            }
        }
    } catch (SocketException ex) {
        ex.printStackTrace();
    }
    return null;
  }

}
