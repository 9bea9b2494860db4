/*
 * Builds a looping animation, and on request a shareable GIF, of point displacements drawn over a
 * stored background image. onCreate sends the stored sync request body through API. A 200 response
 * is kept in syncResponse, labels five frequency buttons, and draws the first frequency. Each
 * button sets selectedIndex and redraws through playAnimation. The seek bar changes the shared
 * displacement multiplier scale and replays the selected button. The send button runs exportGif
 * and then shares the gifImage.gif it writes to the external cache. clearCache empties that cache,
 * sparing only the background image, before each draw or export.
 */
package net.pelmevia.iot.app.WEGSync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.GifEncoder;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared state is kept in fields: syncResponse and the frequency strings are set by the sync
 * callback, while scale and selectedIndex are set by the seek bar and buttons. playAnimation and
 * exportGif read all four, so they only draw once a 200 response has arrived.
 */
public class ODSView extends AppCompatActivity {
    /**
     * Exports the selected frequency with exportGif, then offers the resulting file to a share
     * chooser.
     */
    Button sendButton;    // botão para compartilhar o GIF
    /**
     * Only exportGif fills this list, with one decoded JPEG per data entry, which it then feeds to
     * the GIF encoder. Both drawing methods start it as a new empty list.
     */
    ArrayList<Bitmap> frames; // Inicializar um array de bitmaps
    /**
     * The full 200 response, or null until one arrives. Its data object holds a "frequencies"
     * array, plus one array for each frequency string, keyed by that same string.
     */
    org.json.JSONObject syncResponse;
    // Global variables:
    global_variables globalVariables;
    /**
     * The first five strings of data.frequencies. Each one serves as a button label (with "Hz"
     * appended), as the key for its displacement array in data, and as the argument for drawing or
     * exporting.
     */
    String frequency1;
    String frequency2;
    String frequency3;
    String frequency4;
    String frequency5;
    /**
     * Multiplier applied to every displacement before it is added to the rest position. It starts
     * at 0.2 and afterwards follows the seek bar as progress × step.
     */
    double scale;
    /**
     * Every frame bitmap takes this view's current width and height, so drawing needs the view to
     * be laid out with a non-zero size.
     */
    ImageView imageView;
    Button frequencyButton1;
    Button frequencyButton2;
    Button frequencyButton3;
    Button frequencyButton4;
    Button frequencyButton5;
    /**
     * Made visible while playAnimation builds frames, and hidden again only after the animation
     * starts.
     */
    ProgressBar spinner;
    TextView spinnerLabel;

    /**
     * Which frequency button is selected, from 1 to 5, which the send button and the seek bar use.
     * It stays 0 until the first 200 response, so neither of them acts before then.
     */
    int selectedIndex;
    /**
     * Seek bar whose progress sets scale. It is rebuilt in onCreate to run from 0 to (maxAmplitude
     * - minAmplitude) / step.
     */
    SeekBar amplitudeGauge;

    /**
     * Together these map seek bar progress to scale: with step 0.1 and a 0..2 range, the bar has
     * 20 steps, and progress 7 gives scale 0.7.
     */
    double step = 0.1;  // Valor do incremento
    int maxAmplitude = 2;  // Valor máximo
    int minAmplitude = 0;



