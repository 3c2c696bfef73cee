/*
 * A single manual test. It takes the picture named by the picture system property, or AppHost's
 * default picture when the property is absent or empty, hands it to AppHost.launch, and encodes a
 * screenshot of the resulting camera screen as PNG.
 */
package com.alreno.filtercamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (run by name: mvn test -Dtest=StartApp [-Dpicture=FILE]) and
 * writes a PNG of what the camera screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("picture");
        Bitmap picture = file == null || file.isEmpty() ? AppHost.defaultPicture() : BitmapFactory.decodeFile(file);
        MainActivity main = AppHost.launch(picture);
        File out = new File(System.getProperty("user.dir"), "target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect; try-with-resources
            // closes the stream even if compress throws.
            AppHost.screenshot(main).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
