/*
 * The example: does the host's part, and no more, under Robolectric. It sets the device up as a
 * device would be, builds the module through VNetworkingPackage, calls the @ReactMethod methods
 * named in -Dcalls as JavaScript would, and prints each callback invocation, event and started
 * activity. For example:
 *   mvn -q test -Dtest=VNetworkingExample -Dcalls='getNetworkInfo; scanGateways 127.0.0.1'
 */
package com.mivazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mivazo.stubs.EthernetConfigService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VNetworkingExample {

  /** What JavaScript received, a line each: "method callbackName [args]", "event name data". */
  public final List<String> received = Collections.synchronizedList(new ArrayList<>());

  public ReactApplicationContext reactContext;

  public VNetworking module;

  /** Where the root shell's stand-ins keep what they did. */
  public static final File DEVICE = new File("target/device");

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    setUpDevice(app);
    reactContext = new ReactApplicationContext(app);
    reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (eventName, data) -> receive("event " + eventName + " " + data));
    for (NativeModule nativeModule : new VNetworkingPackage().createNativeModules(reactContext)) {
      if (nativeModule.getName().equals("VNetworking")) {
        module = (VNetworking) nativeModule;
      }
    }
  }

  private static void setUpDevice(Application app) throws Exception {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
    LinkProperties link = new LinkProperties();
    link.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
    link.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
    shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);

    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
    WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
    shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.2"));
    shadowOf(wifiInfo).setNetworkId(1);
    shadowOf(wifi).setConnectionInfo(wifiInfo);

    ShadowSystemProperties.override("dhcp.eth0.ipaddress", "127.0.0.1");
    ShadowSystemProperties.override("dhcp.eth0.mask", "255.0.0.0");
    ShadowSystemProperties.override("dhcp.eth0.gateway", "127.0.0.1");
    ShadowSystemProperties.override("dhcp.eth0.dns1", "127.0.0.53");

    for (String packageName : new String[] {"us.zoom.zrc", "us.zoom.videomeetings", "com.microsoft.teams"}) {
      ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
      IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
      launcher.addCategory(Intent.CATEGORY_LAUNCHER);
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    EthernetConfigService.serve();
    for (File file : DEVICE.exists() ? DEVICE.listFiles() : new File[0]) {
      file.delete();
    }
  }

  @Test
  public void run() throws Exception {
    for (String call : System.getProperty("calls", "").split(";")) {
      if (!call.isBlank()) {
        String[] words = call.trim().split("\\s+");
        call(words[0], Arrays.copyOfRange(words, 1, words.length));
      }
    }
    awaitShell();
  }

  /**
   * Calls the @ReactMethod named as JavaScript would: the strings fill its String parameters in
   * order ("" where missing), and each Callback parameter prints what it is given. A started scan
   * is waited for, with the main looper let run, until one of its callbacks answers.
   */
  public void call(String name, String... strings) throws Exception {
    for (Method method : VNetworking.class.getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
        int answers = received.size();
        List<Object> args = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
          if (parameter.getType() == Callback.class) {
            args.add((Callback) values -> receive(name + " " + parameter.getName() + " " + Arrays.toString(values)));
          } else {
            args.add(args.size() < strings.length ? strings[args.size()] : "");
          }
        }
        method.invoke(module, args.toArray());
        long end = System.currentTimeMillis() + 120000;
        while (name.equals("scanGateways") && !answeredSince(answers, name) && System.currentTimeMillis() < end) {
          shadowOf(Looper.getMainLooper()).idle();
          Thread.sleep(20);
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
          receive("activity " + started);
        }
        return;
      }
    }
    throw new IllegalArgumentException("No @ReactMethod " + name);
  }

  private boolean answeredSince(int answers, String name) {
    synchronized (received) {
      return received.subList(answers, received.size()).stream().anyMatch(line -> line.startsWith(name + " "));
    }
  }

  /** Waits for the root shell commands that runCmd started. */
  public static void awaitShell() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("exec Thread")) {
        thread.join();
      }
    }
  }

  private void receive(String line) {
    received.add(line);
    System.out.println(line);
  }
}
