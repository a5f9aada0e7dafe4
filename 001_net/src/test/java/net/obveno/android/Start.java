package net.obveno.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (001_net/start): the API stand-in and the chat server, then the launcher under
 * Robolectric; given an e-mail and password (start.email, start.password) it signs in through the
 * login screen. Writes a screenshot of the screen, the open dialogs on top (start.png, or
 * start.screenshot), and prints the screen's text. Not a test: surefire's default includes don't
 * match its name.
 */
@RunWith(Harness.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Rule
    public Harness app = new Harness().withChat();

    @Test
    public void start() throws Exception {
        String email = System.getProperty("start.email");
        // Without start.email the launcher is only opened; a missing password counts as empty.
        Activity shown = email == null ? app.launch() : app.signIn(email, System.getProperty("start.password", ""));
        View screen = shown.getWindow().getDecorView();
        // Drawing yields real pixels only under the native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        StringBuilder text = new StringBuilder(Harness.text(screen));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Each dialog is centred over the screen; save and restore keep one dialog's
                // offset from moving the next.
                canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
                text.append("--- dialog ---\n").append(Harness.text(window));
            }
        }
        File png = new File(System.getProperty("start.screenshot", "start.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + shown.getClass().getSimpleName() + "), screenshot " + png.getAbsolutePath() + ":\n" + text);
    }

    /** Arguments: [e-mail password]. */
    public static void main(String[] args) {
        // Both arguments are needed; a single one is ignored and the launcher is only opened.
        if (args.length > 1) {
            System.setProperty("start.email", args[0]);
            System.setProperty("start.password", args[1]);
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 when the run passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
