/*
 * Stand-in for the phone (not part of the app): it starts the program's screens under Robolectric,
 * as Android would, and passes a person's actions to the screen on top. The start command and
 * the tests both drive the app through it. Screens that a screen starts are started in turn;
 * screens that finish are taken off the stack.
 *
 * Run as a program (see README) it reads one action a line from standard input:
 *   tap <view id | text>      type <view id> <text>      menu <item id | title>
 *   back                      show                       quit
 *   touch <x> <y>             photo [picture file]
 * and after each one prints the screen on top (its title and visible texts) and writes its PNG
 * under target/screens/.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What the app asked other apps to do (a browser page, the system settings, a share). */
    public final List<Intent> outside = new ArrayList<>();
    /** Work going on outside the main thread that the screen waits for (the cloud answering). */
    public static java.util.function.BooleanSupplier busy = () -> false;
    /** A screen is being opened: the cloud answers after its first frame, as on a phone the network is slower than that frame. */
    static boolean opening;

    static synchronized void opening(boolean now) {
        opening = now;
        Phone.class.notifyAll();
    }

    /** The cloud stand-in calls this before it answers (at most 5 s, so a screen that waits for the cloud itself still gets it). */
    public static synchronized void waitForScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (opening && System.currentTimeMillis() < end)
            Phone.class.wait(100);
    }

    /** Where screenshots go; null: none are taken. */
    File screens;
    int shots;

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher (or any screen) as the first on the stack. */
    public Activity start(Class<? extends Activity> screen) {
        launch(new Intent(app(), screen));
        settle();
        return top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && top().getClass() == screen && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.get(stack.size() - 1).pause().newIntent(intent).resume(); // to the screen on top, as Android does
                return;
            }
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).pause().stop();
            opening(true);
            try {
                stack.add(Robolectric.buildActivity(screen, intent).setup());
            } finally {
                opening(false);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main thread until it has nothing left to do for a while (replies of the cloud arrive
     * from another thread), starting the screens that were asked for and closing finished ones.
     */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 1200 && quiet < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                outside.add(next);
                System.out.println("   (opens outside the app: " + next.getAction() + " " + (next.getData() != null ? next.getData() : "") + ")");
                received(next);
                continue;
            }
            if (next != null) {
                launch(next);
                quiet = 0;
                continue;
            }
            if (stack.size() > 1 && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().start().resume();
                quiet = 0;
                continue;
            }
            quiet = busy.getAsBoolean() ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The app that takes a share (ACTION_SEND, through a chooser or not) keeps its file under target/shared/ when screens are kept. */
    void received(Intent intent) {
        Intent send = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        android.net.Uri stream = send != null && Intent.ACTION_SEND.equals(send.getAction()) ? send.getParcelableExtra(Intent.EXTRA_STREAM) : null;
        if (stream == null || screens == null)
            return;
        File file = new File(screens.getParentFile(), "shared/" + stream.getLastPathSegment());
        file.getParentFile().mkdirs();
        try (java.io.InputStream in = app().getContentResolver().openInputStream(stream)) {
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("   (shared: " + file + ")");
        } catch (Exception e) {
            System.out.println("   (shared, unreadable: " + stream + ")");
        }
    }

    /** Lets the phone run until the condition holds (work on other threads: the broker, the sensors), at most the time given. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            settle();
        }
        return true;
    }

    /** The phone's position: a fix for the screens waiting for one (network provider). */
    public void locate(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    /** The dialog on top, if one is showing (a dialog of a screen that another screen covers stays behind it). */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !behind(dialog) ? dialog : null;
    }

    boolean behind(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return context instanceof Activity && context != top();
    }

    /** The program ends: its screens are closed, the top one first (their timers stop). */
    public void close() {
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause().stop();
        while (!stack.isEmpty())
            stack.remove(stack.size() - 1).destroy();
    }

    View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** A view of the screen (or of its dialog) by id name or by its text. */
    public View find(String what) {
        int id = app().getResources().getIdentifier(what, "id", app().getPackageName());
        if (id == 0)
            id = app().getResources().getIdentifier(what, "id", "android");
        View view = id != 0 ? root().findViewById(id) : null;
        return view != null ? view : findText(root(), what);
    }

    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text.trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the first row (scrolled off or not) of a list of the screen or its dialog that is the one asked for. */
    static boolean tapRow(View view, java.util.function.BiPredicate<Integer, View> asked) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
                View row = list.getAdapter().getView(position, null, list);
                if (asked.test(position, row)) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapRow(((ViewGroup) view).getChildAt(i), asked))
                    return true;
        return false;
    }

    /** Taps a view; a row of a list is tapped through its list ("row N": the row at position N, from 0). */
    public void tap(String what) {
        if (what.matches("row \\d+") && tapRow(root(), (position, row) -> position == Integer.parseInt(what.substring(4)))) {
            settle();
            return;
        }
        View view = find(what);
        if (view == null && tapRow(root(), (position, row) -> findText(row, what) != null)) {
            settle();
            return;
        }
        if (view == null)
            throw new IllegalArgumentException("nothing to tap: " + what);
        // a text inside a clickable view (the label of a tab) taps that view, as a finger would
        if (!view.isClickable() && view.getParent() instanceof View && ((View) view.getParent()).isClickable())
            view = (View) view.getParent();
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        if (!view.hasOnClickListeners() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** A long press on the row of a list (of the screen or its dialog) that shows the text. */
    public void hold(String what) {
        if (!holdRow(root(), what))
            throw new IllegalArgumentException("no row to hold: " + what);
        settle();
    }

    static boolean holdRow(View view, String text) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getOnItemLongClickListener() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
                View row = list.getAdapter().getView(position, null, list);
                if (findText(row, text) != null)
                    return list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holdRow(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    public void type(String what, String text) {
        View view = find(what);
        if (!(view instanceof EditText))
            throw new IllegalArgumentException("no field: " + what);
        ((EditText) view).setText(text);
        settle();
    }

    /** Chooses an options-menu item (or "home", the action bar's up button) by id name or title. */
    public void menu(String what) {
        int id = "home".equals(what) ? android.R.id.home : app().getResources().getIdentifier(what, "id", app().getPackageName());
        Menu menu = shadowOf(top()).getOptionsMenu();
        if (id == 0 && menu != null)
            for (int i = 0; i < menu.size(); i++)
                if (String.valueOf(menu.getItem(i).getTitle()).equalsIgnoreCase(what))
                    id = menu.getItem(i).getItemId();
        if (id == 0 || !shadowOf(top()).clickMenuItem(id))
            throw new IllegalArgumentException("no menu item: " + what);
        settle();
    }

    /** The user leaves the app for a moment (the home key, another app) and comes back to the same screen. */
    public void away() {
        stack.get(stack.size() - 1).pause().stop();
        stack.get(stack.size() - 1).restart().start().resume();
        settle();
    }

    /** The phone is turned: the screen on top is built again from its saved state. */
    public void turn() {
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null)
            dialog.cancel();
        else
            top().onBackPressed();
        settle();
    }

    /** Touches the screen on top (or its dialog) at x, y pixels of its window. */
    public void touch(float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            root().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /**
     * The camera app takes the picture the screen asked for (its last ACTION_IMAGE_CAPTURE): the
     * picture file (null: a plain scene it draws) is written where the request says (EXTRA_OUTPUT,
     * the app's FileProvider), and the screen gets the result.
     */
    public void photo(File picture) throws Exception {
        Intent request = null;
        for (Intent intent : outside)
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()))
                request = intent;
        if (request == null)
            throw new IllegalStateException("no picture was asked for");
        android.net.Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = app().getContentResolver().openOutputStream(output)) {
            if (picture != null) {
                out.write(java.nio.file.Files.readAllBytes(picture.toPath()));
            } else {
                Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scene);
                canvas.drawColor(0xffd8d8d8);
                android.graphics.Paint paint = new android.graphics.Paint();
                paint.setColor(0xff2e5c8a);
                canvas.drawRect(120, 160, 520, 360, paint);
                scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        outside.remove(request);
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent());
        settle();
    }

    /** The title and the visible texts of the screen on top, and of its dialog. */
    public String describe() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + ": " + top().getTitle() + "\n");
        texts(top().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append(view instanceof EditText ? "  [" : "  ").append(id.isEmpty() ? "" : id + ": ")
                    .append(((TextView) view).getText()).append(view instanceof EditText ? "]\n" : "\n");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the screen on top into target/screens/NN-name.png. */
    public File screenshot() throws Exception {
        View view = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Dialog dialog = dialog();
        if (dialog != null)
            dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, String.format("%02d-%s.png", ++shots, top().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** One typed action; false on quit. */
    public boolean act(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": tap(rest); break;
            case "hold": hold(rest); break;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "menu": menu(rest); break;
            case "back": back(); break;
            case "away": away(); break;
            case "turn": turn(); break;
            case "touch": {
                String[] xy = rest.split("\\s+");
                touch(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            }
            case "photo":
                try {
                    photo(rest.isEmpty() ? null : new File(rest));
                } catch (Exception e) {
                    throw new IllegalArgumentException("no picture: " + e.getMessage(), e);
                }
                break;
            case "show": case "": settle(); break;
            case "quit": return false;
            default: throw new IllegalArgumentException("actions: tap, hold, type, menu, back, away, turn, touch, photo, show, quit");
        }
        return true;
    }

    /** The session the start command runs: the stand-ins, the launcher, then typed actions. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Session {
        @Test
        public void run() throws Exception {
            StandIns standIns = StandIns.start(Integer.getInteger("cloud.port", 8080), Integer.getInteger("mqtt.port", 1883));
            // a sensor still in its configuration state (status ff), for adding a device
            Sensor.FirstGen newSensor = new Sensor.FirstGen("C4:64:E3:10:00:03", "NEW MOTOR SCAN", "MCS001");
            newSensor.status = 0xff;
            newSensor.id = newSensor.addressBackwards();
            standIns.sensors.add(newSensor);
            // a spare one, to replace a sensor installed on an asset
            Sensor.FirstGen spare = new Sensor.FirstGen("C4:64:E3:10:00:07", "SPARE MOTOR SCAN", "MCS001");
            spare.status = 0xff;
            spare.id = spare.addressBackwards();
            standIns.sensors.add(spare);
            standIns.measured();
            standIns.gearboxes();
            // three second-generation sensors on one machine, for a synchronised measure
            standIns.onOneMachine();
            standIns.motorAsset();
            // the nameplate the cloud knows under a motor serial, for a new motor asset
            standIns.motorModel("1020304050");
            standIns.oldFirmware();
            // a newer package for the second generation, for its firmware update (up to the DFU hand-off)
            standIns.cloud.firmware.setLatestFirmware("wegscan100", "1.3.0");
            // two gateways switched on near the phone (a CXE and a CXE2), to set up on North Plant
            standIns.gatewayOn("CC1BE0123ABC");
            standIns.gatewayOn("CC1BE0456DEF");
            standIns.measuredSecondGen();
            standIns.olderMotor();
            standIns.vibratingGearbox();
            standIns.installedGeneric();
            standIns.genericSecondGen();
            Phone phone = new Phone();
            phone.screens = new File("target/screens");
            phone.start(net.pelmevia.iot.app.main.lauchscreen.class);
            standIns.tick();
            phone.settle();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                System.out.print(phone.describe());
                System.out.println("   (picture: " + phone.screenshot() + ")");
                System.out.print("> ");
                System.out.flush();
                String line = input.readLine();
                if (line == null)
                    break;
                int published = standIns.cloud.received.size();
                try {
                    if (line.startsWith("broker "))
                        standIns.broker(line.substring(7).trim());
                    else if (!phone.act(line))
                        break;
                    standIns.advertiseUntilQuiet(phone);
                    phone.locate(-26.3045, -48.8487); // the phone's position, for screens waiting for a fix
                } catch (RuntimeException e) {
                    System.out.println("!! " + e.getMessage());
                }
                for (int i = published; i < standIns.cloud.received.size(); i++)
                    System.out.println("   (the broker received a message on " + standIns.cloud.received.get(i).getString("topic") + ")");
            }
            standIns.stop();
        }
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }
}
