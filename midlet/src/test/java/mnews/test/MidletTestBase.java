package mnews.test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import stubs.server.NewsServer;

/**
 * Runs the built MIDlet (the JAD named by the system property mnews.jad, default target/mnews.jad) in
 * MicroEmulator's headless launcher inside this JVM, against the news server stand-in on free loopback ports.
 *
 * The MIDlet's classes come from the jar through MicroEmulator's own MIDletClassLoader (child first), not from
 * target/classes: reach them only by reflection (midletClass, field, call), never by a direct reference.
 * Keys go in as the phone sends them: raw MIDP key codes of MicroEmulator's default device.
 */
public abstract class MidletTestBase {

    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7, KEY_STAR = '*', KEY_POUND = '#';

    protected NewsServer server;
    private final List<String> errors = new ArrayList<String>();
    private final LoggerAppender errorCatcher = new LoggerAppender() {
        public void append(LoggingEvent e) {
            if (e.getThrowable() != null || e.getLevel() == LoggingEvent.ERROR) {
                error(e.getMessage() + (e.getThrowable() == null ? "" : ": " + e.getThrowable()));
                if (e.getThrowable() != null) {
                    e.getThrowable().printStackTrace(realErr);
                }
            }
        }
    };
    private PrintStream realErr = System.err;
    private Thread.UncaughtExceptionHandler oldHandler;
    private MIDlet midlet;
    /** The phone's record stores (MicroEmulator's file RMS): kept from one start to the next within a test. */
    private File rmsHome;
    /** The screen size of the last start (restartMidlet starts on the same phone). */
    private int[] deviceSize;
    /** JAD attributes the next startMidlet adds or replaces (name to value), e.g. Rotate-Supported. */
    protected final java.util.Map<String, String> jadAttributes = new java.util.LinkedHashMap<String, String>();

