package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.bratalia.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The location library as a bound service: cell and Wi-Fi readings from the telephony and Wi-Fi
 * shadows go to the stand-in's location endpoint and the position it computes comes back to the
 * client's InnLocationListener.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static int run = 0;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        laterStart();
    }

    /**
     * A device that booted a while ago, later than in any earlier test of this JVM: the locator
     * keeps its last fix and request times in statics.
     */
    public static void laterStart() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30 + 1000L * run++));
    }

    /** A registered GSM cell of the given area, as the telephony shadow reports it. */
    public static void cellSignals(int lac, int cid) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46000");
        CellInfo cell = CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00").setLac(lac).setCid(cid).build())
                .build();
        shadowOf(tm).setAllCellInfo(Collections.singletonList(cell));
    }

    /** Access points "00:1a:2b:3c:4d:NN" for each NN, as the Wi-Fi shadow's scan results. */
    public static void wifiSignals(String... lastBytes) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<>();
        for (String b : lastBytes) {
            results.add(ShadowScanResult.newInstance("ap" + b, "00:1a:2b:3c:4d:" + b, "", -60, 2412));
        }
        shadowOf(wm).setScanResults(results);
    }

    public static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(40);
        }
        return true;
    }

    static class Client extends InnLocationListener.Stub {
        final List<QHLocation> fixes = Collections.synchronizedList(new ArrayList<QHLocation>());

        @Override public void onLocation(QHLocation location) { fixes.add(new QHLocation(location)); }
        @Override public void onDistance(float distance) { }
        @Override public void onExtraBoolean(String what, boolean ret) { }
        @Override public void onExtraInt(String what, int value) { }
        @Override public void onError(int code) { }
        @Override public void onStatus(int status) { }
    }

    private static QHLocationClientOption singleFix() {
        QHLocationClientOption option = new QHLocationClientOption(QHLocationClientOption.LocationMode.Hight_Accuracy);
        option.setInterval(-1);
        return option;
    }

    @Test
    public void serviceLocatesFromCellAndWifi() throws Exception {
        cellSignals(4101, 20321);
        wifiSignals("5e", "6f");
        ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class).create();
        ILocationService binder = (ILocationService) sc.get().onBind(new Intent());
        binder.configure("reader", "key64", null, false);
        Client client = new Client();
        binder.startLocation(singleFix(), "c1", client);
        assertTrue("a fix reaches the client", waitFor(() -> client.fixes.size() > 0, 15000));
        QHLocation fix = client.fixes.get(0);
        // the stand-in answers a cell request with type 2, around one of its places
        assertEquals(2, fix.getLocationType());
        assertTrue(fix.getLatitude() > 20 && fix.getLatitude() < 41);
        assertTrue(fix.getAddress().length() > 0);

        // within the request interval the locator answers from its cache, even for other cells
        cellSignals(5202, 31001);
        wifiSignals("7a", "7b");
        assertEquals(2, binder.flush("c1"));
        assertTrue(waitFor(() -> client.fixes.size() > 1, 10000));
        assertEquals(fix.getLatitude(), client.fixes.get(1).getLatitude(), 1e-9);

        // later, with other signals, it asks the server again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        binder.flush("c1");
        assertTrue(waitFor(() -> client.fixes.size() > 2, 10000));
        assertNotEquals(fix.getLatitude(), client.fixes.get(2).getLatitude(), 1e-9);

        binder.stopLocation("c1");
        sc.destroy();
    }

    @Test
    public void recorderLocatesFromLearntAccessPointsWhenTheServerFails() throws Exception {
        cellSignals(4301, 20501);
        wifiSignals("8a", "8b", "8c");
        ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class).create();
        ILocationService binder = (ILocationService) sc.get().onBind(new Intent());
        Client client = new Client();
        binder.startLocation(singleFix(), "c2", client);
        assertTrue(waitFor(() -> client.fixes.size() > 0, 15000));
        QHLocation learnt = client.fixes.get(0);

        // the server now answers nothing useful; the cell changed, the access points did not
        binder.configure("reader", "key64", "http://restapi.maps.example/api/none?", false);
        cellSignals(4302, 20502);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        binder.flush("c2");
        assertTrue("fallback fix", waitFor(() -> client.fixes.size() > 1, 10000));
        QHLocation fallback = client.fixes.get(1);
        assertEquals(6, fallback.getLocationType());
        assertEquals(learnt.getLatitude(), fallback.getLatitude(), 1e-4);
        binder.stopLocation("c2");
        sc.destroy();
    }
}
