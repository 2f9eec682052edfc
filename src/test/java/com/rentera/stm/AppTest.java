package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in runs with its seed data, every test starts like a
 * fresh process on a device with a network, and the helpers drive the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.FoundGeocoder.class)
public abstract class AppTest {

    /**
     * The device's geocoder: Robolectric's own does not answer the blocking lookup JobList makes
     * on SDK 35. It finds every address at one place in Springfield.
     */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        static String asked;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked = name;
            Address address = new Address(Locale.US);
            address.setLatitude(39.7911);
            address.setLongitude(-89.6622);
            return Collections.singletonList(address);
        }
    }

    static final String TOM = "tom@jobsync.example";
    static final String MARIA = "maria@jobsync.example";

    @Before
    public void freshStart() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        restartProcess();
        setOnline(true);
    }

    /** Lets the requests still under way answer, so that no reply reaches the next test. */
    @After
    public void finishRequests() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("requests under way", () -> tasks.getActiveCount() == 0);
    }

    /** What a new process would have: JobList's static state as the class loader leaves it. */
    static void restartProcess() throws Exception {
        for (Field field : JobList.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                field.setAccessible(true);
                field.set(null, field.getType() == int.class ? (Object) 0
                        : field.getType() == float.class ? (Object) 0f : null);
            }
        }
        Field loading = JobList.class.getDeclaredField("currently_loading");
        loading.setAccessible(true);
        loading.set(null, "Y");
        LoginActivity.sending_from_login = 0;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                    true, android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** Runs the main looper until the condition holds, as replies of the background tasks arrive. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Logs in through the login screen and returns the job list it opens, loaded from the server. */
    static JobList login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        waitFor("login", login::isFinishing);
        return openJobList(follow(login, JobList.class));
    }

    /** Waits until a started JobList shows the loaded day. */
    static JobList openJobList(JobList jobList) {
        waitFor("job list", () -> JobList.date_shown != null && !(JobList.first_load != null && JobList.first_load == 0
                && "Y".equals(field(JobList.class, "currently_loading"))));
        return jobList;
    }

    static JobList startJobList() {
        return openJobList(Robolectric.buildActivity(JobList.class).setup().get());
    }

    /** Runs the action with the backend unreachable: connections go where nothing listens. */
    static void withServerUnreachable(Runnable action) {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 1)));
        try {
            action.run();
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /**
     * Runs the action with the backend's replies passed through change on their way to the app,
     * and waits until they have reached it. A reply that change makes null is broken off halfway,
     * as by a dropped connection. The app's connections are tunnelled, as through a proxy, to a
     * relay that holds the backend's certificate.
     */
    static void withReplies(UnaryOperator<String> change, Runnable action) throws Exception {
        SSLContext ssl = BackendServer.ssl();
        AtomicInteger served = new AtomicInteger();
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!relay.isClosed()) {
                try (Socket tunnel = relay.accept()) {
                    head(tunnel.getInputStream());
                    tunnel.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(tunnel, null, tunnel.getPort(), false);
                    tls.setUseClientMode(false);
                    String[] request = head(tls.getInputStream()).split("\r\n");
                    String host = "", length = "0";
                    for (String line : request) {
                        String lower = line.toLowerCase(Locale.ROOT);
                        host = lower.startsWith("host:") ? line.substring(5).trim() : host;
                        length = lower.startsWith("content-length:") ? line.substring(15).trim() : length;
                    }
                    byte[] body = tls.getInputStream().readNBytes(Integer.parseInt(length));
                    HttpURLConnection backend = (HttpURLConnection) new URL("https://" + host + request[0].split(" ")[1])
                            .openConnection(Proxy.NO_PROXY);
                    backend.setRequestMethod(request[0].split(" ")[0]);
                    if (body.length > 0) {
                        backend.setDoOutput(true);
                        backend.getOutputStream().write(body);
                    }
                    String reply = new String(backend.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    String changed = change.apply(reply);
                    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                    byte[] sent = changed == null ? Arrays.copyOf(out, out.length / 2) : changed.getBytes(StandardCharsets.UTF_8);
                    OutputStream o = tls.getOutputStream();
                    o.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\n"
                            + "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(changed == null ? out.length : sent.length)
                            + "\r\n").getBytes(StandardCharsets.UTF_8));
                    o.write(sent);
                    o.write((changed == null ? "" : "\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    o.flush();
                    served.incrementAndGet();
                    tls.close();
                } catch (IOException e) {
                    // the relay was closed, or the app gave up on the connection
                }
            }
        }).start();
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) relay.getLocalSocketAddress()));
        try {
            action.run();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            waitFor("replies", () -> served.get() > 0 && tasks.getActiveCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ProxySelector.setDefault(direct);
            relay.close();
        }
    }

    /** Reads a request's head, up to its empty line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("closed");
            }
            head.append((char) c);
        }
        return head.toString();
    }

    static Object field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
