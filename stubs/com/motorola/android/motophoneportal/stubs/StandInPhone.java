package com.motorola.android.motophoneportal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.motorola.android.motophoneportal.androidui.IntroActivity;
import com.motorola.android.motophoneportal.androidui.MDNSService;
import com.motorola.android.motophoneportal.androidui.PersonalPortalService;
import com.motorola.android.motophoneportal.androidui.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.io.OutputStream;

/**
 * The stand-in phone (stubs/: not the product). It runs the app under Robolectric as a phone
 * would: it gives the host facts a phone has, lets the app's own services start and bind, opens
 * the launcher screen, presses its connect button and keeps the main looper turning, so that the
 * server serves http://127.0.0.1:8080/ until the process is stopped. Each screen it opens is
 * saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInPhone {

    /** The app's services, started and bound as Android would. */
    public ServiceController<PersonalPortalService> mPortalService;
    public ServiceController<MDNSService> mMDNSService;

    /**
     * The start: runs {@link #serve()} under Robolectric until the process is stopped.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StandInPhone.class, "serve"));
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        start();
        System.out.println("Serving on http://127.0.0.1:" + PORT + "/ - stop the process to end.");
        // Ends with the command that started it, which may be a build tool that leaves it behind.
        ProcessHandle parent = ProcessHandle.current().parent().orElse(null);
        while (parent == null || parent.isAlive()) {
            turn(200);
        }
        stop();
    }

    /** The serving port, as the app's resources give it. */
    public static final int PORT = 8080;

    /**
     * Boots, opens the launcher, presses connect, and waits until the server takes connections.
     */
    public void start() throws Exception {
        boot();
        Activity intro = open(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
        open(connect(intro));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                turn(100);
            }
        }
    }

    /** Stops the app's service, and so the server, as the system would on shutdown. */
    public void stop() {
        mPortalService.destroy();
        mMDNSService.destroy();
    }

    /**
     * Gives the phone's facts and lets the app's services run: a started service is created
     * and its binder handed to whoever binds it.
     */
    public void boot() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("358240051111110");
        StandInProvider.register(StandInContacts.class, "contacts");
        new File("/tmp/motophoneportal/sdcard").mkdirs(); // the phone's storage card, served as /sdcard
        StandInProvider.register(StandInMedia.class, "media");
        StandInProvider.register(MessagingProvider.class, "sms", "call_log");
        // Before the portal service, which binds MDNSService as it is created.
        mMDNSService = runService(MDNSService.class);
        mPortalService = runService(PersonalPortalService.class);
    }

    /**
     * Creates the service, starts it, and hands its binder to bindService calls for it.
     */
    public static <T extends Service> ServiceController<T> runService(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller;
    }

    /**
     * Presses the launcher's connect button and returns the intent it sends.
     */
    public Intent connect(Activity intro) {
        intro.findViewById(R.id.INTRO_WIFI_BTN).performClick();
        return shadowOf(intro).getNextStartedActivity();
    }

    /**
     * Opens the screen that the intent names, as the launcher or another screen would.
     */
    public Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(cls, intent);
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        turn(500);
        saveScreen(activity);
        return activity;
    }

    /**
     * Lets the main looper run what is due, for about the given time.
     */
    public static void turn(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the screen's window into target/screens/<Activity>.png.
     */
    public static File saveScreen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (OutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return png;
    }
}
