/*
 * Lets the user take a photo after the devices are chosen and passes it on to FullImage. The
 * button either requests camera permission or, once it is granted, launches the camera with a new
 * temp file in the external cache as output, saving the file path in the application globals.
 * onActivityResult opens FullImage for every result. It adds a Base64 PNG of the returned bitmap
 * only for request code 1888, the code that onRequestPermissionsResult uses to start a capture.
 */
package net.pelmevia.iot.app.WEGSync;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;

public class TakeImage extends AppCompatActivity {
    String imagePath;
    global_variables globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_image);

        final Button button1 = (Button) findViewById(R.id.button1);

        globals = (global_variables) getApplication();

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, the click only sends the request, with code 1; the user
                // must tap again after granting.
                if (ContextCompat.checkSelfPermission(TakeImage.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(TakeImage.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no installed app can handle the capture
                    // intent, and then the click does nothing.
                    if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException | JSONException ex) {
                            System.out.println(ex);
                        }
                        // If the file could not be created, the error is printed and the camera is
                        // not launched. The URI comes from the app's FileProvider authority, so
                        // the camera app can write into the file.
                        if (photoFile != null) {
                            Uri photoURI = FileProvider.getUriForFile(TakeImage.this, "net.pelmevia.iot.app.fileprovider", photoFile);
                            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(pictureIntent, 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Empties the whole external cache first, so only the newest photo file remains. It then
     * creates a uniquely named file (background_image, random digits, .jpg) and saves its path
     * under "backgroundSyncImagePath" before the camera writes to it.
     */
    private File createImageFile() throws IOException, JSONException {
        clearExternalCache(TakeImage.this);
        File image = File.createTempFile(
                "background_image",  /* prefix */
                ".jpg",         /* suffix */
                new File(getExternalCacheDir().getAbsolutePath())  /* directory */
        );
        imagePath = image.getAbsolutePath();
        globals.putString("backgroundSyncImagePath", imagePath);
        return image;
    }


    public static void clearExternalCache(Context context) {
        try {
            File cacheFile = context.getExternalCacheDir();
            deleteRecursively(cacheFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, children before their directory. The first failed delete stops the walk
     * and returns false, and null or a path that is neither a file nor a directory also gives
     * false.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
            return file.delete();
        } else if (file != null && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = new Intent(TakeImage.this, FullImage.class);
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            // The thumbnail is compressed to lossless PNG and Base64-encoded so it can be stored
            // as a string under both "bitmap" and "backgroundImageBitmap". The Bitmap itself is
            // also added to the intent as an extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String img_str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            try {
                globals.putString("bitmap", img_str);
                globals.putString("backgroundImageBitmap", img_str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("bitmap", photo);
        }
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 100 is handled here. On grant, the camera opens with code 1888 and no output
        // file, so the result comes back as a thumbnail in the "data" extra.
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(TakeImage.this, "camera permission granted", Toast.LENGTH_LONG).show();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, 1888);
            } else {
                Toast.makeText(TakeImage.this, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }
}
