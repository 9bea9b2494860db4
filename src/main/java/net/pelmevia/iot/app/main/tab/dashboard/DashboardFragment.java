/*
 * Decodes hex-encoded sensor records from the device JSON held by global_variables and fills a
 * ListView with name, value and unit rows through DashboardCellAdapter. onCreateView picks a
 * layout from the "deviceType" string. For "MCS001" it then splits by firmware version tier: one
 * path works from the local FFT record, the other combines nameplate bytes, hourly vibration,
 * minutely temperature and device tags fetched through API. "MCS005" uses the gearbox record, and
 * any other type uses the generic record. Parsers write into the shared fields summary, items,
 * temperature, windingTemperature, line and xRms/yRms/zRms, so each render method must run after
 * the parsers that fill what it reads. Tapping the advanced row opens a vibration measurement
 * screen.
 */
package net.pelmevia.iot.app.main.tab.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;

public class DashboardFragment extends Fragment {
    /**
     * Device record from globals.getJsonData(). Parsers read hex strings from it by key
     * ("lastFFT", "getMotorData1", "getMotorData3", "minutely", "hourly", "gearbox", "generic"),
     * along with "fwVersion", "lastTemperature" and "lastAmbient".
     */
    org.json.JSONObject deviceData;
    /**
     * Read from deviceData in onCreateView and read again by the click listener to decide which
     * row position and which screen apply.
     */
    String deviceType;
    /**
     * Measured temperature as display text, "-" when unavailable. Set by parseMinutelyTemperature
     * and showLocalMotorDashboard, and converted in place to Fahrenheit by the render methods in
     * imperial mode.
     */
    String temperature;
    ListView listView;
    /**
     * Not assigned anywhere in this class; onDestroy acts on it only when it is non-null.
     */
    public bluetooth bluetooth;
    /**
     * Estimated winding temperature shown in the temperature row of the motor layout. It starts as
     * "-" and is replaced by parseMinutelyTemperature through estimateTemperature.
     */
    String windingTemperature = "-";
    /**
     * Production line tag. While it equals "loading", showMotorDashboard shows the loading text in
     * the unit cell and an empty value. loadDeviceTags sets the real tag, and both lookup
     * callbacks set "-" on a non-200 reply. The value is also the first key into the temperature
     * table in estimateTemperature.
     */
    String line = "loading";
    /**
     * Key/value bag passed between parsers and renderers. The motor parsers add "poles", "frame",
     * "frequency", "Xrms"/"Yrms"/"Zrms", "VibrationHour", "TemperatureHour" and "TemperatureDate".
     * The gearbox and generic renderers replace it with a new object before filling it.
     */
    org.json.JSONObject summary = new org.json.JSONObject();
    /**
     * Motor nameplate rows, each an object with "name", "value" and "unit". buildMotorDataItems
     * builds them and showMotorDashboard appends them after the fixed rows. The array stays empty
     * until buildMotorDataItems succeeds.
     */
    JSONArray items = new JSONArray();
    /**
     * Velocity RMS per axis. parseFftVibration sets these from the spectrum for
     * showLocalMotorDashboard; the other renderers overwrite them with parsed or converted values.
     */
    double xRms;
    double yRms;
    double zRms;
    /**
     * The Application object, cast in onCreateView. It supplies deviceData, the temperature table,
     * motor records, version tiers, stored strings and error reporting.
     */
    global_variables globals;

    /**
     * Turns each pair of hex digits into one byte, high digit first. "1A" gives (1 << 4) + 10 =
     * 26, and "FF" gives 255, stored as the signed byte -1. Upper and lower case both work because
     * Character.digit accepts either. A non-hex character makes Character.digit return -1, which
     * is folded into the byte without an error. An odd-length string throws
     * StringIndexOutOfBoundsException when the last pair is read.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the three acceleration spectra from the "lastFFT" record and stores their velocity
     * RMS in xRms, yRms and zRms. Header bytes 8 to 10 hold the sample rate and byte 11 the range
     * code. The axis blocks start at bytes 40, 2100 and 4160; each has a big-endian length at
     * block offsets 1 and 2 and little-endian 16-bit counts from offset 3. An exception while
     * decoding is reported through globals and leaves the three fields as they were.
     */
    public void parseFftVibration() {
        try {
            byte[] fftHexArr = hexToBytes(deviceData.getString("lastFFT"));
            // Read as a signed byte. The range codes compared below are all under 0x80, so a byte
            // of 0x80 or more becomes negative and falls to the default range.
            int rangeIdx = fftHexArr[11];
            // 24-bit big-endian value in hundredths of a hertz: bytes 0x00, 0x9C, 0x40 give 40000,
            // so 400.0. The masks stop bytes above 0x7F from sign-extending into the higher bits.
            float sampleRate = ((fftHexArr[8] & 0x000000FF) << 16 | (fftHexArr[9] & 0x000000FF) << 8 | (fftHexArr[10] & 0x000000FF)) / 100f;
            JSONArray xAxisPeaks = new JSONArray();
            JSONArray yAxisPeaks = new JSONArray();
            JSONArray zAxisPeaks = new JSONArray();
            byte[] xAxisFFTArr;
            byte[] yAxisFFTArr;
            byte[] zAxisFFTArr;
            // X Axis
            xAxisFFTArr = Arrays.copyOfRange(fftHexArr, 40, 2100);
            // Length in bytes of this axis's sample data, big-endian at record bytes 41 and 42.
            // For example, 0x08, 0x00 gives 2048 bytes, which is 1024 peaks.
            int xAxisFFTSize = ((xAxisFFTArr[1] & 0x000000FF) << 8 | (xAxisFFTArr[2] & 0x000000FF));
            // The second copy starts right after the three header bytes. copyOfRange zero-pads if
            // the declared length runs past the end of the record, so missing samples read as zero
            // counts.
            xAxisFFTArr = Arrays.copyOfRange(fftHexArr, 43, xAxisFFTSize + 43);
            // Each peak is two bytes, low byte first: 0x10, 0x27 gives 0x2710 = 10000 counts. An
            // odd length drops the last byte through the integer division.
            for (int x = 0; x < xAxisFFTSize / 2; x++) {
                xAxisPeaks.put(((xAxisFFTArr[(x * 2) + 1] & 0x000000FF) << 8) | (xAxisFFTArr[x * 2] & 0x000000FF));
            }

            //Y Axis
            yAxisFFTArr = Arrays.copyOfRange(fftHexArr, 2100, 4160);
            int yAxisFFTSize = ((yAxisFFTArr[1] & 0x000000FF) << 8 | (yAxisFFTArr[2] & 0x000000FF));
            yAxisFFTArr = Arrays.copyOfRange(fftHexArr, 2103, yAxisFFTSize + 2103);
            for (int x = 0; x < yAxisFFTSize / 2; x++) {
                yAxisPeaks.put(((yAxisFFTArr[(x * 2) + 1] & 0x000000FF) << 8) | (yAxisFFTArr[x * 2] & 0x000000FF));
            }

            //Z Axis
            zAxisFFTArr = Arrays.copyOfRange(fftHexArr, 4160, 6220);
            int zAxisFFTSize = ((zAxisFFTArr[1] & 0x000000FF) << 8 | (zAxisFFTArr[2] & 0x000000FF));
            zAxisFFTArr = Arrays.copyOfRange(fftHexArr, 4163, zAxisFFTSize + 4163);
            for (int x = 0; x < zAxisFFTSize / 2; x++) {
                zAxisPeaks.put(((zAxisFFTArr[(x * 2) + 1] & 0x000000FF) << 8) | (zAxisFFTArr[x * 2] & 0x000000FF));
            }

            // Maps the range code to a full-scale value. 0x4 gives 16, 0x8 gives 4, and 0xC keeps
            // the default 8. Every other code, including 0 or a negative byte, gives 2.
            int range = 8;
            if (rangeIdx == 0x4)
                range = 16;
            else if (rangeIdx == 0x8)
                range = 4;
            else if (rangeIdx != 0xC)
                range = 2;

            // Acceleration per count in mm/s2
            double aPP = (range * 9810f) / 32768f;

            // Frequency step between bins, the sample rate divided by 2048. At 400.0 Hz each bin
            // is about 0.195 Hz, so peak 100 sits near 19.53 Hz. A zero sample rate makes every
            // frequency zero.
            double FFT = sampleRate / 2048f;
            JSONArray xFFT = new JSONArray();
            // Peak i becomes frequency i × bin width and amplitude counts × aPP. For example,
            // 10000 counts at range 2 is about 5988 mm/s².
            for (int i = 0; i < xAxisPeaks.length(); i++) {
                org.json.JSONObject x = new org.json.JSONObject();
                x.put("frequency", i * FFT);
                double amp = xAxisPeaks.getInt(i) * aPP;
                x.put("amplitude", amp);
                xFFT.put(x);
            }
            // The per-axis result goes into the field, not into summary; showLocalMotorDashboard
            // formats the fields later.
            double rmsA = computeRms(xFFT);
            xRms = rmsA;
            JSONArray yFFT = new JSONArray();
            // Same conversion as X; the different put order has no effect on later lookups by key.
            for (int i = 0; i < yAxisPeaks.length(); i++) {
                org.json.JSONObject x = new org.json.JSONObject();
                double amp = yAxisPeaks.getInt(i) * aPP;
                x.put("amplitude", amp);
                x.put("frequency", i * FFT);
                yFFT.put(x);
            }
            double rmsB = computeRms(yFFT);
            yRms = rmsB;
            JSONArray zFFT = new JSONArray();
            for (int i = 0; i < zAxisPeaks.length(); i++) {
                org.json.JSONObject x = new org.json.JSONObject();
                double amp = zAxisPeaks.getInt(i) * aPP;
                x.put("amplitude", amp);
                x.put("frequency", i * FFT);
                zFFT.put(x);
            }
            double rmsC = computeRms(zFFT);
            zRms = rmsC;
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }
    }

