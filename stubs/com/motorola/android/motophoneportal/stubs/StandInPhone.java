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
import java.time.Duration;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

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
                StandInFacts.reportSignal(RuntimeEnvironment.getApplication());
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
        StandInFacts.give(app);
        StandInProvider.register(StandInContacts.class, "contacts");
        StandInProvider.register(StandInBrowser.class, "browser");
        StandInMedia.register().installSystemSounds(new File(StandInFacts.SDCARD.getParentFile(), "system/media/audio"));
        StandInProvider.register(MessagingProvider.class, "sms", "call_log");
        sServices.clear();
        sBound.clear();
        sStarted.clear();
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
        sServices.put(cls.getName(), controller);
        sBound.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller;
    }

    /**
     * The app's running services by class name, those of them that clients bind, and the start
     * requests already handed on.
     */
    private static final Map<String, ServiceController<?>> sServices = new HashMap<>();
    private static final Set<ServiceController<?>> sBound = new HashSet<>();
    private static final Set<Intent> sStarted = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Hands each startService intent that names one of the app's services on to that service,
     * creating it first if it is not running, and destroys each service that has stopped itself
     * and that no client binds, as Android would.
     */
    public static void runStartedServices() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() == null || !sStarted.add(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = sServices.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                sServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, sStarted.size() + 1);
        }
        sServices.values().removeIf(controller -> {
            boolean stopped = !sBound.contains(controller) && shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) {
                controller.destroy();
            }
            return stopped;
        });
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
     * Lets the main looper run what is due, for about the given time. The phone's clock moves on
     * with the real time that passes, so that delayed work on every looper comes due.
     */
    public static void turn(long millis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            runStartedServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - last));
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