    /**
     * Draws every displacement set of the given frequency onto the stored background and plays the
     * result in imageView as a looping animation at 200 ms per frame. freq must be a key of
     * syncResponse.data. Any exception is only printed, and the previous drawable stays in place.
     */
    public void playAnimation(String freq) {
        try {
            spinner.setVisibility(View.VISIBLE);

            spinner.setVisibility(View.VISIBLE);
            // Removes files in the external cache, except the background image, before drawing
            // starts.
            clearCache(ODSView.this);
            // Each element is one displacement set: an object that maps "id0".."id(n-1)" to an {x,
            // y} offset.
            JSONArray data = syncResponse.getJSONObject("data").getJSONArray(freq); // dados da frequência selecionada
            // Rest pixel position of each point, stored under "width" for x and "height" for y.
            // Index j here matches "id"+j in each data element.
            JSONArray syncPointsPositions = globalVariables.getJsonData().getJSONArray("syncPointsPosition"); // posições dos pontos de sincronização
            frames = new ArrayList<Bitmap>();

            // Collects every frame, all of which are built before the animation is attached to the
            // view.
            AnimationDrawable animationDrawable = new AnimationDrawable();


            for (int i = 0; i < data.length(); i++) {
                org.json.JSONObject frequencyObject = data.getJSONObject(i);
                JSONArray scaledPoints = new JSONArray();
                // Only the number of keys is used here. The loop below reads "id"+j, so the keys
                // must run exactly from id0 upward, and syncPointsPosition needs at least as many
                // entries. Otherwise a JSONException ends the whole method.
                JSONArray keys = frequencyObject.names();

                for (int j = 0; j < keys.length(); j++) {

                    //PONTO ESCALONADO

                    org.json.JSONObject scaledPoint = new org.json.JSONObject();
                    // Screen position = offset × scale + rest position. Example: x offset 50,
                    // scale 0.2 and rest width 100 give x0 = 110.
                    double x0 = frequencyObject.getJSONObject("id"+j).getDouble("x")*scale + syncPointsPositions.getJSONObject(j).getInt("width");
                    double y0 = frequencyObject.getJSONObject("id"+j).getDouble("y")*scale + syncPointsPositions.getJSONObject(j).getInt("height");
                    scaledPoint.put("x", x0);
                    scaledPoint.put("y", y0);
                    scaledPoints.put(scaledPoint);
                }


                // A new bitmap is made for each data entry, so each set is drawn on a fresh
                // background. Bitmap.createBitmap throws if the view is not yet laid out and has
                // zero width or height.
                Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);

                // This is the same path that deleteCacheFiles spares, so the clearCache call above
                // leaves this image in place.
                File fileb = new File(globalVariables.getJsonData().getString("backgroundSyncImagePath"));
                System.out.println("fileb "+ fileb);
                // Inicializar a janela de desenho
                Bitmap bitmapb = BitmapFactory.decodeFile(fileb.getAbsolutePath());
                // Everything drawn below goes into the bitmap. The background is first stretched
                // over the whole view size, without keeping its aspect ratio.
                Canvas canvas = new Canvas(bitmap);
                // Define o retângulo de destino com as dimensões do ImageView
                Rect dstRect = new Rect(0, 0, imageView.getWidth(), imageView.getHeight());

                // Desenha a bitmap no canvas, ajustando o tamanho para o retângulo de destino
                canvas.drawBitmap(bitmapb, null, dstRect, null);


                // Style the paint
                Paint paint = new Paint();
                // Green stroke, 10 px wide, used for the displaced segments.
                paint.setColor(Color.GREEN);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(10);
                paint.setAntiAlias(true);

                // Style the paint lines
                Paint paintFill = new Paint();
                // Filled green dots at the displaced points, and filled white dots at the rest
                // points.
                paintFill.setColor(Color.GREEN);
                paintFill.setStyle(Paint.Style.FILL);
                Paint paintWhite = new Paint();
                paintWhite.setColor(Color.WHITE);
                paintWhite.setStyle(Paint.Style.FILL);
                Paint paintStroke = new Paint();
                paintStroke.setColor(Color.WHITE);
                paintStroke.setStyle(Paint.Style.FILL_AND_STROKE);
                // The dash pattern is 2 px on, 4 px off, starting at phase 50. It draws the
                // rest-shape lines as dotted white segments.
                paintStroke.setPathEffect(new DashPathEffect(new float[]{2, 4}, 50));
                paintStroke.setStrokeWidth(10);
                paintStroke.setAntiAlias(true);

                // The white rest marks of every segment are drawn before any green shape.
                for (int j = 0; j < scaledPoints.length()-1; j++) {
                    float xo0 = (float) syncPointsPositions.getJSONObject(j).getInt("width");
                    float yo0 = (float) syncPointsPositions.getJSONObject(j).getInt("height");
                    float xo1 = (float) syncPointsPositions.getJSONObject(j+1).getInt("width");
                    float yo1 = (float) syncPointsPositions.getJSONObject(j+1).getInt("height");
                    // n points give n-1 segments. Every interior rest point is filled twice, as
                    // the end of one segment and the start of the next, each time at radius 10.
                    canvas.drawCircle(xo0, yo0, 10, paintWhite);
                    canvas.drawCircle(xo1, yo1, 10, paintWhite);
                    canvas.drawLine(xo0, yo0, xo1, yo1, paintStroke);
                }

                // Draws one green segment per pair of neighbouring displaced points, and adds a
                // frame after each segment.
                for (int j = 0; j < scaledPoints.length()-1; j++) {
                    org.json.JSONObject point = scaledPoints.getJSONObject(j);
                    float x0 = (float) point.getDouble("x");
                    float y0 = (float) scaledPoints.getJSONObject(j).getDouble("y");
                    float x1 = (float) scaledPoints.getJSONObject(j+1).getDouble("x");
                    float y1 = (float) scaledPoints.getJSONObject(j+1).getDouble("y");


                    float xo0 = (float) syncPointsPositions.getJSONObject(j).getInt("width");
                    float yo0 = (float) syncPointsPositions.getJSONObject(j).getInt("height");
                    float xo1 = (float) syncPointsPositions.getJSONObject(j+1).getInt("width");
                    float yo1 = (float) syncPointsPositions.getJSONObject(j+1).getInt("height");

                    // Draw the animation on the canvas
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    // The white dots and dashed line mark the rest positions and were drawn first.
                    // The green displaced shape then sits on top where they overlap.

                    canvas.drawCircle(x0, y0, 10, paintFill);
                    canvas.drawCircle(x1, y1, 10, paintFill);
                    canvas.drawLine(x0, y0, x1, y1, paint);

                    // Load the image
                    Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.wegwhite);
                    // Estilo da marca d'água:
                    Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

                    // Definir o tamanho da imagem como um percentual da altura do imageView
                    double heightPercent = 0.1; // 10% da altura do imageView
                    // This local float hides the field scale inside the loop; the field was
                    // already applied to the points above. Example: a view height of 800 and a
                    // watermark height of 200 give 800 × 0.1 / 200 = 0.4, so the watermark is
                    // drawn 80 px high.
                    float scale = (float) (imageView.getHeight() * heightPercent / (float) watermark.getHeight());

                    // Definir a matriz de transformação para escalar a imagem
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    // Calcular a posição da imagem na parte inferior direita
                    RectF dst = new RectF(0, 0, watermark.getWidth(), watermark.getHeight());
                    matrix.mapRect(dst);
                    // mapRect has already given the scaled size, so the watermark's bottom-right
                    // corner lands 2 px inside the view's corner. Example: an 80 × 160 watermark
                    // in an 800 px-high view starts at x = width − 162 and y = 718.
                    matrix.postTranslate(imageView.getWidth() - dst.width() - 2, imageView.getHeight() - dst.height() - 2);
                    // Desenhar a marca d'água na parte inferior direita do Canvas
                    canvas.drawBitmap(watermark, matrix, watermarkPaint);

                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                    // Every frame added for one data entry wraps the same bitmap, so they all show
                    // its final state. Five points give four segments, so that set shows for 4 ×
                    // 200 = 800 ms.
                    animationDrawable.addFrame(bitmapDrawable, 200); // delay de 200 ms para cada quadro
                }
            }

