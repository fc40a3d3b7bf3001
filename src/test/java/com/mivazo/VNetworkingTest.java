package com.mivazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VNetworkingTest {

  private final VNetworkingExample host = new VNetworkingExample();

  @Before
  public void setUp() throws Exception {
    host.setUp();
  }

  private static ServerSocket listen(String address) throws Exception {
    return new ServerSocket(52315, 50, InetAddress.getByName(address));
  }

  private static String device(String file) throws Exception {
    return new String(Files.readAllBytes(new File(VNetworkingExample.DEVICE, file).toPath()));
  }

  private void removeActiveNetwork() {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);
  }

  @Test
  public void packageRegistersTheModuleByName() {
    VNetworkingPackage vNetworkingPackage = new VNetworkingPackage();
    assertEquals("VNetworking", vNetworkingPackage.createNativeModules(host.reactContext).get(0).getName());
    assertTrue(vNetworkingPackage.createViewManagers(host.reactContext).isEmpty());
  }

  @Test
  public void addresses() throws Exception {
    host.call("getEth0IPAddress");
    host.call("getEth1IPAddress");
    host.call("getNetworkInfo");
    assertEquals("getEth0IPAddress successCallback [127.0.0.1]", host.received.get(0));
    assertEquals("getEth1IPAddress successCallback [127.0.0.2]", host.received.get(1));
    assertTrue(host.received.get(2), host.received.get(2).startsWith("getNetworkInfo successCallback [{ifname=eth0, "
        + "address=127.0.0.1, gateway=127.0.0.1, subnetmask=255.0.0.0, dns=127.0.0.53, macaddress="));
  }

  @Test
  public void listedModelsTakeAnInterfaceAddressAndNoActiveNetworkGivesEmpty() throws Exception {
    ShadowBuild.setModel("APPC-7XPL");
    host.call("getEth0IPAddress");
    host.call("getNetworkInfo");
    assertFalse(host.received.get(0), host.received.get(0).contains("127.0.0.1"));
    assertFalse(host.received.get(1), host.received.get(1).contains("address=127.0.0.1"));

    ShadowBuild.setModel("robolectric");
    removeActiveNetwork();
    host.call("getEth0IPAddress");
    assertEquals("getEth0IPAddress successCallback []", host.received.get(2));
  }

  @Test
  public void linkState() throws Exception {
    host.call("isWifiConnected");
    host.call("networkConnected");
    removeActiveNetwork();
    host.call("networkConnected");
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    WifiInfo notAssociated = ShadowWifiInfo.newInstance();
    shadowOf(notAssociated).setNetworkId(-1);
    shadowOf(wifi).setConnectionInfo(notAssociated);
    host.call("isWifiConnected");
    wifi.setWifiEnabled(false);
    host.call("isWifiConnected");
    assertEquals(List.of("isWifiConnected callback [true]", "networkConnected successCallback [true]",
        "networkConnected successCallback [false]", "isWifiConnected callback [false]",
        "isWifiConnected callback [false]"), host.received);
  }

  @Test
  public void gatewayAvailableProbesPort52315() throws Exception {
    try (ServerSocket gateway = listen("127.0.0.7")) {
      host.call("gatewayAvailable", "127.0.0.7");
      host.call("gatewayAvailable", "127.0.0.8");
    }
    assertEquals(List.of("gatewayAvailable successCallback [true]", "gatewayAvailable errorCallback [false]"),
        host.received);
  }

  @Test
  public void scanGatewaysFindsEachHostThenAnswersOnce() throws Exception {
    try (ServerSocket first = listen("127.0.0.7"); ServerSocket second = listen("127.0.0.9")) {
      host.call("scanGateways", "127.0.0.1");
    }
    ShadowSystemProperties.override("dhcp.eth0.ipaddress", "");
    host.call("scanGateways", "");
    assertEquals(List.of("event foundip {foundip=127.0.0.7}", "event foundip {foundip=127.0.0.9}",
        "event scancomplete null", "scanGateways successCallback [{type=scancomplete}]",
        "scanGateways errorCallback [Error Scanning]"), host.received);
  }

  @Test
  public void cancelScanStopsAfterTheCurrentProbe() throws Exception {
    host.reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (eventName, data) -> {
      host.received.add("event " + eventName + " " + data);
      host.module.cancelScan(null, null);
    });
    try (ServerSocket first = listen("127.0.0.7"); ServerSocket second = listen("127.0.0.9")) {
      host.call("scanGateways", "");
    }
    assertEquals(List.of("event foundip {foundip=127.0.0.7}", "event scancomplete null",
        "scanGateways successCallback [{type=scancomplete}]"), host.received);
  }

  @Test
  public void ethernetSettingsGoThroughTheService() throws Exception {
    host.call("ethernetStaticIP", "10.1.2.3", "255.255.255.0", "10.1.2.1", "10.1.2.1");
    host.call("getEthernetConfig");
    host.call("ethernetDHCP");
    host.call("getEthernetConfig");
    host.call("ethernetStaticIP", "10.1.2.3", "255.255.255.0", "10.1.2.1");
    assertEquals(List.of("ethernetStaticIP successCallback [success]",
        "getEthernetConfig successCallback [10.1.2.3,255.255.255.0,10.1.2.1,10.1.2.1]",
        "ethernetDHCP successCallback [success]", "getEthernetConfig successCallback [dhcp]",
        "ethernetStaticIP errorCallback [invalid setting: 10.1.2.3,255.255.255.0,10.1.2.1,]"), host.received);
  }

  @Test
  public void launchesOpenSettingsAndInstalledApps() throws Exception {
    host.call("launchSettings");
    host.call("launchZoom");
    host.call("launchZoomClient");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(
        new ComponentName("com.microsoft.teams", "com.microsoft.teams.MainActivity"));
    host.call("launchTeams");
    VNetworkingExample.awaitShell();
    assertEquals(3, host.received.size());
    assertTrue(host.received.get(0).contains("act=android.settings.SETTINGS"));
    assertTrue(host.received.get(1).contains("cmp=us.zoom.zrc/"));
    assertTrue(host.received.get(2).contains("cmp=us.zoom.videomeetings/"));
    assertEquals("wm overscan 0,-22,0,0\nwm overscan 0,-22,0,0\n", device("wm.log"));
  }

  @Test
  public void ntpServerIsSetOrDeletedThenTheDeviceReboots() throws Exception {
    host.call("setNTPServer", "pool 'x' org");
    VNetworkingExample.awaitShell();
    assertEquals("ntp_server=pool 'x' org\n", device("settings-global"));
    host.call("deleteNTPServer");
    VNetworkingExample.awaitShell();
    assertEquals("", device("settings-global"));
    assertEquals("reboot now\nreboot now\n", device("reboot.log"));
  }

  @Test
  public void toggleNTPAutoServerEndsOnAndRebootReboots() throws Exception {
    host.call("toggleNTPAutoServer");
    host.call("reboot");
    VNetworkingExample.awaitShell();
    assertEquals("auto_time=1\n", device("settings-global"));
    assertEquals("reboot now\n", device("reboot.log"));
  }
}
