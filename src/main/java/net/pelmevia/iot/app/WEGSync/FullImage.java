/*
 * Lets the user tap where each sensor sits on a background image loaded from a stored file path.
 * The sensor list comes from "jsonImage" in the shared parameters, and its addresses set how many
 * taps are needed. Each tap on the overlaid PointsView adds a point both to points, which the view
 * draws, and to syncPoints, which is saved later. It also advances pointIndex and shows the next
 * sensor's name. Once every sensor has a point, the Next button appears. Its click stores the
 * screen size, sensor count and tapped positions in the shared parameters, then starts
 * GetMeasures.
 */
package net.pelmevia.iot.app.WEGSync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullImage extends AppCompatActivity {

    ConstraintLayout container;
    ImageView backgroundImage;
    JSONArray sensorList;
    JSONArray addresses;
    TextView indicator;
    Button nextButton;
    /**
     * Index into sensorList of the sensor to place next; after each tap it equals points.size().
     */
    int pointIndex;
    /**
     * One {"width": x, "height": y} object per tap in tap order, which follows the order of
     * sensorList.
     */
    JSONArray syncPoints;
    global_variables globalVariables;

    List<Point> points = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_image);
        getSupportActionBar().setElevation(0.0F);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        container = (ConstraintLayout) findViewById(R.id.constraintLayout);

        PointsView pv = new PointsView(this);

        // The view is added after the layout is inflated, so it comes after the layout's own
        // children in drawing order and receives the taps.
        container.addView(pv);
        indicator = (TextView) findViewById(R.id.imageIndicator);
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        nextButton = (Button) findViewById(R.id.button);
        nextButton.setVisibility(View.INVISIBLE);


        Bundle extras = this.getIntent().getExtras();
        globalVariables = (global_variables) getApplication();

        pointIndex = 0;
        syncPoints = new JSONArray();


        try {
            sensorList = globalVariables.getParameters().getJSONArray("jsonImage");
            addresses = new JSONArray();
            // addresses keeps sensorList's order; its length is the number of points the user must
            // place.
            for (int i = 0; i < sensorList.length(); i++) {
                addresses.put(sensorList.getJSONObject(i).getString("address"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Views are not measured yet in onCreate, so this typically prints zeros.
        System.out.println(backgroundImage.getHeight() + " " + backgroundImage.getWidth());


        try {

            File fileb = new File(globalVariables.getParameters().getString("backgroundSyncImagePath"));
            System.out.println("fileb " + fileb);
            Bitmap b = BitmapFactory.decodeFile(fileb.getAbsolutePath());
            backgroundImage.setImageBitmap(b);
            // Shows the first sensor's name; an empty sensor list makes getJSONObject(0) throw,
            // which is caught and leaves the indicator unchanged.
            indicator.setText(getString(R.string.full_image_sensor_position) + " " + sensorList.getJSONObject(pointIndex).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The stored size is the display's pixel size, not the image view's size; a 1080
                // by 1920 display gives {"height":1920,"width":1080}.
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                JSONObject coordinates = new JSONObject();
                JSONObject wegSyncInfo = new JSONObject();
                coordinates.put("height",height);
                coordinates.put("width",width);
                wegSyncInfo.put("location",coordinates);
                // Records the number of sensors, taken from the address count, with the fixed
                // frequency and amplification values below.
                wegSyncInfo.put("sensors", addresses.length());
                wegSyncInfo.put("frequency",200);
                wegSyncInfo.put("amplification",0.007);

                globalVariables.putObjectParameter("wegSyncInfo",wegSyncInfo);

                // Both parameters are written before the next activity is started.
                globalVariables.putArrayParameter("syncPointsPosition",syncPoints);
                Intent i = new Intent(FullImage.this, GetMeasures.class);
                startActivity(i);
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });


    }


    public class PointsView extends View {
        Paint paint;

        public PointsView(Context context) {

            super(context);
            Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
            paint = new Paint();
            // Fill paint for the point markers, created once and reused on every draw.
            paint.setColor(getResources().getColor(R.color.weg));
            paint.setStyle(Paint.Style.FILL);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);


            for (Point p : points) {
                // Each point is drawn as a circle of radius 20 pixels at the raw tap coordinates.
                canvas.drawCircle(p.x, p.y, 20, paint);
            }

            // The Next button is shown once the point count reaches the address count, checked on
            // every draw.
            if (points.size() == addresses.length())
                nextButton.setVisibility(View.VISIBLE);


            // Requests another draw from inside onDraw, so the view keeps redrawing.
            invalidate();
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {


            // Only ACTION_DOWN is handled; moves and releases fall through but are still consumed
            // by the return below.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // With three sensors, taps one to three add points, the third switches the
                    // indicator to the start text, and a fourth tap only shows the limit message.
                    if (points.size() < addresses.length()) {


                        try {
                            Point point = new Point();
                            point.x = (int) event.getX();
                            point.y = (int) event.getY();
                            JSONObject p = new JSONObject();
                            p.put("width",point.x);
                            p.put("height",point.y);
                            syncPoints.put(p);
                            // pointIndex is advanced before the name lookup, so the indicator
                            // names the following sensor.
                            pointIndex++;
                            points.add(point);
                            invalidate();

                            // This guard keeps pointIndex inside sensorList: after the last tap it
                            // equals the list length and no lookup is made.
                            if(points.size()<addresses.length()){
                            indicator.setText(getString(R.string.full_image_sensor_position) + " " + sensorList.getJSONObject(pointIndex).getString("name"));
                            }else{
                                indicator.setText(getString(R.string.full_image_start));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {

                        indicator.setText(getString(R.string.full_image_points_limit));

                    }
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so later events of the same touch come to this
            // view.
            return true;
        }





    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