    @Before
    public void startServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("mnews.sms.log") == null) {
            System.setProperty("mnews.sms.log", new File("target", "sms-sent.txt").getAbsolutePath());
        }
        server = new NewsServer(0, 0);
        server.start();
        org.microemu.cldc.sms.Connection.clearSent();
        // The MIDlet's e.printStackTrace() on a static type other than Throwable escapes MicroEmulator's logger
        // and goes to System.err: catch the header line of each such trace.
        realErr = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            public synchronized void write(int b) {
                realErr.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String l = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                line.reset();
                if (l.matches("([\\w$]+\\.)+[\\w$]*(Exception|Error)(:.*)?")) {
                    error("printed " + l);
                }
            }
        }, true));
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errorCatcher.append(
            new LoggingEvent(LoggingEvent.ERROR, "uncaught in " + t.getName(), null, e)));
    }

    @After
    public void stopAll() {
        if (midlet != null) {
            try {
                MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
                if (access != null) {
                    access.destroyApp(true);
                }
                MIDletBridge.notifyDestroyed();
            } catch (Exception e) {
                System.err.println("stopping the MIDlet: " + e);
            }
            midlet = null;
        }
        Logger.removeAppender(errorCatcher);
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        System.setErr(realErr);
        if (server != null) {
            server.stop();
        }
        if (rmsHome != null) {
            try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(rmsHome.toPath())) {
                all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                // a temp folder left behind
            }
        }
    }

    /** Starts the MIDlet on MicroEmulator's default device (176x176 canvas, 176x220 full screen). */
    protected void startMidlet() throws Exception {
        startMidlet(0, 0);
    }

    /** Starts the MIDlet on a device whose screen is width x height (0, 0 = the default device). */
    protected void startMidlet(int width, int height) throws Exception {
        deviceSize = new int[] {width, height};
        File jad = new File(System.getProperty("mnews.jad", "target/mnews.jad")).getAbsoluteFile();
        assertTrue("no JAD at " + jad + " (build the MIDlet first)", jad.isFile());
        StringBuilder out = new StringBuilder();
        for (String line : new String(Files.readAllBytes(jad.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.startsWith("Server-") || line.startsWith("MIDlet-Jar-URL:")
                || jadAttributes.containsKey(line.split(":", 2)[0].trim())) {
                continue;
            }
            out.append(line).append('\n');
        }
        jadAttributes.forEach((name, value) -> out.append(name).append(": ").append(value).append('\n'));
        out.append("MIDlet-Jar-URL: ").append(new File(jad.getParentFile(), "mnews.jar").toURI()).append('\n');
        out.append("Server-Host: 127.0.0.1\n");
        out.append("Server-Port: ").append(server.getSocketPort()).append('\n');
        out.append("Server-Http-Port: ").append(server.getHttpPort()).append('\n');
        File copy = File.createTempFile("mnews-test", ".jad");
        copy.deleteOnExit();
        Files.write(copy.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));

        List<String> args = new ArrayList<String>();
        if (!Boolean.getBoolean("mnews.verbose")) {
            args.add("--quiet");
        }
        if (width > 0) {
            args.add("--resizableDevice");
            args.add(String.valueOf(width));
            args.add(String.valueOf(height));
        } else { // named, or the launcher keeps the device of an earlier start in this JVM
            args.add("--device");
            args.add("org/microemu/device/default/device.xml");
        }
        if (rmsHome == null) {
            rmsHome = Files.createTempDirectory("mnews-rms").toFile();
        }
        Field home = org.microemu.app.Config.class.getDeclaredField("meHome"); // where the file RMS keeps the stores
        home.setAccessible(true);
        home.set(null, rmsHome);
        args.add("--rms");
        args.add("file");
        args.add(copy.getPath());
        Logger.addAppender(errorCatcher);
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args.toArray(new String[0])); // loads the jar and calls startApp, then returns
        waitFor("the MIDlet to start", 10000, () -> MIDletBridge.getCurrentMIDlet() != before
            && MIDletBridge.getCurrentMIDlet() != null && gameLoop() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running MIDlet and starts it again from the JAD: the next start on the same phone (the RMS stays). */
    protected void restartMidlet() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.notifyDestroyed();
        midlet = null;
        startMidlet(deviceSize[0], deviceSize[1]);
    }

    // ---- input

    /** Presses and releases a key (raw MIDP key code: KEY_*, or '0'..'9'), then lets the game loop take it. */
    protected void press(int keyCode) throws InterruptedException {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(keyCode);
        Thread.sleep(60);
        d.keyReleased(keyCode);
        Thread.sleep(120);
    }

    protected void press(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** The Displayable the phone shows: the GameCanvas, or a TextBox/Alert the MIDlet put up. */
    protected Object currentDisplayable() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /** Chooses the command with this label on the current Displayable (e.g. "Dong y" on a TextBox). */
    protected void command(String label) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Displayable shown = d.getCurrent();
        for (Object c : (List<?>) call(shown, "getCommands")) {
            if (label.equals(((Command) c).getLabel())) {
                d.commandAction((Command) c, shown);
                Thread.sleep(150);
                return;
            }
        }
        fail("no command " + label + " on " + shown);
    }

    // ---- reading state

    /** A MIDlet class as the running MIDlet sees it (loaded from the jar by MicroEmulator's class loader). */
    protected Class<?> midletClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** com.talsavel.framework.GameLoop.getInstance() of the running MIDlet (null before the loop exists). */
    protected Object gameLoop() throws Exception {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().startsWith("com.talsavel")) {
            return null;
        }
        return call(midletClass("com.talsavel.framework.GameLoop"), "getInstance");
    }

    /** The screen the game loop shows now (a com.talsavel.framework.Widget), or null. */
    protected Object currentScreen() throws Exception {
        Object loop = gameLoop();
        return loop == null ? null : field(loop, "currentScreen");
    }

    /** The simple class name of the current screen, e.g. "MainScreen", or "" when none. */
    protected String currentScreenName() throws Exception {
        Object s = currentScreen();
        return s == null ? "" : s.getClass().getSimpleName();
    }

    /** Waits until the current screen's simple class name is the given one. */
    protected void waitForScreen(String simpleName, long timeoutMs) throws Exception {
        waitFor("screen " + simpleName, timeoutMs, () -> simpleName.equals(currentScreenName()));
    }

    /** Polls the condition every 50 ms; fails the test (naming what it waited for and the screen) on timeout. */
    protected void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; current screen: " + (gameLoop() == null ? "-" : currentScreenName())
            + "; errors: " + errors());
    }

    /** A field's value (any visibility, declared in the class or a superclass); target may be a Class for statics. */
    protected static Object field(Object target, String name) throws Exception {
        Field f = findField(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    protected static void setField(Object target, String name, Object value) throws Exception {
        Field f = findField(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** Calls a method by name and argument count (any visibility); target may be a Class for statics. */
    protected static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // Not Method.invoke: after 15 calls the JDK generates an accessor class in the MIDlet's
                    // class loader, which cannot load jdk.internal.reflect.MethodAccessorImpl.
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    if (!Modifier.isStatic(m.getModifiers())) {
                        h = h.bindTo(target);
                    }
                    try {
                        return h.invokeWithArguments(args);
                    } catch (Throwable t) {
                        throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name + "/" + args.length);
    }

    /** Saves what the phone's screen shows now as target/screens/<name>.png (for looking at a failing test). */
    protected File screenshot(String name) throws IOException {
        J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
        File f = new File("target/screens", name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(copy, "png", f);
        return f;
    }

    // ---- what the MIDlet did outside

    private void error(String s) {
        synchronized (errors) {
            errors.add(s);
        }
        realErr.println("[error seen by the test] " + s);
    }

    /** Exceptions and errors seen so far: logged by the emulator, printed by the MIDlet, or thrown out of a thread. */
    protected List<String> errors() {
        synchronized (errors) {
            return new ArrayList<String>(errors);
        }
    }

    /** Fails if errors() has an entry that contains none of the allowed texts (e.g. "RecordStoreNotFoundException"). */
    protected void assertNoErrors(String... allowed) {
        List<String> left = errors();
        for (String a : allowed) {
            left.removeIf(e -> e.contains(a));
        }
        assertTrue("errors: " + left, left.isEmpty());
    }

    /** The SMS the MIDlet sent through the phone (number, port, text), oldest first. */
    protected List<org.microemu.cldc.sms.Connection.Sent> smsSent() {
        return org.microemu.cldc.sms.Connection.sent();
    }
}
