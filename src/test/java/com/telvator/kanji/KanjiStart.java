package com.telvator.kanji;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test side of the start: launches KanjiActivity as Android's launcher does with the stand-in
 * server up and the settings pointing at it, runs the main looper while the program works, and
 * keeps what the engine stand-in printed. close() also drops the singletons the program keeps in
 * static fields, since one JVM runs every test (as a new process would start without them).
 */
public class KanjiStart {
    /** Singletons made when their class loads: made again at the next launch (see renewEager). */
    private static final List<String> EAGER = Arrays.asList("com.telvator.bfglib.bfgPlacementsInternal",
            "com.telvator.bfglib.bfgPHPlacement", "com.telvator.bfglib.bfgreporting.bfgRaveAppDataKeys",
            "com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager", "com.telvator.bfglib.bfgTimeManager");
    private static final ByteArrayOutputStream engineOut = new ByteArrayOutputStream();

    public final StandInServer server;
    public final ActivityController<KanjiActivity> controller;
    public final List<String> notes = Collections.synchronizedList(new ArrayList<String>());

    private KanjiStart(StandInServer server, ActivityController<KanjiActivity> controller) {
        this.server = server;
        this.controller = controller;
    }

    public static KanjiStart launch() throws Exception {
        return launch(null);
    }

    /**
     * before runs once the server is up, before the activity is created; the notifications named
     * are recorded in notes from the SDK's start on.
     */
    public static KanjiStart launch(Runnable before, String... observed) throws Exception {
        synchronized (engineOut) {
            if (!(System.out instanceof Tee)) {
                System.setOut(new Tee(System.out));
            }
            engineOut.reset();
        }
        // Yandex binds to the advertising-id service, which is absent as on a device without Play
        // services.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        StandInServer server = StandInServer.start();
        // The settings saved by an earlier launch are read before they are pointed at the server.
        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());
        renewEager();
        StandInServer.pointSettingsAt(server);
        if (before != null) {
            before.run();
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, KanjiActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KanjiStart start = new KanjiStart(server, Robolectric.buildActivity(KanjiActivity.class, launcher));
        start.controller.create();
        start.observe(observed);
        start.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        start.idle();
        return start;
    }

    public KanjiActivity activity() {
        return controller.get();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public boolean awaitRequests(String pathPrefix, int count) throws InterruptedException {
        return await(() -> server.requests(pathPrefix).size() >= count);
    }

    /** What the engine stand-in printed since launch. */
    public static String engine() {
        synchronized (engineOut) {
            return engineOut.toString();
        }
    }

    /** Whether the engine stand-in was called with (slot, 0, data). */
    public static boolean engineGot(int slot, int data) {
        return engine().contains("slot=" + slot + ", defaultReturnValue=0, data=" + data + ")");
    }

    /** Records the names of the notifications posted from now on. */
    public void observe(String... names) {
        for (String name : names) {
            NSNotificationCenter.defaultCenter().addObserver(this, "note", name, null);
        }
    }

    public void note(NSNotification notification) {
        notes.add(notification.getName());
    }

    public void close() throws Exception {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already finished by the test
        }
        idle();
        server.stop();
        dropSingletons();
    }

    /**
     * Drops what the program keeps in static fields of initialized classes (its singletons, held
     * activities, contexts and views), as a new process starts without them.
     */
    private static void dropSingletons() throws Exception {
        ClassLoader loader = KanjiActivity.class.getClassLoader();
        String here = loader.getResource("com/telvator/kanji/KanjiActivity.class").getPath();
        File root = new File(here.substring(0, here.length() - "com/telvator/kanji/KanjiActivity.class".length()));
        List<File> files = new ArrayList<File>();
        collect(new File(root, "com/telvator"), files);
        collect(new File(root, "co/midalor"), files);
        for (File file : files) {
            String name = file.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '.');
            Class<?> c = initialized(name.substring(0, name.length() - ".class".length()));
            if (c == null || EAGER.contains(c.getName())) {
                continue;
            }
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Class<?> t = f.getType();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && t != Object.class && (t.isAssignableFrom(c)
                        || Context.class.isAssignableFrom(t) || View.class.isAssignableFrom(t))) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * The eager singletons of an earlier launch are made again, once the notification center and
     * the settings they register with and read exist.
     */
    private static void renewEager() throws Exception {
        NSNotificationCenter.initialize();
        for (String name : EAGER) {
            Class<?> c = initialized(name);
            if (c == null) {
                continue;
            }
            Constructor<?> make = c.getDeclaredConstructor();
            make.setAccessible(true);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, make.newInstance());
                }
            }
        }
    }

    /** The class if it is built and already initialized (setting a field of another would run its
     * static initializer outside the program), else null. */
    private static Class<?> initialized(String name) {
        try {
            Class<?> c = Class.forName(name, false, KanjiActivity.class.getClassLoader());
            c.getDeclaredFields();
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Method shouldBeInitialized = unsafeClass.getMethod("shouldBeInitialized", Class.class);
            return (Boolean) shouldBeInitialized.invoke(theUnsafe.get(null), c) ? null : c;
        } catch (Throwable notBuilt) {
            return null;
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().endsWith(".class")) {
                out.add(f);
            }
        }
    }

    /** Keeps a copy of System.out: the engine stand-in prints what it receives there. */
    private static class Tee extends PrintStream {
        Tee(PrintStream out) {
            super(out, true);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            synchronized (engineOut) {
                engineOut.write(b, off, len);
            }
        }

        @Override
        public void write(int b) {
            super.write(b);
            synchronized (engineOut) {
                engineOut.write(b);
            }
        }
    }
}
