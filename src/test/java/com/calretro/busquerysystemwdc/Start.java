package com.calretro.busquerysystemwdc;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Server;

/**
 * The program's start under its host here, Robolectric: `mvn test -Dtest=Start`. Starts the
 * stand-in server on the port of the settings (res/values/settings.xml), opens MainActivity as
 * the launcher does and saves a screenshot to target/screenshot-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void main() throws Exception {
        Server server = Server.start(8099, new File("src/main/assets/" + MainActivity.cityDB));
        try {
            MainActivity activity = MainActivityTest.launch();
            screenshot(activity.getWindow().getDecorView(), "target/screenshot-main.png");
        } finally {
            server.stop();
        }
    }

    /** The nearby arrival list, opened with MainActivity's button: target/screenshot-arrival.png. */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void arrivalList() throws Exception {
        Server server = Server.start(8099, new File("src/main/assets/" + MainActivity.cityDB));
        try {
            ArrivalTimeActivity arrival = ArrivalTimeActivityTest.open(MainActivityTest.launch(), R.id.btnMainNearbyArrival).get();
            screenshot(arrival.getWindow().getDecorView(), "target/screenshot-arrival.png");
        } finally {
            server.stop();
        }
    }

    static void screenshot(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + new File(file).getAbsolutePath());
    }

    /**
     * The stop map (MainActivity's stop map button, its nearest platform tapped: the arrivals
     * panel) and the one-stop screen (a stop name tapped in the nearby arrival list):
     * target/screenshot-stopmap.png and target/screenshot-onestop.png.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void stopMapAndOneStop() throws Exception {
        Server server = Server.start(8099, new File("src/main/assets/" + MainActivity.cityDB));
        try {
            MainNearStopActivity map = MainNearStopActivityTest.open(MainActivityTest.launch());
            MainNearStopActivityTest.tapPlatform(map, "A");
            screenshot(map.getWindow().getDecorView(), "target/screenshot-stopmap.png");
            ShowOneStopActivity oneStop = ShowOneStopActivityTest.fromArrivalList(MainActivityTest.launch());
            screenshot(oneStop.getWindow().getDecorView(), "target/screenshot-onestop.png");
        } finally {
            server.stop();
        }
    }
}
