/*
 * Stand-in for the cloud platform (not part of the app): its catalogues of machines. Motor
 * nameplates and gearbox models by serial number (tests add them), a catalogue of rolling bearings
 * by manufacturer and designation with their geometry, from which the bearing defect frequencies are
 * computed, and the gear-mesh bands of a gearbox computed from its teeth. Frequencies are orders:
 * multiples of the speed of the shaft concerned (bearings) or of the input shaft (gear meshes).
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CloudMachines implements CloudServer.Area {
    /** Half the width of a gear-mesh band, as a share of its frequency. */
    static final double BAND = 0.05;
    /** Motor nameplates by serial number: {characteristics: {material, frame, ...}}. */
    public final Map<String, JSONObject> motors = new HashMap<>();
    /** Gearbox models by serial number: {stages, outputSpeed, oil, type, frame, pinion1, gear1, ..., shaft1bearingA, ...}. */
    public final Map<String, JSONObject> gearboxes = new HashMap<>();
    /** Bearings by "MANUFACTURER designation": {balls, ballDiameter, pitchDiameter, contactAngle} (mm, degrees). */
    public final Map<String, JSONObject> bearings = new HashMap<>();

    CloudMachines() throws Exception {
        // deep-groove ball bearings (and a cylindrical roller one, NU208): balls, ball and pitch diameters;
        // every row of the app's catalogue (res/raw/catalogues.json) is here
        Object[][] catalogue = {{"6203", 8, 6.747, 28.5}, {"6204", 8, 7.938, 33.5}, {"NU208", 15, 11.0, 61.0}, {"6205", 9, 7.938, 38.5}, {"6206", 9, 9.525, 46.0}, {"6207", 9, 11.112, 53.5},
                {"6305", 7, 11.509, 43.5}, {"6306", 8, 12.303, 51.0}, {"6308", 8, 15.081, 65.0},
                {"6309", 8, 17.462, 72.5}, {"6311", 8, 20.638, 87.5}};
        for (String manufacturer : new String[]{"NSK", "SKF", "INA", "FAG"})
            for (Object[] bearing : catalogue)
                addBearing(manufacturer, (String) bearing[0], (Integer) bearing[1], (Double) bearing[2], (Double) bearing[3], 0);
    }

    /** A motor nameplate, as the serial-number screen reads it (multi-value fields: ["v1,v2,..."]). */
    public synchronized void addMotor(String serialNumber, JSONObject characteristics) throws Exception {
        motors.put(serialNumber, new JSONObject().put("characteristics", characteristics));
    }

    /** A gearbox model; absent stages have "-" as pinion and gear. */
    public synchronized void addGearbox(String serialNumber, JSONObject model) {
        gearboxes.put(serialNumber, model);
    }

    public synchronized void addBearing(String manufacturer, String designation, int balls, double ballDiameter,
                                        double pitchDiameter, double contactAngle) throws Exception {
        bearings.put(manufacturer.toUpperCase(Locale.ROOT) + " " + designation, new JSONObject().put("balls", balls)
                .put("ballDiameter", ballDiameter).put("pitchDiameter", pitchDiameter).put("contactAngle", contactAngle));
    }

    @Override
    public synchronized JSONObject handle(CloudServer cloud, String function, JSONObject body, String user) throws Exception {
        switch (function) {
            case "getProductModelBySerialNumber": {
                JSONObject motor = motors.get(body.optString("serialNumber"));
                return motor == null ? CloudServer.envelope(404, function, CloudServer.message("no motor with this serial number"))
                        : CloudServer.envelope(200, function, motor);
            }
            case "getGearboxBySerialNumber": {
                JSONObject gearbox = gearboxes.get(body.optString("serialNumber"));
                // the model with the serial of the unit asked for (the app keeps it in the asset's tags)
                return gearbox == null ? CloudServer.envelope(404, function, CloudServer.message("no gearbox with this serial number"))
                        : CloudServer.envelope(200, function, new JSONObject(gearbox.toString()).put("serialNumber", body.optString("serialNumber")));
            }
            case "getBearing":
                // the select-bearing screen's list is the NSK catalogue; a 200 without BPFI is "not found"
                return CloudServer.envelope(200, function, frequencies("NSK", body.optString("bearing")));
            case "getMotorscanBearings": {
                if (!body.has("bearings"))
                    return CloudServer.envelope(200, function, frequencies(body.optString("manufacturer"), body.optString("bearing")));
                // a gearbox's bearings, slot by slot (an empty slot gives {})
                JSONArray names = body.getJSONArray("bearings"), found = new JSONArray();
                for (int i = 0; i < names.length(); i++) {
                    JSONObject bearing = names.isNull(i) ? new JSONObject() : frequencies("", names.getString(i));
                    if (!names.isNull(i) && !bearing.has("BPFI"))
                        return CloudServer.envelope(422, function, CloudServer.message("unknown bearing " + names.getString(i)));
                    found.put(bearing);
                }
                return CloudServer.envelope(200, function, new JSONObject().put("bearings", found));
            }
            case "getGearboxBandsFrequencies":
                return CloudServer.envelope(200, function, bands(body));
            default:
                return null;
        }
    }

    /** BPFI, BPFO, BSF and FTF of the bearing (any manufacturer when none is given), or {} when unknown. */
    private JSONObject frequencies(String manufacturer, String designation) throws Exception {
        JSONObject bearing = null;
        for (Map.Entry<String, JSONObject> entry : bearings.entrySet())
            if (entry.getKey().endsWith(" " + designation.trim().toUpperCase(Locale.ROOT)) && (manufacturer.trim().isEmpty()
                    || entry.getKey().startsWith(manufacturer.trim().toUpperCase(Locale.ROOT) + " ")))
                bearing = entry.getValue();
        if (bearing == null || designation.trim().isEmpty())
            return new JSONObject();
        int n = bearing.getInt("balls");
        double ratio = bearing.getDouble("ballDiameter") / bearing.getDouble("pitchDiameter")
                * Math.cos(Math.toRadians(bearing.getDouble("contactAngle")));
        return new JSONObject().put("BPFI", round(n / 2.0 * (1 + ratio))).put("BPFO", round(n / 2.0 * (1 - ratio)))
                .put("BSF", round(bearing.getDouble("pitchDiameter") / (2 * bearing.getDouble("ballDiameter")) * (1 - ratio * ratio)))
                .put("FTF", round(0.5 * (1 - ratio)));
    }

    /**
     * gearmesh<stage><harmonic>Min/Max: the band around each of the first three harmonics of each
     * stage's mesh frequency (stage s: its pinion's teeth times its shaft's speed as a share of the
     * input speed); "-" for a stage the gearbox does not have.
     */
    private static JSONObject bands(JSONObject teeth) throws Exception {
        JSONObject bands = new JSONObject();
        double shaft = 1;
        for (int stage = 1; stage <= 3; stage++) {
            double pinion = number(teeth.optString("pinion" + stage)), gear = number(teeth.optString("gear" + stage));
            for (int harmonic = 1; harmonic <= 3; harmonic++) {
                String name = "gearmesh" + stage + (harmonic == 1 ? "" : String.valueOf(harmonic));
                boolean present = shaft > 0 && pinion > 0 && gear > 0;
                double mesh = harmonic * pinion * shaft;
                bands.put(name + "Min", present ? String.valueOf(round(mesh * (1 - BAND))) : "-");
                bands.put(name + "Max", present ? String.valueOf(round(mesh * (1 + BAND))) : "-");
            }
            shaft = pinion > 0 && gear > 0 ? shaft * pinion / gear : 0;
        }
        return bands;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double value) {
        return Math.round(value * 10000) / 10000.0;
    }
}
