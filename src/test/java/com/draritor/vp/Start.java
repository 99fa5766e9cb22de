package com.draritor.vp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draritor.extras.TinyDB;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the test suite: starts MainActivity the way a phone would, with Robolectric as the
 * host and the servers' stand-in on this machine, waits until the start has finished loading and
 * saves the screen as target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TinyDB tinydb = new TinyDB(activity);
        StandIn.waitFor(() -> !tinydb.getString("lastRefresh").isEmpty()
                && !tinydb.getListString("listClasses").isEmpty() && !tinydb.getListString("listTeacher").isEmpty());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
    }
}
