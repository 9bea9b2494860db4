/*
 * Stand-in for a wireless sensor (not part of the app): a device that the phone's Bluetooth LE scan
 * sees, with the scan record the app reads.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public abstract class Sensor {
    public final String address;
    public final String name;
    public final String type;

    protected Sensor(String address, String name, String type) {
        this.address = address;
        this.name = name;
        this.type = type;
    }

    /** The advertisement: manufacturer data laid out where the app's scan callbacks read it. */
    public abstract byte[] scanRecord();

    public BluetoothDevice device() {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Sends one advertisement to every scan the app is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks()))
            callback.onLeScan(device(), -55, scanRecord());
    }

    /** A first-generation sensor: company id 27 06 0t at bytes 2 to 4, t = 1, 2 or 5 by type. */
    public static class FirstGen extends Sensor {
        /** 0 in standard mode; anything else in gateway mode, 0xff before it is configured. */
        public int status;

        public FirstGen(String address, String name, String type) {
            super(address, name, type);
        }

        @Override
        public byte[] scanRecord() {
            byte[] record = new byte[31];
            record[0] = 0x1e;
            record[1] = (byte) 0xff;
            record[2] = 0x27;
            record[3] = 0x06;
            record[4] = (byte) Integer.parseInt(type.substring(4));
            record[5] = (byte) status;
            return record;
        }
    }

    /** A second-generation sensor: 27 06 06 at bytes 14 to 16, its serial at bytes 17 to 21. */
    public static class SecondGen extends Sensor {
        /** Five bytes; a first byte of 0x0a makes the app print them as two-digit decimals. */
        public final byte[] serial;

        public SecondGen(String address, String name, String type, byte[] serial) {
            super(address, name, type);
            this.serial = serial;
        }

        @Override
        public byte[] scanRecord() {
            byte[] record = new byte[31];
            record[0] = 0x02;
            record[1] = 0x01;
            record[2] = 0x06;
            record[3] = 0x1b;
            record[4] = (byte) 0xff;
            record[14] = 0x27;
            record[15] = 0x06;
            record[16] = 0x06;
            System.arraycopy(serial, 0, record, 17, 5);
            record[22] = (byte) Integer.parseInt(type.substring(4));
            return record;
        }
    }
}
