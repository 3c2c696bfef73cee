package com.alreno.filtercamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.alreno.filtercamera.core.FilterCatalog.FilterType;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.scroll.FilterStripScroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilterEffectsTest {
    static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colours = {Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200)};
        for (int i = 0; i < 3; i++) {
            p.setColor(colours[i]);
            c.drawRect(i * 80, 0, i * 80 + 80, 160, p);
        }
        p.setShader(new LinearGradient(240, 0, 320, 0, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP));
        c.drawRect(240, 0, 320, 160, p);
        p.setShader(null);
        p.setColor(Color.rgb(128, 128, 128));
        c.drawRect(0, 160, 320, 240, p);
        return b;
    }

    @Test
    public void eachFilterChangesTheFrameAsNamed() throws Exception {
        Bitmap in = picture();
        MainActivity main = AppHost.start(in);
        in.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/fe/input.png"));
        for (FilterType t : FilterType.values()) {
            MainActivity.cameraController.selectFilter(t);
            AppHost.idle();
            System.out.println(t + " offset " + FilterStripScroller.getScrollOffset());
            AppHost.frames(1);
            AppHost.shownFrame().compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/fe/" + t + ".png"));
        }
    }
}
