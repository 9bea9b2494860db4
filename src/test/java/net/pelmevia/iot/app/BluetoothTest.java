/*
 * Runs the bluetooth service under Robolectric against two sensors from StandIns, one per protocol
 * generation, and checks the answers it broadcasts. setUp creates and initializes the service and
 * collects every local broadcast of four actions into a list. A test connects through connect,
 * which picks the write and notify characteristics by UUID, then writes commands with send. extra
 * idles the main looper and takes the first broadcast carrying the wanted extra. For each
 * generation there is a token handshake, tested once with the stored key and once with the
 * handshakeKey preference set to a wrong value.
 */
package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.Sensor;
import stubs.StandIns;

/** The bluetooth service against the sensor stand-ins: connection, handshake, a command and its answer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    StandIns standIns;
    global_variables app;
    bluetooth service;
    /**
     * Filled by the receiver registered in setUp and emptied by extra whenever it finds a match.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The characteristic send writes to; connect sets it, so send needs connect first.
     */
    BluetoothGattCharacteristic write;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        app = (global_variables) RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate; initialize is called before any connect.
        service = Robolectric.buildService(bluetooth.class).create().get();
        service.initialize();
        // Only these four actions reach the list; other broadcasts are ignored.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED",
                "ACTION_DATA_AVAILABLE", "NOTIFICATIONS_AVAILABLE"})
            filter.addAction(action);
        // LocalBroadcastManager delivers through the main looper, so intents appear in the list
        // only after idle runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Connects, finds the characteristics as the screens do, and turns notifications on. */
    void connect(Sensor sensor, String writeUuid, String notifyUuid) throws Exception {
        app.putString("deviceType", sensor.type);
        app.putString("fwVersion", sensor.fwVersion);
        service.connect(sensor.address);
        // Runs queued callbacks before the services are read.
        idle();
        BluetoothGattCharacteristic notify = null;
        // Only the first GATT service is searched, so both UUIDs must belong to it; a UUID not
        // found leaves write at its old value and notify null.
        for (BluetoothGattCharacteristic c : service.getSupportedGattServices().get(0).getCharacteristics()) {
            if (c.getUuid().toString().equals(writeUuid))
                write = c;
            if (c.getUuid().toString().equals(notifyUuid))
                notify = c;
        }
        service.setCharacteristicNotification(notify, true);
        idle();
        // With a null name extra returns the action itself, so non-null means the notification
        // broadcast arrived.
        assertNotNull(extra("NOTIFICATIONS_AVAILABLE", null));
    }

    void send(String hex) {
        write.setValue(bluetooth.hexToBytes(hex));
        service.writeCharacteristic(write);
    }

    void idle() {
        // Runs every task queued on the main looper, which delivers pending callbacks and local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first broadcast of the action (with the extra, if named) since the last look; null if none. */
    String extra(String action, String name) {
        // Idling first delivers anything the service posted since the last call.
        idle();
        // The list is searched oldest first and cleared whole on a match, so earlier broadcasts of
        // other actions are dropped too and the same answer is not found twice.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action) && (name == null || intent.getStringExtra(name) != null)) {
                broadcasts.clear();
                // For a null name the action string serves only as a sign of arrival.
                return name == null ? action : intent.getStringExtra(name);
            }
        return null;
    }

    void connectFirstGen() throws Exception {
        // The firmware version is asked before the handshake and comes back as 2.0.3, which the
        // later command codes are chosen for.
        connect(standIns.sensors.get(0), "9ba3fad8-ea3d-11e6-b006-92361f002671", "9ba3fbe6-ea3d-11e6-b006-92361f002671");
        send(app.getCommandCode("getFwVersion", ""));
        assertEquals("2.0.3", extra("ACTION_DATA_AVAILABLE", "fwVersion"));
        send(app.getCommandCode("getRandomToken", "2.0.3"));
        String token = extra("ACTION_DATA_AVAILABLE", "randomToken");
        // The answer is the md5 hex of the native value followed by the token; with a wrong
        // handshakeKey stored the sensor refuses it, as firstGenWrongKeyIsRefused checks.
        send(app.getCommandCode("sendRandomToken", "2.0.3") + app.md5Hex(app.getNativeValue() + token));
    }

    @Test
    public void firstGenHandshakeAndCommand() throws Exception {
        connectFirstGen();
        assertEquals("ok", extra("ACTION_DATA_AVAILABLE", "recievedRandomToken"));
        send(app.getCommandCode("getDeviceId", "2.0.3"));
        assertEquals("0012d687", extra("ACTION_DATA_AVAILABLE", "deviceId"));
        send(app.getCommandCode("sendNickname", "2.0.3") + "03414243");
        assertEquals("ok", extra("ACTION_DATA_AVAILABLE", "recievedNickname"));
        // The sensor keeps the three bytes after the leading 03 of the sent value.
        assertEquals("414243", bytesHex(standIns.sensors.get(0).received.get("sendNickname")));
    }

    @Test
    public void firstGenWrongKeyIsRefused() throws Exception {
        // commit writes the preference synchronously, before connectFirstGen builds its answer.
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("handshakeKey", "wrong").commit();
        connectFirstGen();
        // The refusal arrives as a JSON error in the error extra.
        assertEquals("{\"command\":23,\"component\":0,\"code\":1}", extra("ACTION_DATA_AVAILABLE", "error"));
        send(app.getCommandCode("getDeviceId", "2.0.3"));
        // After the refusal a command gets no deviceId answer.
        assertNull(extra("ACTION_DATA_AVAILABLE", "deviceId"));
    }

    void connectSecondGen() throws Exception {
        connect(standIns.sensors.get(1), "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        // Each second-generation step is two writes; the token answer is built by encodeToken from
        // the token key followed by the received token.
        send("000501000100000000");
        send("05010001");
        String token = extra("ACTION_DATA_AVAILABLE", "randomToken");
        send("000610000100000000");
        send("060100" + app.encodeToken(app.getTokenKey() + token));
    }

    @Test
    public void secondGenHandshakeAndCommand() throws Exception {
        connectSecondGen();
        assertEquals("ok", extra("ACTION_DATA_AVAILABLE", "recievedRandomToken"));
        send("000e010001000000");
        send("0e010001");
        assertEquals("1.2.3", extra("ACTION_DATA_AVAILABLE", "fwVersion"));
        ((Sensor.SecondGen) standIns.sensors.get(1)).stored.add(new byte[40]);
        send("000c030001000000");
        send("0c0100010000");
        assertEquals(80, extra("ACTION_DATA_AVAILABLE", "allmeasures").length());
    }

    @Test
    public void secondGenWrongKeyIsRefused() throws Exception {
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("handshakeKey", "wrong").commit();
        connectSecondGen();
        // The second generation reports the refusal as a tokenError extra of ok, not as the error
        // JSON of the first.
        assertEquals("ok", extra("ACTION_DATA_AVAILABLE", "tokenError"));
    }

    static String bytesHex(byte[] bytes) {
        // %02x gives two lowercase digits per byte; a negative byte such as (byte) 0xd6 prints as
        // d6, because Formatter adds 256 to it.
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