    /**
     * Looks up devices whose "serialNumber" tag equals this record's "deviceId" and passes the
     * first match's "parentId" to loadDeviceTags. On a non-200 status it sets line to "-",
     * re-parses temperature with poles and frame "0", and re-renders the motor layout so the
     * loading marker goes away. onCreateView calls this before its own first render, so whichever
     * render runs last decides what the list shows.
     */
    public void loadParentId() {
        try {
            API.getInstance2().getDevicesByTag("serialNumber", deviceData.getString("deviceId"), new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject jsonObject) {
                    try {
                        if (jsonObject.getInt("statusCode") == HttpURLConnection.HTTP_OK) {
                            org.json.JSONArray response = jsonObject.getJSONObject("data").getJSONObject("devices").getJSONArray("items");
                            // Only the first item is used. An empty list makes getJSONObject(0)
                            // throw; the catch below only prints the trace, and line stays
                            // "loading" with no re-render.
                            org.json.JSONObject payload = response.getJSONObject(0);
                            String parentId = payload.getString("parentId");
                            loadDeviceTags(parentId);
                        } else {
                            line = "-";
                            // Without tags, the minutely record is still decoded again and the
                            // list re-rendered, now with line "-" instead of "loading".
                            parseMinutelyTemperature("0","0");
                            showMotorDashboard(summary,items);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the parent device and reads its "line", "poles" and "frame" tags; each is an array
     * and only element 0 is used. line is set before parseMinutelyTemperature runs because
     * estimateTemperature receives that field as its table key. If "poles" or "frame" is missing,
     * the catch only prints the trace, and line already holds the new tag without a re-render.
     */
    public void loadDeviceTags(String parentId) {
        try {
            API.getInstance2().getDevice(parentId, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject jsonObject) {
                    try {
                        if (jsonObject.getInt("statusCode") == HttpURLConnection.HTTP_OK) {
                            org.json.JSONObject response = jsonObject.getJSONObject("data");
                            org.json.JSONObject payload = response.getJSONObject("device").getJSONObject("tags");

                            line = payload.getJSONArray("line").getString(0);

                            String poles = payload.getJSONArray("poles").getString(0);
                            String frame = payload.getJSONArray("frame").getString(0);

                            parseMinutelyTemperature(poles,frame);
                            // Passes the fields themselves, now holding the refreshed
                            // "TemperatureHour" and "TemperatureDate" keys.
                            showMotorDashboard(summary,items);
                        } else {
                            line = "-";
                            parseMinutelyTemperature("0","0");
                            showMotorDashboard(summary,items);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the nameplate records "getMotorData1" and "getMotorData3" into display rows sorted
     * by name and stores them in items. It also puts the raw "frame" code, "frequency" and "poles"
     * strings into summary for onCreateView to pass on. Multi-byte values are big-endian and
     * masked to unsigned, and several are scaled and shown as "-" when zero. An exception is
     * reported and leaves items unchanged, with summary holding whatever keys were added before
     * the failure.
     */
    public void buildMotorDataItems() {
        try {
            byte[] getMotorData1HexArr = hexToBytes(deviceData.getString("getMotorData1"));
            byte[] getMotorData3HexArr = hexToBytes(deviceData.getString("getMotorData3"));

            JSONArray motorData = new JSONArray();
            org.json.JSONObject o = new org.json.JSONObject();

            org.json.JSONObject serviceFactor = new org.json.JSONObject();
            serviceFactor.put("name", getString(R.string.dashboard_efficiency));
            // Bytes 6 and 7 in tenths: 0x03, 0x84 is 900, shown as "90.0", and zero shows "-".
            // String.format uses the default locale, so the decimal separator may be a comma.
            int serviceFactorInt =  (((getMotorData1HexArr[6] & 0x000000FF) << 8) | (getMotorData1HexArr[7]) & 0x000000FF);
            String serviceFactorString = String.format("%.1f", (float) serviceFactorInt / 10);
            String a = "EfficiencyINt: " + String.valueOf(serviceFactorInt) + " byte6: " + String.format("%2x%2x",getMotorData1HexArr[6], getMotorData1HexArr[7]);
            Log.e("efficiency", a);
            serviceFactor.put("value", serviceFactorInt == 0 ? "-" : serviceFactorString);
            serviceFactor.put("unit", "");
            motorData.put(serviceFactor);

            org.json.JSONObject frame = new org.json.JSONObject();
            frame.put("name", getString(R.string.dashboard_frame));
            // Bytes 8 and 9 hold a frame code. The row shows the "description" of the motor record
            // whose "code" matches, while summary keeps the numeric code as text.
            int frameInt =  (((getMotorData1HexArr[8] & 0x000000FF) << 8) | (getMotorData1HexArr[9]) & 0x000000FF);
            String frameString = String.valueOf(frameInt);
            String b = "frameInt: " + String.valueOf(frameInt) + " byte8: " + String.format("%2x%2x",getMotorData1HexArr[8] << 8, getMotorData1HexArr[9]);
            Log.e("Frame", b);
            frame.put("value", globals.findMotorRecord("code", frameString).getString("description"));
            frame.put("unit", "");
            motorData.put(frame);
            summary.put("frame", frameString);

            org.json.JSONObject frequency = new org.json.JSONObject();
            frequency.put("name", getString(R.string.dashboard_frequency));
            // Frequency and poles come from the third record, bytes 3 and 4, each a single
            // unsigned byte from 0 to 255.
            String frequencyString = String.valueOf((getMotorData3HexArr[3]) & 0x000000FF);
            String c = " byte3: " + String.valueOf((getMotorData3HexArr[3]) & 0x000000FF) + " frequency: " + frequencyString;
            Log.e("Frequency", c);
            frequency.put("value", frequencyString);
            frequency.put("unit", "Hz");
            motorData.put(frequency);
            summary.put("frequency", frequencyString);

            org.json.JSONObject ipin = new org.json.JSONObject();
            ipin.put("name", getString(R.string.dashboard_ilin));
            // Bytes 10 and 11 in tenths, like efficiency: 65 gives "6.5".
            int ipInt =  (((getMotorData1HexArr[10] & 0x000000FF) << 8) | (getMotorData1HexArr[11] & 0x000000FF));
            String ipString = String.format("%.1f", (float) ipInt / 10);
            String d = "ipInt: " + String.valueOf(ipInt) + " byte10: " + String.format("%2x%2x",getMotorData1HexArr[10] << 8, getMotorData1HexArr[11]);
            Log.e("Ipin", d);
            ipin.put("value", ipInt == 0 ? "-" : ipString);
            ipin.put("unit", "");
            motorData.put(ipin);

            org.json.JSONObject Poles = new org.json.JSONObject();
            Poles.put("name", getString(R.string.dashboard_polarity));
            int PolesInt =  (getMotorData3HexArr[4]) & 0x000000FF;
            String PoleString = String.valueOf(PolesInt);
            String e = "PolesInt: " + String.valueOf(PolesInt) + " byte4: " + String.valueOf(getMotorData3HexArr[4]);
            Log.e("Poles", e);
            Poles.put("value", PoleString);
            Poles.put("unit", "");
            motorData.put(Poles);
            summary.put("poles", PoleString);

            org.json.JSONObject Power = new org.json.JSONObject();
            Power.put("name", getString(R.string.dashboard_power));
            // 24-bit value in hundredths of a kilowatt from bytes 12 to 14: 0x00, 0x05, 0xDC is
            // 1500, shown as "15.0" kW.
            int PowerInt =  (((getMotorData1HexArr[12] & 0x000000FF) << 16) | ((getMotorData1HexArr[13] & 0x000000FF) << 8) | (getMotorData1HexArr[14] & 0x000000FF));
            String PowerString = String.format("%.1f", (float) PowerInt / 100);
            Power.put("value", PowerInt == 0 ? "-" : PowerString);
            Power.put("unit", "kW");
            motorData.put(Power);

            org.json.JSONObject PowerFactor = new org.json.JSONObject();
            PowerFactor.put("name", getString(R.string.dashboard_powerfactor));
            // Byte 15 in hundredths: 85 shows "0.85", and zero shows "-".
            float PowerFactorInt =  ((getMotorData1HexArr[15]) & 0x000000FF);
            String PowerFactorString = String.format("%.2f", PowerFactorInt / 100);
            PowerFactor.put("value", PowerFactorInt == 0 ? "-" : PowerFactorString);
            PowerFactor.put("unit", "");
            motorData.put(PowerFactor);

            org.json.JSONObject ThermalCLass = new org.json.JSONObject();
            ThermalCLass.put("name", getString(R.string.dashboard_thermalclass));
            // %c prints byte 16 as the character with that code, so 70 shows "F"; a zero byte
            // shows "-".
            String ThermalCLassString = String.format("%c", (int) (getMotorData1HexArr[16] & 0x000000FF));
            int ThermalCLassInt =  (getMotorData1HexArr[16]) & 0x000000FF;
            String c2 = "ThermalCLass: " + ThermalCLassString;
            Log.e("e", c2);
            ThermalCLass.put("value", ThermalCLassInt == 0? "-" : ThermalCLassString);
            ThermalCLass.put("unit", "");
            motorData.put(ThermalCLass);

            org.json.JSONObject Voltage = new org.json.JSONObject();
            Voltage.put("name", getString(R.string.dashboard_motorvoltage));
            // Bytes 17 and 18 as whole volts. Unlike the scaled values, zero is shown as "0"
            // rather than "-".
            int VoltageInt =  (((getMotorData1HexArr[17] & 0x000000FF) << 8) | (getMotorData1HexArr[18] & 0x000000FF));
            String VoltageString = String.valueOf(VoltageInt);
            Voltage.put("value", VoltageString);
            Voltage.put("unit", "V");
            motorData.put(Voltage);

            org.json.JSONObject MotorServiceFactor = new org.json.JSONObject();
            MotorServiceFactor.put("name", getString(R.string.dashboard_servicefactor));
            // Bytes 3 to 5 as a 24-bit value in hundredths: 115 shows "1.15".
            int MotorServiceFactorInt =  (((getMotorData1HexArr[3] & 0x000000FF) << 16) | ((getMotorData1HexArr[4] & 0x000000FF) << 8) | (getMotorData1HexArr[5] & 0x000000FF));
            String MotorServiceFactorString = String.format("%.2f", (float) MotorServiceFactorInt / 100);
            MotorServiceFactor.put("value", MotorServiceFactorInt == 0 ? "-" : MotorServiceFactorString);
            MotorServiceFactor.put("unit", "");
            motorData.put(MotorServiceFactor);


            // Sort by name
            for (int i = 0; i < motorData.length(); i++) {
                for (int j = i+1; j < motorData.length(); j++) {
                    int index = motorData.getJSONObject(i).getString("name").compareTo(motorData.getJSONObject(j).getString("name"));
                    if (index > 0) {
                        org.json.JSONObject temp = motorData.getJSONObject(i);
                        motorData.put(i, motorData.getJSONObject(j));
                        motorData.put(j, temp);
                    }
                }
            }

            // The field is replaced only after every row has decoded, so a failure above leaves
            // the earlier list in place.
            items = motorData;
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }


    }

    // Velocity RMS from the acceleration spectrum, skipping the first 10 bins
    public double computeRms(JSONArray fft) {
        try {
            double sum = 0.0;
            for (int i = 10; i < fft.length(); i++) {
                org.json.JSONObject jsonPeak = fft.getJSONObject(i);
                double ai = jsonPeak.getDouble("amplitude");
                double fi = jsonPeak.getDouble("frequency");
                double value = ai / fi;
                sum += value * value;
            }
            return Math.sqrt(sum) / (Math.sqrt(2) * 2 * Math.PI);
        } catch (Exception e) {
            // A missing key or bad entry is reported, and the method falls through to return 0.0.
            globals.reportError(getContext(), e.toString());
        }
        return 0.0;
    }

    /**
     * Estimates winding temperature from the last measured temperature (temp1) and the ambient
     * (temp2) in deviceData. The temperature table from globals is JSON keyed by line, then frame,
     * then poles. The value found there, times loadFactor, divided by 60 gives t, which weights
     * two exponential correction steps. Any failure, such as a missing table key, returns temp1
     * with one decimal, which is 0 if "lastTemperature" itself could not be read.
     */
    public String estimateTemperature(String poles, String frame, String line, float loadFactor) {
        float temp1 = 0.0f;
        try {
            temp1 = Float.valueOf(deviceData.getString("lastTemperature"));
            float temp2 = Float.valueOf(deviceData.getString("lastAmbient"));
            org.json.JSONObject temperatureTable = new org.json.JSONObject(globals.getTemperatureTable());
            org.json.JSONObject temp = temperatureTable.getJSONObject(line).getJSONObject(frame);
            // t grows with the table value and the load: a table value of 120 at load factor 0.75
            // gives t = 1.5.
            double t = temp.getDouble(poles) * loadFactor / 60d;

            double A2 = 1.62884445099728;
            double B2 = 0.728655492725955;
            double T2 = 0.961498159454094;

            double A3 = 1.76476655420553;
            double B3 = 0.85954325142596;
            double T3 = 0.616203692074457;

            // At t = 0 with temp1 50 and temp2 25, temp22 = 25 − 25 × 2.3575 ≈ −33.94 and temp33 =
            // 50 + 83.94 / 2.6243 ≈ 81.98, returned as "82.0". As t grows the exponentials fade
            // and only B2 and B3 remain, giving about 6.78 and then 100.3 for the same inputs.
            double temp22 = temp2 + (temp2 - temp1) * (A2 * Math.exp(-t * T2) + B2);
            double temp33 = temp1 + (temp1 - temp22) / (A3 * Math.exp(-t * T3) + B3);

            // Default-locale formatting may produce a comma; showMotorDashboard replaces it with a
            // dot before parsing for the Fahrenheit conversion.
            String strdouble = String.format("%.1f", temp33);

            String a = "temp: " + strdouble;
            Log.e("temp", a);

            return strdouble;
        } catch (Exception e) {
            return String.format("%.1f", temp1);
        }
    }

    /**
     * Decodes the "gearbox" record into temperature, three velocity RMS values, three acceleration
     * RMS values and the time of the reading, then shows ten rows in a fixed order. When the
     * record is null or absent, every value is "-". Row positions matter, because index 8 is the
     * advanced row the click listener opens. Errors are reported through globals and leave the
     * previous adapter in place.
     */
    public void showGearboxDashboard() {

        // A fresh object, so keys written by another layout do not show up in this one.
        summary = new org.json.JSONObject();

        try {
            float Xrms = -1;
            float Yrms = -1;
            float Zrms = -1;
            float AXrms = -1;
            float AYrms = -1;
            float AZrms = -1;
            float temperature = -1;
            if (!deviceData.isNull("gearbox")) {
                byte[] hexArr = hexToBytes(deviceData.getString("gearbox"));
                // %2x prints each byte as hex digits, so the byte 0x23 becomes "23". The date and
                // time fields are therefore parsed as if each byte held two decimal digits. Values
                // below 0x10 are padded with a space, not a zero.
                String dayStr = String.format("%2x", hexArr[86]);
                String monthStr = String.format("%2x", hexArr[87]);
                String yearStr = String.format("%2x", hexArr[88]);
                String hourStr = String.format("%2x", hexArr[89]);
                String minuteStr = String.format("%2x", hexArr[90]);

                // Acceleration words are little-endian at bytes 4 to 9 and divided by 4095, so
                // 4095 counts shows 1.000 in the g column.
                AXrms = ((hexArr[5] & 0x000000FF) << 8 | (hexArr[4] & 0x000000FF)) / (float) 4095;

                AYrms = ((hexArr[7] & 0x000000FF) << 8 | (hexArr[6] & 0x000000FF)) / (float) 4095;

                AZrms = ((hexArr[9] & 0x000000FF) << 8 | (hexArr[8] & 0x000000FF)) / (float) 4095;

                // Velocity words at bytes 10 to 15 are divided by 511: 1022 counts gives 2.000.
                Xrms = ((hexArr[11] & 0x000000FF) << 8 | (hexArr[10] & 0x000000FF)) / (float) 511;

                Yrms = ((hexArr[13] & 0x000000FF) << 8 | (hexArr[12] & 0x000000FF)) / (float) 511;

                Zrms = ((hexArr[15] & 0x000000FF) << 8 | (hexArr[14] & 0x000000FF)) / (float) 511;

                // Little-endian word at bytes 25 and 26 in tenths of a degree, made signed by the
                // check below. 0x9C, 0xFF is 65436, which becomes −100 and shows "-10.0".
                temperature = (hexArr[26] & 0x000000FF) << 8 | (hexArr[25] & 0x000000FF);

                if (temperature >= 32768) {
                    temperature -= 65536f;
                }

                String Xrms_mms;
                String Yrms_mms;
                String Zrms_mms;
                String AXrms_mms;
                String AYrms_mms;
                String AZrms_mms;
                String Temperature_C;

                AXrms_mms = String.format("%.3f", AXrms);
                AYrms_mms = String.format("%.3f", AYrms);
                AZrms_mms = String.format("%.3f", AZrms);
                Xrms_mms = String.format("%.3f", Xrms);
                Yrms_mms = String.format("%.3f", Yrms);
                Zrms_mms = String.format("%.3f", Zrms);
                Temperature_C = String.format("%.1f", temperature / 10);

                if (Float.valueOf(Xrms) == null)
                    Xrms_mms = "-";
                if (Float.valueOf(Yrms) == null)
                    Yrms_mms = "-";
                if (Float.valueOf(Zrms) == null)
                    Zrms_mms = "-";
                if (Float.valueOf(AXrms) == null)
                    AXrms_mms = "-";
                if (Float.valueOf(AYrms) == null)
                    AYrms_mms = "-";
                if (Float.valueOf(AZrms) == null)
                    AZrms_mms = "-";
                if (Float.valueOf(temperature) == null)
                    Temperature_C = "-";

                summary.put("Xrms", Xrms_mms);
                summary.put("Yrms", Yrms_mms);
                summary.put("Zrms", Zrms_mms);
                summary.put("AXrms", AXrms_mms);
                summary.put("AYrms", AYrms_mms);
                summary.put("AZrms", AZrms_mms);
                summary.put("Temperature", Temperature_C);

                // Converts the reading time from GMT to the device's zone. The string is parsed as
                // GMT, and Calendar.getInstance() then reads hour and minute in the default zone.
                // A 14:05 GMT reading on a device at UTC+2 gives hr 16 and min 5. Reparsing
                // through "HH:mm" prints that as "16:05", with the leading zero restored.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yy", Locale.getDefault());
                String old = hourStr + ":" + minuteStr + " " + dayStr + "/" + monthStr + "/" + yearStr;
                Log.e("Hour before change", old);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                // SimpleDateFormat is lenient by default, so an out-of-range field such as month
                // 13 rolls over instead of failing. Text that does not fit the pattern throws
                // ParseException, which is caught below.
                Date d = sdf.parse(old);
                String modifiedDate = sdf.format(d);
                Log.e("Hour after change", modifiedDate);


                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                int hr = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);

                sdf = new SimpleDateFormat("HH:mm");
                d = sdf.parse(String.valueOf(hr) + ":" + String.valueOf(min));

                String hourFormatted = sdf.format(d);

                summary.put("GearboxHour", hourFormatted);
            } else {
                // No record, so every value is "-". The empty hour goes under "GenericHour", and
                // the names row reads "GearboxHour" with optString, which returns "" for the
                // absent key and leaves the last-update row blank.
                summary.put("Xrms", "-");
                summary.put("Yrms", "-");
                summary.put("Zrms", "-");
                summary.put("AXrms", "-");
                summary.put("AYrms", "-");
                summary.put("AZrms", "-");
                summary.put("Temperature", "-");
                summary.put("GenericHour", "");
            }


            // Ten rows in order: sensor header, temperature, three velocity axes, three
            // acceleration axes, the advanced row at index 8, and the last-update text. The units
            // and values lists below must have the same count in the same order.
            ArrayList<String> names = new ArrayList<>();
            names.add(getString(R.string.dashboard_sensor));
            names.add(getString(R.string.dashboard_temperature));
            names.add(getString(R.string.dashboard_axial));
            names.add(getString(R.string.dashboard_radial));
            names.add(getString(R.string.dashboard_vertical));
            names.add(getString(R.string.dashboard_aaxial));
            names.add(getString(R.string.dashboard_aradial));
            names.add(getString(R.string.dashboard_avertical));
            names.add(getString(R.string.dashboard_advanced));
            names.add(!summary.optString("GearboxHour").equals("") ? (getString(R.string.gateway_dashboard_last_update) + " " + summary.optString("GearboxHour")) : "");


            // Unit system stored under "systemOfMeasurement" in the "User" preferences. Any value
            // other than "IMPERIAL", including the "METRIC" default, keeps metric units.
            SharedPreferences sp = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
            String systemOfMeasurement = sp.getString("systemOfMeasurement", "METRIC");

            ArrayList<String> units = new ArrayList<>();
            if (systemOfMeasurement.equals("IMPERIAL")) {
                if (!deviceData.isNull("gearbox")) {
                    // Commas from default-locale formatting become dots before parsing. Each
                    // velocity is multiplied by 0.03937 and √2, so 1.000 becomes 0.056;
                    // acceleration stays in g. The converted numbers are also left in the xRms,
                    // yRms and zRms fields.
                    xRms = Double.parseDouble(summary.getString("Xrms").replace(",", ".")) * 0.03937f * Math.sqrt(2);
                    String a = String.format("%.3f", xRms);
                    summary.put("Xrms", a);

                    yRms = Double.parseDouble(summary.getString("Yrms").replace(",", ".")) * 0.03937f * Math.sqrt(2);
                    String b = String.format("%.3f", yRms);
                    summary.put("Yrms", b);

                    zRms = Double.parseDouble(summary.getString("Zrms").replace(",", ".")) * 0.03937f * Math.sqrt(2);
                    String c = String.format("%.3f", zRms);
                    summary.put("Zrms", c);

                    // Celsius to Fahrenheit: 25.0 becomes 77.0. The "-" placeholders from the
                    // no-record branch are not parsed, because this block is skipped in that case.
                    temperature = Float.parseFloat(summary.getString("Temperature").replace(",", ".")) * 9 / 5f + 32;
                    String d = String.format("%.1f", temperature);
                    summary.put("Temperature", d);
                }
                units.add("");
                units.add("\u00baF");
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add("g");
                units.add("g");
                units.add("g");
                units.add("");
            } else {
                units.add("");
                units.add("\u00baC");
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add("g");
                units.add("g");
                units.add("g");
                units.add("");
            }
            // Tenth unit, for the last-update row.
            units.add("");

            ArrayList<String> values = new ArrayList<>();
            values.add("");
            values.add(summary.getString("Temperature"));
            values.add(summary.getString("Xrms"));
            values.add(summary.getString("Yrms"));
            values.add(summary.getString("Zrms"));
            values.add(summary.getString("AXrms"));
            values.add(summary.getString("AYrms"));
            values.add(summary.getString("AZrms"));
            values.add("");
            values.add("");


            // The adapter gets the version tier of "fwVersion" and the type "MCS005". Any
            // exception, including a missing "fwVersion", is reported and no new adapter is set.
            DashboardCellAdapter customCellAdapter = new DashboardCellAdapter(getActivity(), names, values, units, globals.getVersionTier(deviceData.getString("fwVersion")), "MCS005");
            listView.setAdapter(customCellAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }
    }

    /**
     * Same flow as showGearboxDashboard, but for the "generic" record, with all words
     * little-endian: time at bytes 3 to 7, acceleration at 8 to 13, velocity at 14 to 19 and
     * temperature at 20 and 21. onCreateView routes every device type other than "MCS001" and
     * "MCS005" here.
     */
    public void showGenericDashboard() {

        summary = new org.json.JSONObject();

        try {
            float Xrms = -1;
            float Yrms = -1;
            float Zrms = -1;
            float AXrms = -1;
            float AYrms = -1;
            float AZrms = -1;
            float temperature = -1;
            if (!deviceData.isNull("generic")) {
                byte[] hexArr = hexToBytes(deviceData.getString("generic"));
                String dayStr = String.format("%2x", hexArr[3]);
                String monthStr = String.format("%2x", hexArr[4]);
                String yearStr = String.format("%2x", hexArr[5]);
                String hourStr = String.format("%2x", hexArr[6]);
                String minuteStr = String.format("%2x", hexArr[7]);

                // Acceleration scales linearly so that the full 65535 counts is 11.3137; 32768
                // counts gives about 5.657.
                AXrms = 11.3137f * ((hexArr[9] & 0xff) << 8 | (hexArr[8] & 0xff)) / 65535;

                AYrms = 11.3137f * ((hexArr[11] & 0xff) << 8 | (hexArr[10] & 0xff)) / 65535;

                AZrms = 11.3137f * ((hexArr[13] & 0xff) << 8 | (hexArr[12] & 0xff)) / 65535;

                // Velocity uses the same scheme with full scale 650, so 6553 counts gives about
                // 64.995.
                Xrms = 650f * ((hexArr[15] & 0xff) << 8 | (hexArr[14] & 0xff)) / 65535;

                Yrms = 650f * ((hexArr[17] & 0xff) << 8 | (hexArr[16] & 0xff)) / 65535;

                Zrms = 650f * ((hexArr[19] & 0xff) << 8 | (hexArr[18] & 0xff)) / 65535;

                // Signed tenths as in the gearbox record: bytes 0xFA, 0x00 give 250, shown as
                // "25.0".
                temperature = (hexArr[21] & 0xff) << 8 | (hexArr[20] & 0xff);

                if (temperature >= 32768) {
                    temperature -= 65536f;
                }

                String Xrms_mms;
                String Yrms_mms;
                String Zrms_mms;
                String AXrms_mms;
                String AYrms_mms;
                String AZrms_mms;
                String Temperature_C;

                AXrms_mms = String.format("%.3f", AXrms);
                AYrms_mms = String.format("%.3f", AYrms);
                AZrms_mms = String.format("%.3f", AZrms);
                Xrms_mms = String.format("%.3f", Xrms);
                Yrms_mms = String.format("%.3f", Yrms);
                Zrms_mms = String.format("%.3f", Zrms);
                Temperature_C = String.format("%.1f", temperature / 10);

                if (Float.valueOf(Xrms) == null)
                    Xrms_mms = "-";
                if (Float.valueOf(Yrms) == null)
                    Yrms_mms = "-";
                if (Float.valueOf(Zrms) == null)
                    Zrms_mms = "-";
                if (Float.valueOf(AXrms) == null)
                    AXrms_mms = "-";
                if (Float.valueOf(AYrms) == null)
                    AYrms_mms = "-";
                if (Float.valueOf(AZrms) == null)
                    AZrms_mms = "-";
                if (Float.valueOf(temperature) == null)
                    Temperature_C = "-";

                summary.put("Xrms", Xrms_mms);
                summary.put("Yrms", Yrms_mms);
                summary.put("Zrms", Zrms_mms);
                summary.put("AXrms", AXrms_mms);
                summary.put("AYrms", AYrms_mms);
                summary.put("AZrms", AZrms_mms);
                summary.put("Temperature", Temperature_C);

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yy", Locale.getDefault());
                String old = hourStr + ":" + minuteStr + " " + dayStr + "/" + monthStr + "/" + yearStr;
                Log.e("Hour before change", old);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                Date d = sdf.parse(old);
                String modifiedDate = sdf.format(d);
                Log.e("Hour after change", modifiedDate);


                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                int hr = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);

                sdf = new SimpleDateFormat("HH:mm");
                d = sdf.parse(String.valueOf(hr) + ":" + String.valueOf(min));

                String hourFormatted = sdf.format(d);

                summary.put("GenericHour", hourFormatted);
            } else {
                summary.put("Xrms", "-");
                summary.put("Yrms", "-");
                summary.put("Zrms", "-");
                summary.put("AXrms", "-");
                summary.put("AYrms", "-");
                summary.put("AZrms", "-");
                summary.put("Temperature", "-");
                summary.put("GenericHour", "");
            }

            ArrayList<String> names = new ArrayList<>();
            names.add(getString(R.string.dashboard_sensor));
            names.add(getString(R.string.dashboard_temperature));
            names.add(getString(R.string.dashboard_axial));
            names.add(getString(R.string.dashboard_radial));
            names.add(getString(R.string.dashboard_vertical));
            names.add(getString(R.string.dashboard_aaxial));
            names.add(getString(R.string.dashboard_aradial));
            names.add(getString(R.string.dashboard_avertical));
            names.add(getString(R.string.dashboard_advanced));
            // Both branches above store "GenericHour", so getString finds the key whether or not
            // the record exists.
            names.add(!summary.getString("GenericHour").equals("") ? (getString(R.string.gateway_dashboard_last_update) + " " + summary.getString("GenericHour")) : "");

            SharedPreferences sp = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
            String systemOfMeasurement = sp.getString("systemOfMeasurement", "METRIC");

            ArrayList<String> units = new ArrayList<>();
            if (systemOfMeasurement.equals("IMPERIAL")) {
                if (!deviceData.isNull("generic")) {
                    xRms = Double.parseDouble(summary.getString("Xrms").replace(",", ".")) * 0.03937f * Math.sqrt(2);
                    String a = String.format("%.3f", xRms);
                    summary.put("Xrms", a);

                    yRms = Double.parseDouble(summary.getString("Yrms").replace(",", ".")) * 0.03937f * Math.sqrt(2);
                    String b = String.format("%.3f", yRms);
                    summary.put("Yrms", b);

                    zRms = Double.parseDouble(summary.getString("Zrms").replace(",", ".")) * 0.03937f * Math.sqrt(2);
                    String c = String.format("%.3f", zRms);
                    summary.put("Zrms", c);

                    temperature = Float.parseFloat(summary.getString("Temperature").replace(",", ".")) * 9 / 5f + 32;
                    String d = String.format("%.1f", temperature);
                    summary.put("Temperature", d);
                }
                units.add("");
                units.add("\u00baF");
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add("g");
                units.add("g");
                units.add("g");
                units.add("");
            } else {
                units.add("");
                units.add("\u00baC");
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add("g");
                units.add("g");
                units.add("g");
                units.add("");
            }
            units.add("");

            ArrayList<String> values = new ArrayList<>();
            values.add("");
            values.add(summary.getString("Temperature"));
            values.add(summary.getString("Xrms"));
            values.add(summary.getString("Yrms"));
            values.add(summary.getString("Zrms"));
            values.add(summary.getString("AXrms"));
            values.add(summary.getString("AYrms"));
            values.add(summary.getString("AZrms"));
            values.add("");
            values.add("");


            // "MCS002" is passed as the type for every device routed here.
            DashboardCellAdapter customCellAdapter = new DashboardCellAdapter(getActivity(), names, values, units, globals.getVersionTier(deviceData.getString("fwVersion")), "MCS002");
            listView.setAdapter(customCellAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }
    }

    /**
     * Renders the motor layout from summary, items and the shared temperature fields. The fixed
     * rows are sensor, temperature, three velocity axes, the advanced row at index 5, a
     * measurement-time line and the motor header; the sorted items follow. The parameters shadow
     * the fields of the same names, and every caller shown passes the fields themselves.
     */
    public void showMotorDashboard(org.json.JSONObject summary, JSONArray items) {
        String time = "";
        try {
            // Drops the keys buildMotorDataItems added for parseMinutelyTemperature; they are not
            // displayed.
            summary.remove("poles");
            summary.remove("frequency");
            summary.remove("frame");

            ArrayList<String> names = new ArrayList<>();
            try {
                // The time line is built only when a minutely record or an ambient value exists.
                // If a key it needs is missing, the inner catch leaves time as "", because the
                // string is assigned only after the whole concatenation succeeds.
                if (!deviceData.isNull("minutely") || !deviceData.isNull("lastAmbient")) {
                    // With hourly vibration data the line also gives "VibrationHour"; otherwise it
                    // shows only the temperature time and date.
                    if (!deviceData.isNull("hourly")) {
                        time = getString(R.string.dashboard_temperature_performed_at) + " " + summary.getString("TemperatureHour") + " " + getString(R.string.dashboard_vibration_performed_at) + " " + summary.getString("VibrationHour") + " " + getString(R.string.dashboard_on_string) + " " + summary.getString("TemperatureDate");
                    } else {
                        time = getString(R.string.dashboard_temperature_performed_at) + " " + summary.getString("TemperatureHour") + " " + getString(R.string.dashboard_on_string) + " " + summary.getString("TemperatureDate");
                    }
                }
            } catch (Exception e) {}

            names.add(getString(R.string.dashboard_sensor));
            names.add(getString(R.string.dashboard_temperature_motor));
            names.add(getString(R.string.dashboard_axial));
            names.add(getString(R.string.dashboard_radial));
            names.add(getString(R.string.dashboard_vertical));
            names.add(getString(R.string.dashboard_advanced));
            names.add(time);
            names.add(getString(R.string.dashboard_motor));

            ArrayList<String> units = new ArrayList<>();

            // getString throws if parseHourlyVibration did not store these keys, and the outer
            // catch then skips the whole render.
            String Xrms = summary.getString("Xrms");
            String Yrms = summary.getString("Yrms");
            String Zrms = summary.getString("Zrms");

            SharedPreferences sp = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
            String systemOfMeasurement = sp.getString("systemOfMeasurement", "METRIC");

            if(systemOfMeasurement.equals("IMPERIAL")){
                // The strings are parsed only when an hourly record exists, since otherwise they
                // hold "-". parseHourlyVibration already replaced commas, so parseDouble accepts
                // them.
                if(!deviceData.isNull("hourly")){
                    if(!Xrms.equals(null)){
                        xRms = Double.parseDouble(summary.getString("Xrms"))*0.03937f*Math.sqrt(2);
                        Xrms = String.format("%.3f", xRms);
                    }
                    if(!Yrms.equals(null)){
                        yRms = Double.parseDouble(summary.getString("Yrms"))*0.03937f*Math.sqrt(2);
                        Yrms = String.format("%.3f", yRms);
                    }
                    if(!Zrms.equals(null)){
                        zRms = Double.parseDouble(summary.getString("Zrms"))*0.03937f*Math.sqrt(2);
                        Zrms = String.format("%.3f", zRms);
                    }
                }

                // These conversions rewrite the shared fields in place, so a second call without a
                // fresh parse would convert an already converted value. Each caller shown runs
                // parseMinutelyTemperature right before calling this.
                if(!temperature.equals("-")){
                    temperature = temperature.replace(",",".");
                    temperature = String.format("%.1f",Float.parseFloat(temperature)*9/5f + 32);
                }

                if(!windingTemperature.equals("-")){
                    windingTemperature = windingTemperature.replace(",",".");
                    windingTemperature = String.format("%.1f",Float.parseFloat(windingTemperature)*9/5f + 32);
                }

                units.add("");
                // While line is still "loading", the temperature unit cell shows the loading text
                // and its value cell below stays empty.
                units.add(line.equals("loading") ? getString(R.string.more_loading) : "\u00baF");
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add("");
                units.add("");
                units.add("");
            } else {
                // Metric values are stored in the fields as parsed, with no scaling.
                if (!deviceData.isNull("hourly")) {
                    xRms = Double.parseDouble(summary.getString("Xrms"));
                    yRms = Double.parseDouble(summary.getString("Yrms"));
                    zRms = Double.parseDouble(summary.getString("Zrms"));
                }

                units.add("");
                units.add(line.equals("loading") ? getString(R.string.more_loading) : "\u00baC");
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add("");
                units.add("");
                units.add("");
            }

            // Eight values matching the eight fixed names; only the temperature and axis rows
            // carry data.
            ArrayList<String> values = new ArrayList<>();
            values.add("");
            if(line.equals("loading"))
                values.add("");
            else
                values.add(windingTemperature);
            values.add(Xrms);
            values.add(Yrms);
            values.add(Zrms);
            values.add("");
            values.add("");
            values.add("");

            // Sort by name
            for (int i = 0; i < items.length(); i++) {
                for (int j = i+1; j < items.length(); j++) {
                    int index = items.getJSONObject(i).getString("name").compareTo(items.getJSONObject(j).getString("name"));
                    if (index > 0) {
                        org.json.JSONObject temp = items.getJSONObject(i);
                        items.put(i, items.getJSONObject(j));
                        items.put(j, temp);
                    }
                }
            }

            // Each item adds exactly one name, value and unit, keeping the three lists the same
            // length.
            for (int i = 0; i < items.length(); i++) {
                names.add(items.getJSONObject(i).getString("name"));
                values.add(items.getJSONObject(i).getString("value"));
                units.add(items.getJSONObject(i).getString("unit"));
            }

            // A new adapter replaces any earlier one, so the latest render is what the list shows.
            DashboardCellAdapter customCellAdapter = new DashboardCellAdapter(getActivity(), names, values, units, globals.getVersionTier(deviceData.getString("fwVersion")), "MCS001");
            listView.setAdapter(customCellAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }
    }

    /**
     * Renders the motor layout for firmware tiers 0 to 2. Nameplate data comes from
     * "getMotorData1" alone, at offsets that differ from those in buildMotorDataItems. Axis values
     * are the spectrum RMS that parseFftVibration left in xRms, yRms and zRms, so it must run
     * after that method. The fixed rows are sensor, temperature, three axes, the advanced row at
     * index 5 and the motor header, followed by nine nameplate rows sorted by name. The measured
     * temperature is shown directly, without a winding estimate.
     */
    public void showLocalMotorDashboard() {
        try {
            byte[] getMotorData1HexArr = hexToBytes(deviceData.getString("getMotorData1"));
            // Service factor, bytes 3 to 5 in hundredths, as in buildMotorDataItems; zero shows
            // "-".
            int serviceFactorInt =  (((getMotorData1HexArr[3] & 0x000000FF) << 16) | ((getMotorData1HexArr[4] & 0x000000FF) << 8) | (getMotorData1HexArr[5] & 0x000000FF));
            String serviceFactorString = String.format("%.2f", (float) serviceFactorInt / 100);
            serviceFactorString = serviceFactorInt == 0 ? "-" : serviceFactorString;

            // Efficiency, bytes 6 and 7 in tenths: 900 shows "90.0".
            int serviceFactorInt1 =  (((getMotorData1HexArr[6] & 0x000000FF) << 8) | (getMotorData1HexArr[7]) & 0x000000FF);
            String serviceFactorString1 = String.format("%.1f", (float) serviceFactorInt1 / 10);

            String a1 = "EfficiencyINt: " + String.valueOf(serviceFactorInt1) + " byte6: " + String.format("%2x%2x",getMotorData1HexArr[6], getMotorData1HexArr[7]);
            Log.d("efficiency", a1);
            serviceFactorString1 = serviceFactorInt1 == 0 ? "-" : serviceFactorString1;

            int frameInt =  (((getMotorData1HexArr[8] & 0x000000FF) << 8) | (getMotorData1HexArr[9]) & 0x000000FF);
            String frameString = String.valueOf(frameInt);

            // Frequency is byte 10 and poles is byte 13 of this record. Both are printed with
            // String.valueOf on the signed byte, so their range is −128 to 127.
            String frequencyString = String.valueOf(getMotorData1HexArr[10]);

            // Bytes 11 and 12 in tenths; zero shows "-".
            int ipInt =  (((getMotorData1HexArr[11] & 0x000000FF) << 8) | (getMotorData1HexArr[12] & 0x000000FF));
            String ipString = String.format("%.1f", (float) ipInt / 10);
            ipString = ipInt == 0 ? "-" : ipString;

            String PoleString = String.valueOf(getMotorData1HexArr[13]);

            // Power here is 32-bit, bytes 14 to 17, in hundredths of a kilowatt: 0x00, 0x00, 0x05,
            // 0xDC gives "15.0".
            int PowerInt1 =  (((getMotorData1HexArr[14] & 0x000000FF) << 24) | ((getMotorData1HexArr[15] & 0x000000FF) << 16) | ((getMotorData1HexArr[16] & 0x000000FF) << 8) | (getMotorData1HexArr[17] & 0x000000FF));
            String PowerString1 = String.format("%.1f", (float) PowerInt1 / 100);
            PowerString1 = PowerInt1 == 0 ? "-" : PowerString1;

            // Byte 18 in hundredths, read as signed because it is not masked: 85 shows "0.85".
            int PowerFactorInt =  (getMotorData1HexArr[18]);
            String PowerFactorString = String.format("%.2f", (float) PowerFactorInt / 100);
            PowerFactorString = PowerFactorInt == 0 ? "-" : PowerFactorString;

            // Thermal class spans bytes 19 and 20, and %c prints the 16-bit value as one
            // character, so 0x00, 0x46 shows "F". A zero value shows "-".
            int ThermalCLassInt =  (((getMotorData1HexArr[19] & 0x000000FF) << 8) | (getMotorData1HexArr[20] & 0x000000FF));
            String ThermalCLassString = String.format("%c", ThermalCLassInt);
            String b1 = "ThermalCLass: " + ThermalCLassString;
            Log.e("e",b1);
            ThermalCLassInt = ((getMotorData1HexArr[19] & 0x000000FF) << 8) | (getMotorData1HexArr[20] & 0x000000FF);
            ThermalCLassString = ThermalCLassInt == 0 ? "-" : ThermalCLassString;

            // Voltage in whole volts from bytes 21 and 22.
            int VoltageInt =  (((getMotorData1HexArr[21] & 0x000000FF) << 8) | (getMotorData1HexArr[22] & 0x000000FF));
            String VoltageString = String.valueOf(VoltageInt);

            // The raw "lastTemperature" string becomes the displayed temperature, and the winding
            // estimate is cleared because this layout does not compute one.
            temperature = deviceData.getString("lastTemperature");
            windingTemperature = "-";

            ArrayList<String> names = new ArrayList<>();
            names.add(getString(R.string.dashboard_sensor));

            names.add(getString(R.string.dashboard_temperature));
            names.add(getString(R.string.dashboard_axial));
            names.add(getString(R.string.dashboard_radial));
            names.add(getString(R.string.dashboard_vertical));
            names.add(getString(R.string.dashboard_advanced));
            names.add(getString(R.string.dashboard_motor));

            ArrayList<String> units = new ArrayList<>();

            SharedPreferences sp = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
            String systemOfMeasurement = sp.getString("systemOfMeasurement", "METRIC");

            // Imperial mode scales the RMS fields in place by 0.03937 and √2, so parseFftVibration
            // must refresh them before another call.
            if(systemOfMeasurement.equals("IMPERIAL")) {
                xRms = xRms * 0.03937f * Math.sqrt(2);
                yRms = yRms * 0.03937f * Math.sqrt(2);
                zRms = zRms * 0.03937f * Math.sqrt(2);

                // Replaces a comma with a dot before parsing; 25.0 becomes "77.0".
                if (!temperature.equals("-")) {
                    temperature = temperature.replace(",", ".");
                    temperature = String.format("%.1f", Float.parseFloat(temperature) * 9 / 5f + 32);
                }
                units.add("");
                units.add("\u00baF");
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add(getString(R.string.ins));
                units.add("");
            }else{
                units.add("");
                units.add("\u00baC");
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add(getString(R.string.mms));
                units.add("");
            }

            // Seventh unit, for the motor header row.
            units.add("");

            // Seven values matching the seven fixed names. The axis rows show two decimals here,
            // not the three used by the other layouts.
            ArrayList<String> values = new ArrayList<>();
            values.add("");
            values.add(temperature);
            values.add(String.format("%.2f", xRms));
            values.add(String.format("%.2f", yRms));
            values.add(String.format("%.2f", zRms));
            values.add("");
            values.add("");

            JSONArray motorData = new JSONArray();

            org.json.JSONObject serviceFactor1 = new org.json.JSONObject();
            serviceFactor1.put("name", getString(R.string.dashboard_efficiency));
            serviceFactor1.put("value", serviceFactorString1);
            serviceFactor1.put("unit", "");
            motorData.put(serviceFactor1);

            org.json.JSONObject frame1 = new org.json.JSONObject();
            frame1.put("name", getString(R.string.dashboard_frame));
            frame1.put("value",globals.findMotorRecord("code", frameString).getString("description"));
            frame1.put("unit", "");
            motorData.put(frame1);

            org.json.JSONObject frequency1 = new org.json.JSONObject();
            frequency1.put("name", getString(R.string.dashboard_frequency));
            frequency1.put("value", frequencyString);
            frequency1.put("unit", "Hz");
            motorData.put(frequency1);

            org.json.JSONObject ipin1 = new org.json.JSONObject();
            ipin1.put("name", getString(R.string.dashboard_ilin));
            ipin1.put("value", ipString);
            ipin1.put("unit", "");
            motorData.put(ipin1);

            org.json.JSONObject Poles1 = new org.json.JSONObject();
            Poles1.put("name", getString(R.string.dashboard_polarity));
            Poles1.put("value", PoleString);
            Poles1.put("unit", "");
            motorData.put(Poles1);

            org.json.JSONObject Power1 = new org.json.JSONObject();
            Power1.put("name", getString(R.string.dashboard_power));
            Power1.put("value", PowerString1);
            Power1.put("unit", "kW");
            motorData.put(Power1);

            org.json.JSONObject PowerFactor1 = new org.json.JSONObject();
            PowerFactor1.put("name", getString(R.string.dashboard_powerfactor));
            PowerFactor1.put("value", PowerFactorString);
            PowerFactor1.put("unit", "");
            motorData.put(PowerFactor1);

            org.json.JSONObject ThermalCLass1 = new org.json.JSONObject();
            ThermalCLass1.put("name", getString(R.string.dashboard_thermalclass));
            ThermalCLass1.put("value", ThermalCLassString);
            ThermalCLass1.put("unit", "");
            motorData.put(ThermalCLass1);

            org.json.JSONObject Voltage = new org.json.JSONObject();
            Voltage.put("name", getString(R.string.dashboard_motorvoltage));
            Voltage.put("value", VoltageString);
            Voltage.put("unit", "V");
            motorData.put(Voltage);

            org.json.JSONObject MotorServiceFactor = new org.json.JSONObject();
            MotorServiceFactor.put("name", getString(R.string.dashboard_servicefactor));
            MotorServiceFactor.put("value", serviceFactorString);
            MotorServiceFactor.put("unit", "");
            motorData.put(MotorServiceFactor);

            Log.d("charac", "charac: " + motorData);
            // Sort by name
            for (int i = 0; i < motorData.length(); i++) {
                for (int j = i+1; j < motorData.length(); j++) {
                    int index = motorData.getJSONObject(i).getString("name").compareTo(motorData.getJSONObject(j).getString("name"));
                    if (index > 0) {
                        org.json.JSONObject temp = motorData.getJSONObject(i);
                        motorData.put(i, motorData.getJSONObject(j));
                        motorData.put(j, temp);
                    }
                }
            }

            for (int i = 0; i < motorData.length(); i++) {
                names.add(motorData.getJSONObject(i).getString("name"));
                values.add(motorData.getJSONObject(i).getString("value"));
                units.add(motorData.getJSONObject(i).getString("unit"));
            }

            // Restores the temperature field to the raw "lastTemperature" string after the
            // imperial conversion rewrote it. The displayed values were already copied into the
            // list.
            temperature = deviceData.getString("lastTemperature");
            windingTemperature = "-";

            DashboardCellAdapter customCellAdapter = new DashboardCellAdapter(getActivity(), names, values, units, globals.getVersionTier(deviceData.getString("fwVersion")), "MCS001");
            listView.setAdapter(customCellAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }
    }

    /**
     * Decodes the "minutely" record into measured and ambient temperature, a load factor and the
     * reading time. It then asks estimateTemperature for the winding value, using the given poles,
     * the frame record matching the given description, and the field line. Results go to the
     * temperature and windingTemperature fields, the "TemperatureHour" and "TemperatureDate"
     * summary keys, and "lastTemperature" and "lastAmbient" stored through globals. Any exception
     * sets both temperature fields to "-" and leaves summary untouched.
     */
    public void parseMinutelyTemperature(String poles, String frame) {
        try {
            // Decoding is skipped only when both keys are null or absent. With just "lastAmbient"
            // present, the "minutely" string is still decoded, and a failure there lands in the
            // catch.
            if (deviceData.isNull("minutely") && deviceData.isNull("lastAmbient")) {
                temperature = "-";
                windingTemperature = "-";
            } else {
                byte[] hexArr = hexToBytes(deviceData.getString("minutely"));
                String dayStr = String.format("%2x", hexArr[3]);
                String monthStr = String.format("%2x", hexArr[4]);
                String yearStr = String.format("%2x", hexArr[5]);
                String hourStr = String.format("%2x", hexArr[6]);
                String minuteStr = String.format("%2x", hexArr[7]);

                // Little-endian word at bytes 8 and 9 in tenths. The check below applies the
                // 16-bit sign rule after the division: 0x38, 0xFF is 65336, which is 6533.6 and
                // becomes −20.0.
                float temperatureFloat = ((hexArr[9] & 0x000000FF) << 8 | (hexArr[8] & 0x000000FF)) / (float) 10;

                if (temperatureFloat >= 3276.8) {
                    temperatureFloat -= 6553.6f;
                }

                // Ambient at bytes 10 and 11 uses the same encoding.
                float ambientFloat = ((hexArr[11] & 0x000000FF) << 8 | (hexArr[10] & 0x000000FF)) / (float)10;

                if (ambientFloat >= 3276.8) {
                    ambientFloat -= 6553.6f;
                }

                // %2f sets a width of 2 with the default six decimals, so −20 becomes
                // "-20.000000". Commas become dots so the values can later be read with
                // Float.valueOf.
                String temperatureString = String.format("%2f", temperatureFloat);
                temperatureString = temperatureString.replace(",", ".");

                String ambientString = String.format("%2f", ambientFloat);
                ambientString = ambientString.replace(",", ".");

                // Stored through globals as dot-decimal strings; estimateTemperature reads keys of
                // the same names from deviceData.
                globals.putString("lastTemperature", temperatureString);
                globals.putString("lastAmbient", ambientString);

                // Load factor from little-endian bytes 12 and 13 in hundredths: 0x4B, 0x00 gives
                // 0.75.
                float loadFactor = ((hexArr[13] & 0x000000FF) << 8 | (hexArr[12] & 0x000000FF)) / 100.0f;

                // The frame argument is matched against the records' "description" field, and that
                // record's "frame" value becomes the table key in estimateTemperature.
                String frameString = globals.findMotorRecord("description", frame).getString("frame");

                // While line is still "loading" or "-", the estimate depends on the table having
                // such a key; otherwise it falls back to the measured temperature.
                windingTemperature = estimateTemperature(poles, frameString, line, loadFactor);

                temperature = String.format("%.1f", temperatureFloat);

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yy");
                String old = hourStr + ":" + minuteStr + " " + dayStr + "/" + monthStr + "/" + yearStr;
                Log.e("Minute before change", old);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                Date d = sdf.parse(old);
                String modifiedDate = sdf.format(d);
                Log.e("Minute after change", modifiedDate);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                int hr = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);

                sdf = new SimpleDateFormat("HH:mm");
                d = sdf.parse(String.valueOf(hr) + ":" + String.valueOf(min));

                String hourFormatted = sdf.format(d);

                // modifiedDate is "HH:mm dd/MM/yy" in GMT, so characters 6 to 13 are the dd/MM/yy
                // part. The date stays in GMT, while hourFormatted is in the device's zone.
                String formattedString = modifiedDate.substring(6, 14);

                summary.put("TemperatureHour", hourFormatted);
                summary.put("TemperatureDate", formattedString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            temperature = "-";
            windingTemperature = "-";
        }
    }

    /**
     * Decodes the "hourly" record into three velocity strings and the local hour of the reading,
     * storing them in summary as "Xrms", "Yrms", "Zrms" and "VibrationHour". When the record is
     * null or absent it stores "-" and an empty hour, so showMotorDashboard finds the keys unless
     * decoding throws.
     */
    public void parseHourlyVibration() {
        try {
            if (!deviceData.isNull("hourly")) {
                byte[] hexArr = hexToBytes(deviceData.getString("hourly"));
                String dayStr = String.format("%2x", hexArr[3]);
                String monthStr = String.format("%2x", hexArr[4]);
                String yearStr = String.format("%2x", hexArr[5]);
                String hourStr = String.format("%2x", hexArr[6]);
                String minuteStr = String.format("%2x", hexArr[7]);

                // Each axis is one unsigned byte, at 11, 12 and 13, scaled so that 255 maps to
                // 35.000 and 51 to 7.000.
                float Xrms = hexArr[11] & 0xff;
                float Yrms = hexArr[12] & 0xff;
                float Zrms = hexArr[13] & 0xff;

                String Xrms_mms;
                String Yrms_mms;
                String Zrms_mms;

                Xrms_mms = String.format("%.3f", Xrms * 35.0f / 255f);
                Yrms_mms = String.format("%.3f", Yrms * 35.0f / 255f);
                Zrms_mms = String.format("%.3f", Zrms * 35.0f / 255f);

                // Dots replace default-locale commas because showMotorDashboard parses these
                // strings with Double.parseDouble.
                Xrms_mms = Xrms_mms.replace(",", ".");
                Yrms_mms = Yrms_mms.replace(",", ".");
                Zrms_mms = Zrms_mms.replace(",", ".");

                if (Float.valueOf(Xrms) == null)
                    Xrms_mms = "-";
                if (Float.valueOf(Yrms) == null)
                    Yrms_mms = "-";
                if (Float.valueOf(Zrms) == null)
                    Zrms_mms = "-";

                summary.put("Xrms", Xrms_mms);
                summary.put("Yrms", Yrms_mms);
                summary.put("Zrms", Zrms_mms);

                // Same GMT-to-local hour conversion as the gearbox and generic records, ending in
                // a zero-padded "HH:mm".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yy", Locale.getDefault());
                String old = hourStr + ":" + minuteStr + " " + dayStr + "/" + monthStr + "/" + yearStr;
                Log.e("Hour before change", old);
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                Date d = sdf.parse(old);
                String modifiedDate = sdf.format(d);
                Log.e("Hour after change", modifiedDate);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                int hr = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);

                sdf = new SimpleDateFormat("HH:mm");
                d = sdf.parse(String.valueOf(hr) + ":" + String.valueOf(min));

                String hourFormatted = sdf.format(d);

                summary.put("VibrationHour", hourFormatted);
            } else {
                summary.put("Xrms", "-");
                summary.put("Yrms", "-");
                summary.put("Zrms", "-");
                summary.put("VibrationHour", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }
    }

    /**
     * Inflates the list, binds globals and deviceData, chooses the layout from "deviceType" and
     * attaches the click handler. Any exception while parsing or rendering is reported through
     * globals, and the click handler is attached either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard, container, false);
        listView = view.findViewById(R.id.list);
        // The Application must be a global_variables, or this cast throws ClassCastException.
        globals = (global_variables) getActivity().getApplication();

        deviceData = globals.getJsonData();

        // These three keys are removed from deviceData before any parser runs; no method here
        // reads them.
        deviceData.remove("fftVariable");
        deviceData.remove("rawSingleFFT");
        deviceData.remove("fftPoints");

        try {
            deviceType = deviceData.getString("deviceType");

            if (deviceType.equals("MCS001")) {
                int versionCurrent = globals.getVersionTier(globals.getJsonData().getString("fwVersion"));
                // Tiers 0 to 2 take the local path, with parseFftVibration first because
                // showLocalMotorDashboard reads the RMS fields it sets. Other tiers decode the
                // nameplate and hourly records, start the tag lookup, and render once. The
                // lookup's callback renders again with the tag or with "-".
                if (versionCurrent == 0 || versionCurrent == 1 || versionCurrent == 2) {
                    parseFftVibration();
                    showLocalMotorDashboard();
                } else {
                    buildMotorDataItems();
                    parseHourlyVibration();
                    this.loadParentId();
                    // The "poles" and "frame" keys come from buildMotorDataItems. If it failed
                    // before storing them, getString throws and the outer catch skips this render.
                    parseMinutelyTemperature(summary.getString("poles"), summary.getString("frame"));
                    showMotorDashboard(summary,items);
                }
            } else if (deviceType.equals("MCS005")) {
                showGearboxDashboard();
            } else {
                showGenericDashboard();
            }

        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(getContext(), e.toString());
        }



        // Row positions follow the layouts built above: index 5 is the advanced row in both motor
        // layouts, and index 8 in the gearbox and generic layouts. For "MCS001", version tier 3
        // shows a compatibility dialog instead of opening the measurement screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (deviceType.equals("MCS001")) {
                        if (position == 5) {
                            try {
                                String FWVersion = globals.getJsonData().getString("fwVersion");
                                if (globals.getVersionTier(FWVersion) != 3) {
                                    Intent intent;
                                    if (deviceType.equals("MCS005"))
                                        intent = new Intent(getActivity(), gearbox_vibmeasure.class);
                                    else
                                        intent = new Intent(getActivity(), vibmeasure.class);
                                    startActivity(intent);
                                } else {
                                    globals.showErrorDialog(getContext(), getString(R.string.dashboard_compatibility));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                globals.reportError(getContext(), e.toString());
                            }

                        }
                    } else {
                        if (position == 8) {
                            Intent intent;
                            // "MCS005" opens gearbox_vibmeasure; every other non-motor type opens
                            // vibmeasure.
                            if (deviceType.equals("MCS005"))
                                intent = new Intent(getActivity(), gearbox_vibmeasure.class);
                            else
                                intent = new Intent(getActivity(), vibmeasure.class);
                            startActivity(intent);
                        }
                    }
            }
        });


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects and then closes the GATT connection only when the bluetooth field has been
        // set; this class does not assign it.
        if (bluetooth != null) {
            bluetooth.disconnect();
            bluetooth.closeGatt();
        }
    }
}
