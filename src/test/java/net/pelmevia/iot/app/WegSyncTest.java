/*
 * Runs the synchronised measure from the wegsync menu over Sensor.SecondGen objects that
 * onOneMachine returns. measure() picks sensors, takes a photo on TakeImage, and touches one point
 * per sensor. It then ticks standIns until ODSView shows an AnimationDrawable. Tests check what
 * the app kept in getJsonData() (apiBodySync, syncPointsPosition), the drawn frames and the shared
 * GIF. Native graphics mode gives real pixels, which the position test compares.
 */
package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import net.pelmevia.iot.app.WEGSync.GetMeasures;
import net.pelmevia.iot.app.WEGSync.ODSView;
import net.pelmevia.iot.app.WEGSync.SelectDevices;
import net.pelmevia.iot.app.WEGSync.TakeImage;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Synchronised measure: sensors picked, the machine's picture, one point each, the download, the animation and its GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WegSyncTest {
    StandIns standIns;
    Phone phone = new Phone();
    global_variables app;
    /**
     * Sensors are picked by their name, in list order, so index i is also the i-th point touched.
     */
    List<Sensor.SecondGen> machine;
    /** The picture the camera takes (null: its plain scene), and the screen that showed it before the points were placed. */
    File photo;
    Bitmap placing;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        machine = standIns.onOneMachine();
        app = (global_variables) phone.app();
        phone.start(connect.class);
        phone.menu("wegsync");
        phone.tap(phone.app().getString(R.string.caption_next));
        standIns.tick();
        phone.settle();
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    /** Picks the sensors, takes the picture, places a point for each and waits for the animation. */
    ImageView measure(int sensors) throws Exception {
        for (int i = 0; i < sensors; i++)
            phone.tap(machine.get(i).name);
        phone.tap(phone.app().getString(R.string.syncconfig_synchronize));
        // Two or more picked sensors must lead to TakeImage; a single one stays on SelectDevices,
        // as oneSensorIsRefused checks.
        assertEquals(TakeImage.class, phone.top().getClass());
        phone.tap("button1");
        phone.photo(photo);
        View window = phone.top().getWindow().getDecorView();
        // A snapshot of the screen after the photo and before any touch, so a later test can read
        // what lay under each point.
        placing = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(placing));
        for (int i = 0; i < sensors; i++)
            phone.touch(100 + 60 * i, 100 + 20 * i);
        phone.tap("button");
        assertEquals(GetMeasures.class, phone.top().getClass());
        // Ticks on every poll, so standIns keeps advancing while GetMeasures waits, for up to
        // 120000.
        assertTrue(phone.waitFor(() -> {
            standIns.tick();
            return phone.top() instanceof ODSView;
        }, 120000));
        ImageView picture = phone.top().findViewById(R.id.imageCanvas);
        assertTrue(phone.waitFor(() -> picture.getDrawable() instanceof AnimationDrawable, 60000));
        return picture;
    }

    @Test
    public void threeSensorsMeasureTogetherAndTheirShapeIsAnimated() throws Exception {
        ImageView picture = measure(3);
        JSONObject body = app.getJsonData().getJSONObject("apiBodySync");
        for (int i = 0; i < 3; i++) {
            assertEquals(machine.get(i).name, body.getJSONObject("id" + i).getString("name"));
            // Each picked sensor is sent with odr "200", and its position width is the x it was
            // touched at, e.g. 160 for id1.
            assertEquals("200", body.getJSONObject("id" + i).getString("odr"));
            assertEquals(100 + 60 * i, body.getJSONObject("id" + i).getJSONObject("position").getInt("width"));
        }
        // twelve steps of the strongest frequency, one frame for each segment between the points
        assertEquals(12 * 2, ((AnimationDrawable) picture.getDrawable()).getNumberOfFrames());
        assertTrue(phone.describe().contains("30Hz"));
    }

    @Test
    public void eachPointIsDrawnOnThePhotoWhereItWasPlaced() throws Exception {
        // a picture whose colour tells the place: red grows to the right, green downwards
        Bitmap scene = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 256; x++)
            for (int y = 0; y < 256; y++)
                scene.setPixel(x, y, Color.rgb(x, y, 128));
        photo = new File(phone.app().getCacheDir(), "scene.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the quality argument 100 has no effect and the colours survive
            // exactly.
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView picture = measure(2);
        Bitmap drawn = ((BitmapDrawable) ((AnimationDrawable) picture.getDrawable()).getFrame(0)).getBitmap();
        JSONArray points = app.getJsonData().getJSONArray("syncPointsPosition");
        for (int i = 0; i < 2; i++) {
            // 40 px below each point, clear of the dots and lines around it, the animation shows the
            // part of the photo that the screen showed 40 px below the tap
            int shown = placing.getPixel(100 + 60 * i, 100 + 20 * i + 40);
            // The frame is read at the stored point, which is not the screen position, so the
            // colour match tests the mapping between them.
            int there = drawn.getPixel(points.getJSONObject(i).getInt("width"), points.getJSONObject(i).getInt("height") + 40);
            // Each channel may differ by up to 6.
            assertEquals(Color.red(shown), Color.red(there), 6);
            assertEquals(Color.green(shown), Color.green(there), 6);
        }
    }

    @Test
    public void theSharedAnimationIsAGifOfOneFramePerStep() throws Exception {
        measure(2);
        phone.tap("sendButton");
        Intent share = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/gif", share.getType());
        File gif = new File(phone.top().getExternalCacheDir(), "gifImage.gif");
        try (ImageInputStream input = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(input);
            // Two points make one segment, so 12 frames; reading all images counts them by
            // scanning the whole file.
            assertEquals(12, reader.getNumImages(true));
            // The last frame, index 11, must be as wide as the imageCanvas view on screen.
            assertEquals(phone.top().findViewById(R.id.imageCanvas).getWidth(), reader.read(11).getWidth());
        }
    }

    @Test
    public void oneSensorIsRefused() throws Exception {
        phone.tap(machine.get(0).name);
        phone.tap(phone.app().getString(R.string.syncconfig_synchronize));
        assertEquals(SelectDevices.class, phone.top().getClass());
        assertTrue(phone.describe().contains(phone.app().getString(R.string.select_devices_error)));
    }
}