            // Set the AnimationDrawable as the ImageView's drawable
            animationDrawable.setOneShot(false);
            // With one-shot off, the animation loops through all frames until it is replaced,
            // which happens on the next call.
            imageView.setImageDrawable(animationDrawable);

            // Start the animation
            animationDrawable.start();
            // Reached only when every frame was built. An exception skips this step, and the
            // spinner stays visible.
            spinner.setVisibility(View.INVISIBLE);
            spinnerLabel.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        }

    /**
     * Renders each displacement set of freq as one captioned frame, then encodes the frames as a
     * GIF into gifImage.gif in the external cache, where the send button looks for it. Errors are
     * printed only, which leaves either no GIF or an incomplete set of frames.
     */
    public void exportGif(String freq) {

        try {
            // Removes the test<i>.jpg frames and gifImage.gif left by any earlier export, before
            // new ones are written.
            clearCache(ODSView.this);

            // The data and rest positions are read exactly as in playAnimation, with the same
            // id0..id(n-1) rule.
            JSONArray data = syncResponse.getJSONObject("data").getJSONArray(freq); // dados da frequência selecionada
            JSONArray syncPointsPositions = globalVariables.getJsonData().getJSONArray("syncPointsPosition"); // posições dos pontos de sincronização
            frames = new ArrayList<Bitmap>();

            for (int i = 0; i < data.length(); i++) {
                org.json.JSONObject frequencyObject = data.getJSONObject(i);
                JSONArray scaledPoints = new JSONArray();
                JSONArray keys = frequencyObject.names();

                for (int j = 0; j < keys.length(); j++) {

                    //PONTO ESCALONADO

                    org.json.JSONObject scaledPoint = new org.json.JSONObject();
                    // Same mapping as playAnimation: offset × scale + rest position.
                    double x0 = frequencyObject.getJSONObject("id"+j).getDouble("x")*scale + syncPointsPositions.getJSONObject(j).getInt("width");
                    double y0 = frequencyObject.getJSONObject("id"+j).getDouble("y")*scale + syncPointsPositions.getJSONObject(j).getInt("height");
                    scaledPoint.put("x", x0);
                    scaledPoint.put("y", y0);
                    scaledPoints.put(scaledPoint);
                }


                Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);

                File fileb = new File(globalVariables.getJsonData().getString("backgroundSyncImagePath"));

                // Inicializar a janela de desenho
                Bitmap bitmapb = BitmapFactory.decodeFile(fileb.getAbsolutePath());
                Canvas canvas = new Canvas(bitmap);
                Rect dstRect = new Rect(0, 0, imageView.getWidth(), imageView.getHeight());
                // Desenha a bitmap no canvas, ajustando o tamanho para o retângulo de destino
                canvas.drawBitmap(bitmapb, null, dstRect, null);
                // Mostrar a bitmap na ImageView
                imageView.setImageBitmap(bitmap);


                // Style the paint
                Paint paint = new Paint();
                paint.setColor(Color.GREEN);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(10);
                paint.setAntiAlias(true);

                // Style the paint lines
                Paint paintFill = new Paint();
                paintFill.setColor(Color.GREEN);
                paintFill.setStyle(Paint.Style.FILL);
                Paint paintWhite = new Paint();
                paintWhite.setColor(Color.WHITE);
                paintWhite.setStyle(Paint.Style.FILL);
                Paint paintStroke = new Paint();
                paintStroke.setColor(Color.WHITE);
                paintStroke.setStyle(Paint.Style.FILL_AND_STROKE);
                paintStroke.setPathEffect(new DashPathEffect(new float[]{2, 4}, 50));
                paintStroke.setStrokeWidth(10);
                paintStroke.setAntiAlias(true);

                // Unlike playAnimation, the white rest marks are drawn inside this loop for each
                // segment. A later segment's white marks can therefore cover green shapes drawn
                // for earlier segments.
                for (int j = 0; j < scaledPoints.length()-1; j++) {
                    float x0 = (float) scaledPoints.getJSONObject(j).getDouble("x");
                    float y0 = (float) scaledPoints.getJSONObject(j).getDouble("y");
                    float x1 = (float) scaledPoints.getJSONObject(j+1).getDouble("x");
                    float y1 = (float) scaledPoints.getJSONObject(j+1).getDouble("y");


                    float xo0 = (float) syncPointsPositions.getJSONObject(j).getInt("width");
                    float yo0 = (float) syncPointsPositions.getJSONObject(j).getInt("height");
                    float xo1 = (float) syncPointsPositions.getJSONObject(j+1).getInt("width");
                    float yo1 = (float) syncPointsPositions.getJSONObject(j+1).getInt("height");

                    // Draw the animation on the canvas
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    canvas.drawCircle(xo0, yo0, 10, paintWhite);
                    canvas.drawCircle(xo1, yo1, 10, paintWhite);
                    canvas.drawLine(xo0, yo0, xo1, yo1, paintStroke);

                    canvas.drawCircle(x0, y0, 10, paintFill);
                    canvas.drawCircle(x1, y1, 10, paintFill);
                    canvas.drawLine(x0, y0, x1, y1, paint);

                    // Load the image
                    Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.wegwhite);
                    // Estilo da marca d'água:
                    Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

                    // Definir o tamanho da imagem como um percentual da altura do imageView
                    double heightPercent = 0.1; // 10% da altura do imageView
                    // This is the local watermark scale (10% of the view height), not the
                    // displacement field.
                    float scale = (float) (imageView.getHeight() * heightPercent / (float) watermark.getHeight());

                    // Definir a matriz de transformação para escalar a imagem
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    // Calcular a posição da imagem na parte inferior direita
                    RectF dst = new RectF(0, 0, watermark.getWidth(), watermark.getHeight());
                    matrix.mapRect(dst);
                    matrix.postTranslate(imageView.getWidth() - dst.width() - 2, imageView.getHeight() - dst.height() - 2);
                    // Desenhar a marca d'água na parte inferior direita do Canvas
                    canvas.drawBitmap(watermark, matrix, watermarkPaint);


                    Paint paintLegend = new Paint();
                    // Configurações de pintura para a legenda
                    int textSize = 50;
                    // Caption made of the frequency label string, then ": ", then freq, then "Hz".
                    // For freq "30" it ends in ": 30Hz".
                    String text = getString(R.string.dashboard_frequency)+": "+ freq+"Hz";

                    // Obtém as métricas da fonte
                    Paint.FontMetrics fm = new Paint.FontMetrics();
                    paintLegend.setColor(Color.BLACK);
                    paintLegend.setTextSize(textSize);
                    // The text baseline sits at y = 40. fm.top is negative (above the baseline),
                    // so the black box reaches from 5 px above the font top to 5 px below its
                    // bottom. It spans the text width plus 5 px on each side, starting at x = 0.
                    paintLegend.getFontMetrics(fm);

                    // Desenha o retângulo preto de fundo
                    canvas.drawRect(0, 40 + fm.top - 5, 5 + paintLegend.measureText(text) + 5, 40 + fm.bottom + 5, paintLegend);

                    // Desenha o texto branco em cima do retângulo preto
                    paintLegend.setColor(Color.WHITE);
                    // White text is drawn at x = 5, inside the black box's left margin.
                    canvas.drawText(text, 5, 40, paintLegend);

                    imageView.setImageBitmap(bitmap);
                }

                // setImageBitmap always installs a BitmapDrawable, which is why this cast holds
                // for the bitmap drawn just above.
                Bitmap aBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                // Each data entry i is written as a JPEG at quality 100, named test<i>.jpg.
                // Example: the third entry becomes test2.jpg.
                OutputStream fOut = new FileOutputStream(getExternalCacheDir().getAbsolutePath() + "/test"+i+".jpg");
                aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();

                // caminho do arquivo .jpg no diretório de cache externa
                File imgFile = new File(getExternalCacheDir().getAbsolutePath(), "test"+i+".jpg");

                // Carregar o arquivo .jpg como um Bitmap
                FileInputStream imgStream = new FileInputStream(imgFile);
                // Decoding the file again gives a new bitmap. The frames list therefore holds one
                // separate image per entry, rather than the reused drawing bitmap.
                Bitmap bitmapd = BitmapFactory.decodeStream(imgStream);
                imgStream.close();

                // Adicionar o Bitmap ao array frames
                frames.add(bitmapd);

            }

            // Criar um ByteArrayOutputStream para armazenar o arquivo GIF
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Criar um codificador GIF
            GifEncoder encoder = new GifEncoder();
            // The encoder writes into memory first. A 200 ms delay per frame gives one GIF frame
            // per data entry.
            encoder.start(bos);
            encoder.setDelay(200);

            // Para cada Bitmap no array de sequência, adicionar um quadro ao codificador GIF
            for (Bitmap bitmap : frames) {
                encoder.addFrame(bitmap);
            }

            // Finalizar o codificador
            encoder.finish();
            // A write failure here is logged and any partial gifImage.gif is removed, so the
            // share step finds no file and shares nothing.
            try {
                // Salvar o arquivo GIF no armazenamento
                FileOutputStream fos = new FileOutputStream(getExternalCacheDir().getAbsolutePath() + "/gifImage.gif");
                // The encoded bytes are written in one call only after finish() has completed the
                // GIF.
                fos.write(bos.toByteArray());
                fos.close(); // Fechar o FileOutputStream
            } catch (Exception e) {
                e.printStackTrace();
                new File(getExternalCacheDir().getAbsolutePath(), "gifImage.gif").delete();
            }

        } catch (Exception e) {
            // Any failure while reading, drawing or encoding lands here, before gifImage.gif is
            // written.
            e.printStackTrace();
        }

    }



    /**
     * Clears the app's external cache directory through deleteCacheFiles. If getExternalCacheDir
     * returns null, deleteCacheFiles simply returns false and nothing is removed.
     */
    public void clearCache(Context context){
        try {
            // call deleteCacheFiles on cache directory
            deleteCacheFiles(context.getExternalCacheDir());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Recursively deletes files under dir, keeping every directory itself and the background image
     * file. It returns true when every visited entry was deleted or kept on purpose. It returns
     * false for a null or missing path, a failed delete, or an unreadable background path.
     */
    public boolean deleteCacheFiles(File dir) {
        // check if directory exists and is a directory
        if (dir != null && dir.isDirectory()) {
            // list all files and directories inside cache directory
            String[] children = dir.list();
            // delete each file and directory recursively
            for (int i = 0; i < children.length; i++) {
                // The first child that fails stops the walk. Entries listed after it are left
                // untouched, and false is passed up through every parent call.
                boolean success = deleteCacheFiles(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            // all entries were processed; the directory itself is kept
            return true;
        } // check if it's a file and delete it
        else if (dir != null && dir.isFile()) {
            try {
                // Pegar o caminho absoluto da imagem de fundo
                File backgroundImagePath = new File(globalVariables.getJsonData().getString("backgroundSyncImagePath"));
                 // Excluir o arquivo apenas se não for a imagem de fundo
                 if(!dir.equals(backgroundImagePath)) {
                     // File.equals compares path names rather than file contents. The background
                     // image is therefore kept only when its stored path names it exactly as dir
                     // does here.
                     return dir.delete();
                 } else {
                     return true;
                 }
            } catch (Exception ignored) {
                return false;
            }
        } else {
            // Covers null and paths that are neither a file nor a directory, such as ones that no
            // longer exist.
            return false;
        }
    }



    /**
     * Opens the connect screen without calling super or finishing, so this activity stays below it
     * in the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ODSView.this , connect.class);
        startActivity(intent);
    }


    /**
     * Binds the views, sends the sync request, and attaches every listener. The listeners are
     * registered immediately, before the asynchronous result is in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.odrview);
        // Flattens the action bar and paints it with the background color resource. This needs a
        // theme that supplies an action bar.
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        imageView = findViewById(R.id.imageCanvas);
        globalVariables = (global_variables)getApplication();
        sendButton = findViewById(R.id.sendButton);
        frames = new ArrayList<Bitmap>();

        frequencyButton1 = findViewById(R.id.freqButton1);
        frequencyButton2 = findViewById(R.id.freqButton2);
        frequencyButton3 = findViewById(R.id.freqButton3);
        frequencyButton4 = findViewById(R.id.freqButton4);
        frequencyButton5 = findViewById(R.id.freqButton5);
        spinner = findViewById(R.id.spinnerOdr);
        spinnerLabel = findViewById(R.id.spinnerOdrLabel);
        amplitudeGauge = findViewById(R.id.amplitudeGauge);

        // Matches the seek bar's starting progress of 2 × step = 0.2.
        scale = 0.2;

        // Inicialize a classe API
        API.initialize(this);

        try {
            // The sync request body is kept in the global JSON under "apiBodySync". If it is
            // missing, the JSONException skips every listener registration below.
            org.json.JSONObject linkdata = globalVariables.getJsonData().getJSONObject("apiBodySync");

            API.initialize(this).requestSync(linkdata, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject result) {
                    try {
                        // The outcome depends on the statusCode field the API puts in the result
                        // object.
                        int statusCode = result.getInt("statusCode");
                        System.out.println(result);
                        if (statusCode == 200) {
                            syncResponse = result;
                            // Five frequencies are required. getString(4) throws on a shorter
                            // array, and the exception reaches the catch below after syncResponse
                            // and the earlier fields are already set.
                            frequency1 = result.getJSONObject("data").getJSONArray("frequencies").getString(0);
                            frequency2 = result.getJSONObject("data").getJSONArray("frequencies").getString(1);
                            frequency3 = result.getJSONObject("data").getJSONArray("frequencies").getString(2);
                            frequency4 = result.getJSONObject("data").getJSONArray("frequencies").getString(3);
                            frequency5 = result.getJSONObject("data").getJSONArray("frequencies").getString(4);

                            frequencyButton1.setText(frequency1 + "Hz");
                            frequencyButton2.setText(frequency2 + "Hz");
                            frequencyButton3.setText(frequency3 + "Hz");
                            frequencyButton4.setText(frequency4 + "Hz");
                            frequencyButton5.setText(frequency5 + "Hz");

                            // This is the same value as frequency1, and it is drawn first.
                            String mainFrequency = result.getJSONObject("data").getJSONArray("frequencies").getString(0);

                            // Button 1 gets the selected background with white text, and the
                            // others get the border background with the unselected text color. The
                            // click handlers below repeat this pattern for each button.
                            frequencyButton1.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.selectedbutton));
                            frequencyButton2.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                            frequencyButton3.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                            frequencyButton4.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                            frequencyButton5.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                            frequencyButton1.setTextColor(Color.WHITE);
                            frequencyButton2.setTextColor(Color.parseColor("#3f91bd"));
                            frequencyButton3.setTextColor(Color.parseColor("#3f91bd"));
                            frequencyButton4.setTextColor(Color.parseColor("#3f91bd"));
                            frequencyButton5.setTextColor(Color.parseColor("#3f91bd"));
                            // This matches the button shown as selected, so send and the seek bar
                            // act on frequency1.
                            selectedIndex = 1;
                            ODSView.this.playAnimation(mainFrequency);
                        } else if (statusCode == 401) {
                            // Status 401 opens the welcome screen.
                            Intent intent = new Intent(ODSView.this, welcome.class);
                            startActivity(intent);
                        } else {
                            // Any other status builds a message from the error string, the status
                            // code, the response's function field, and the erroriot string.
                            String errorMessage = getString(R.string.error) + " "+ result.getString("statusCode") +"-"+result.getString("function") +": "+ getString(R.string.erroriot);
                            // Criar um AlertDialog.Builder
                            AlertDialog.Builder builder = new AlertDialog.Builder(ODSView.this);
                            builder.setTitle("Ops");
                            builder.setMessage(errorMessage);

                            // Definir o botão de resposta positiva
                            builder.setPositiveButton("OK", (dialog, which) -> {
                                // Código a ser executado quando o botão é pressionado
                                dialog.dismiss(); // Fecha o diálogo
                                // Dismissing with OK also opens the connect screen.
                                Intent intent = new Intent(ODSView.this, connect.class);
                                startActivity(intent);


                            });

                            // Criar e mostrar o AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });



            // Exports the selected frequency and shares it. The export runs on the click thread
            // and finishes before the file check.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // While selectedIndex is 0, nothing is exported, and only a gifImage.gif
                    // already present in the cache would be shared.
                    switch (selectedIndex) {
                        case 1:
                            exportGif(frequency1);
                            break;
                        case 2:
                            exportGif(frequency2);
                            break;
                        case 3:
                            exportGif(frequency3);
                            break;
                        case 4:
                            exportGif(frequency4);
                            break;
                        case 5:
                            exportGif(frequency5);
                            break;
                    }

                    // Referência ao arquivo GIF no cache externo do aplicativo
                    File file = new File(getExternalCacheDir().getAbsolutePath(), "gifImage.gif");
                    // exportGif removes or never writes the file when it fails, so a missing file
                    // ends the click without opening a chooser.
                    if (!file.exists()) {
                        return;
                    }

                    // Cria um Intent para compartilhar o arquivo
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/gif");
                    // The authority string must match a FileProvider declared for this app.
                    // getUriForFile then turns the cache file into a content URI that other apps
                    // can receive.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "net.pelmevia.iot.app.fileprovider", file));
                    startActivity(Intent.createChooser(intent, "Share Emoji"));

                }
            });

            frequencyButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frequencyButton1.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.selectedbutton));
                    frequencyButton2.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton3.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton4.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton5.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton1.setTextColor(Color.WHITE);
                    frequencyButton2.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton3.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton4.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton5.setTextColor(Color.parseColor("#3f91bd"));
                    selectedIndex = 1;
                    try {
                        // Blocks the main thread for 300 ms before drawing. Buttons 3–5 wait 100
                        // ms, and button 2 does not wait.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Draws with the current scale, so this also serves as the replay path when
                    // the seek bar is released.
                    ODSView.this.playAnimation(frequency1);
                }
            });

            frequencyButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frequencyButton1.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton2.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.selectedbutton));
                    frequencyButton3.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton4.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton5.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton1.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton2.setTextColor(Color.WHITE);
                    frequencyButton3.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton4.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton5.setTextColor(Color.parseColor("#3f91bd"));
                    selectedIndex = 2;
                    // Draws frequency2 straight away; this is the only button handler without a
                    // sleep.
                    ODSView.this.playAnimation(frequency2);
                }
            });

            frequencyButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frequencyButton1.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton2.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton3.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.selectedbutton));
                    frequencyButton4.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton5.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton1.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton2.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton3.setTextColor(Color.WHITE);
                    frequencyButton4.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton5.setTextColor(Color.parseColor("#3f91bd"));
                    selectedIndex = 3;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ODSView.this.playAnimation(frequency3);
                }
            });

            frequencyButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frequencyButton1.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton2.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton3.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton4.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.selectedbutton));
                    frequencyButton5.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton1.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton2.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton3.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton4.setTextColor(Color.WHITE);
                    frequencyButton5.setTextColor(Color.parseColor("#3f91bd"));
                    selectedIndex = 4;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ODSView.this.playAnimation(frequency4);
                }
            });

            frequencyButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frequencyButton1.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton2.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton3.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton4.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.borderbutton));
                    frequencyButton5.setBackground(ContextCompat.getDrawable(ODSView.this, R.drawable.selectedbutton));
                    frequencyButton1.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton2.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton3.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton4.setTextColor(Color.parseColor("#3f91bd"));
                    frequencyButton5.setTextColor(Color.WHITE);
                    selectedIndex = 5;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ODSView.this.playAnimation(frequency5);
                }
            });


            // With the current values this is (int)((2 − 0) / 0.1) = 20 steps.
            amplitudeGauge.setMax((int) ((maxAmplitude - minAmplitude) / step));
            // The listener is attached after this call, so no progress callback runs here, and
            // scale keeps the 0.2 set earlier.
            amplitudeGauge.setProgress(2);
            // Dragging only updates scale. Redrawing waits until the touch is released.
            amplitudeGauge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Calcula a amplitude com base no progresso atual
                    scale = minAmplitude + (progress * step);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Não é necessário implementar nada aqui
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Replays the selected button's click handler, including its sleep, so the
                    // animation is rebuilt with the new scale. While selectedIndex is 0, nothing
                    // is redrawn.
                    switch (selectedIndex) {
                        case 1:
                            frequencyButton1.performClick();
                            break;
                        case 2:
                            frequencyButton2.performClick();
                            break;
                        case 3:
                            frequencyButton3.performClick();
                            break;
                        case 4:
                            frequencyButton4.performClick();
                            break;
                        case 5:
                            frequencyButton5.performClick();
                            break;
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The "Platform" preference is read here, but the returned value is not stored.
        SharedPreferences settingsPreferences = getSharedPreferences("User", Context.MODE_PRIVATE);
        settingsPreferences.getString("Platform", "NOPLATFORM");
        // Returning true makes the inflated menu appear.
        inflater.inflate(R.menu.ods_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's home arrow takes the same route as the back key, to the connect screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Returning false leaves every other item unhandled here.
        return false;
    }



}
