/*
 * Stand-in for the cloud platform (not part of the app): the latest firmware of each sensor family,
 * a file the cloud serves at url() + "files/<name>" with its version and MD5. The first-generation
 * families (motorscan_default, motorscan_generic, motorscan_gearbox) get a binary image; the
 * second-generation one (wegscan100) gets a DFU package (zip: manifest.json, application.bin,
 * application.dat). The images are generated: a text line naming family and version, then bytes
 * drawn from a generator seeded with that line.
 */
package stubs;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudFirmware implements CloudServer.Area {
    private final CloudServer cloud;
    /** The latest firmware of each family: {version, file, checksum}. */
    public final Map<String, JSONObject> latest = new HashMap<>();

    CloudFirmware(CloudServer cloud) throws Exception {
        this.cloud = cloud;
        setLatestFirmware("motorscan_default", "2.0.0");
        setLatestFirmware("motorscan_generic", "2.0.0");
        setLatestFirmware("motorscan_gearbox", "2.0.0");
        setLatestFirmware("wegscan100", "1.0.0");
    }

    /** Makes a generated image of this version the latest firmware of the family. */
    public JSONObject setLatestFirmware(String family, String version) throws Exception {
        byte[] image = image(family + " " + version + "\n", 4096);
        if (family.equals("wegscan100")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("manifest.json"));
                out.write(("{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\","
                        + "\"dat_file\":\"application.dat\"}}}").getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("application.bin"));
                out.write(image);
                out.putNextEntry(new ZipEntry("application.dat"));
                out.write(image(family + " " + version + " init\n", 64));
            }
            image = zip.toByteArray();
        }
        return setLatestFirmware(family, version, image);
    }

    /** Makes this image the latest firmware of the family. */
    public JSONObject setLatestFirmware(String family, String version, byte[] image) throws Exception {
        String file = family + "-" + version + (family.equals("wegscan100") ? ".zip" : ".bin");
        synchronized (cloud) {
            cloud.files.put(file, image);
            JSONObject firmware = new JSONObject().put("version", version).put("file", file).put("checksum", md5(image));
            latest.put(family, firmware);
            return firmware;
        }
    }

    private static byte[] image(String line, int size) {
        byte[] image = new byte[size];
        new Random(line.hashCode()).nextBytes(image);
        byte[] text = line.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, image, 0, Math.min(text.length, size));
        return image;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            text.append(String.format("%02x", b));
        return text.toString();
    }

    @Override
    public JSONObject handle(CloudServer cloud, String function, JSONObject body, String user) throws Exception {
        switch (function) {
            case "getLatestFirmware":
            case "getFirmwareInfo": {
                // no recipe: the second generation, the only sensors that ask so
                String recipe = body.optString("recipe").trim();
                JSONObject firmware = latest.get(family(recipe.isEmpty() ? "wegscan100" : recipe));
                if (firmware == null)
                    return CloudServer.envelope(404, function, CloudServer.message("no firmware for " + recipe));
                return CloudServer.envelope(200, function, new JSONObject().put("value", cloud.url() + "files/" + firmware.getString("file"))
                        .put("metadata", new JSONObject().put("Metadata", new JSONObject()
                                .put("version", firmware.getString("version")).put("checksum", firmware.getString("checksum")))));
            }
            case "verifyMd5Checksum": {
                // the cloud fetches the file and hands it on as hex text when its MD5 matches
                String url = body.optString("url");
                byte[] file = url.contains("/files/") ? cloud.files.get(url.substring(url.indexOf("/files/") + "/files/".length())) : null;
                if (file == null)
                    return CloudServer.envelope(404, function, CloudServer.message("no file at " + url));
                if (!md5(file).equalsIgnoreCase(body.optString("md5")))
                    return CloudServer.envelope(400, function, CloudServer.message("the MD5 checksum does not match"));
                StringBuilder text = new StringBuilder();
                for (byte b : file)
                    text.append(String.format("%02x", b));
                return CloudServer.envelope(200, function, text.toString());
            }
            default:
                return null;
        }
    }

    /** The family of a recipe: sensor_motorscan_generic -> motorscan_generic, sensor_wegscan100_motor -> wegscan100. */
    private String family(String recipe) {
        String name = recipe.startsWith("sensor_") ? recipe.substring("sensor_".length()) : recipe;
        if (latest.containsKey(name))
            return name;
        for (String family : latest.keySet())
            if (name.startsWith(family + "_"))
                return family;
        return name;
    }
}
