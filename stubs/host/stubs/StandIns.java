/*
 * The stand-ins the program runs against (not part of the app): the cloud server, the nearby
 * sensors (a first-generation MCS001 and a second-generation MCS006, whose handshake key the app's
 * setting "handshakeKey" is given), and the phone's permissions and Bluetooth switched on.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class StandIns {
    public final CloudServer cloud;
    public final List<Sensor> sensors = new ArrayList<>();

    StandIns(CloudServer cloud) {
        this.cloud = cloud;
    }

    /** Starts the cloud on the port (0: any free one) and points the app at it. */
    public static StandIns start(int port) throws Exception {
        StandIns standIns = new StandIns(new CloudServer(port));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("apiUrl", standIns.cloud.url()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(Sensor.adapter()).setEnabled(true);
        standIns.sensors.add(new Sensor.FirstGen("C4:64:E3:10:00:01", "MOTOR SCAN", "MCS001"));
        standIns.sensors.add(new Sensor.SecondGen("C4:64:E3:20:00:02", "MFM-0002", "MCS006",
                new byte[]{0x0a, 0x05, 0x12, 0x00, 0x63}));
        // the app answers the sensors' handshake with their key
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("handshakeKey", standIns.sensors.get(0).key).commit();
        return standIns;
    }

    /** What happens around the phone between two actions: the sensors advertise. */
    public void tick() {
        for (Sensor sensor : sensors)
            sensor.advertise();
    }

    public void stop() {
        cloud.stop();
    }
}
