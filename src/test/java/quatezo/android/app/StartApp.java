/*
 * A single test walks the launch path and leaves an image of where it ends up. The assertion makes
 * the test fail if the launcher ever stops handing over to Login.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: does the host's part. The app is created, the launcher opens, and the screen
 * it goes on to is drawn to target/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        WelcomeScreen launcher = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(Login.class, next).setup().get();
        View view = screen.getWindow().getDecorView();
        // The decor view has no size until it is measured and laid out, so it is forced to exactly
        // 480 by 800 before drawing; without this the bitmap stays blank.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // The NATIVE graphics mode set on the class makes Robolectric paint real pixels into this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
