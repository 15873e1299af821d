/*
 * Starts the service and the main activity the way the tests do, and prints the toolbar title, the
 * message and each button's label and enabled state. It then draws the window's decor view into a
 * bitmap, using Robolectric's native graphics mode so drawing gives real pixels, and writes that
 * bitmap as a PNG file.
 */
package com.brinevex.android.Observer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Not a test: starts the app as Android does (Connector, its service, then MainActivity), prints
 * what the main screen shows and writes its picture to target/main-screen.png.
 * Run with: mvn -B test -Dtest=ShowMainScreen
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen extends AppRun {

    @Test
    public void show() throws IOException {
        startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle());
        System.out.println("Message: " + ((TextView) activity.findViewById(R.id.textMessage)).getText());
        // Lists the four buttons in a fixed order, so the printout always reads the same way.
        for (int id : new int[] {R.id.StartButton, R.id.StopButton, R.id.restartButton, R.id.stopBTButton}) {
            Button button = activity.findViewById(id);
            System.out.println("Button " + button.getText() + ": " + (button.isEnabled() ? "enabled" : "disabled"));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out; a zero width or
        // height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist; the stream is closed even if compressing fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }
}
