/*
 * Robolectric tests drive MainActivity's setup screen against a local GxDevice listening on a
 * loopback socket. Each test first starts the device and writes its address into the default
 * shared preferences, then launches the screen. Each test then fills fields, presses save and
 * waits for the toast. The tests check what the device received, what was saved and what the next
 * launch shows.
 */
package com.selrador.gxconfigtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.selrador.socket.R;

import gxdevice.GxDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The field order matches DEFAULTS, and both launch() and fields() walk the fields in this
     * order.
     */
    private static final int[] FIELDS = {R.id.input_customer_id, R.id.input_device_id, R.id.input_model_id,
            R.id.input_server_url, R.id.input_server_port, R.id.input_local_ip, R.id.input_gate_way,
            R.id.input_net_mask, R.id.input_wifi_ssid, R.id.input_wifi_password};
    /**
     * The field texts joined in FIELDS order, each followed by a comma; the empty device ID gives
     * the ",," that the tests replace.
     */
    private static final String DEFAULTS =
            "0000010000000001,,ZK0007,monitor.example,5577,172.16.2.2,172.16.1.1,255.255.248.0,saas,YOUR_WIFI_PASSWORD,";

    private GxDevice device;
    private SharedPreferences preferences;

    /** Starts the stand-in device on a loopback port and points the app's setting at it. */
    @Before
    public void startDevice() throws Exception {
        // Port 0 binds a free ephemeral port, which startDevice then stores as device_port.
        device = new GxDevice(0);
        new Thread(device).start();
        // Each test sets device_ip and device_port in the same default preferences the activity is
        // launched with.
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putString("device_ip", "127.0.0.1")
                .putString("device_port", String.valueOf(device.server.getLocalPort())).commit();
    }

    @After
    public void stopDevice() throws Exception {
        // Closing the socket makes the blocked accept throw, and the device's loop ends because
        // the server is closed.
        device.server.close();
    }

    /** Launches the screen; as on Android, a field changed off the main thread throws. */
    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread main = Thread.currentThread();
        for (int id : FIELDS) {
            ((EditText) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // The thread that launched the activity counts as the main thread, so any text
                    // change from another thread fails the test.
                    if (Thread.currentThread() != main) throw new IllegalStateException("view touched off the main thread");
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {}
            });
        }
        return activity;
    }

    private static String fields(MainActivity activity) {
        StringBuilder texts = new StringBuilder();
        for (int id : FIELDS) {
            texts.append(((EditText) activity.findViewById(id)).getText()).append(',');
        }
        return texts.toString();
    }

    private static void set(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses save and runs the main looper until the worker thread's toast shows. */
    private static String save(MainActivity activity) throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(R.id.button_save).performClick();
        // The wait is bounded at 1500 rounds of 10 ms, about 15 seconds, and the method returns
        // null if no toast appeared in that time.
        for (int i = 0; i < 1500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            // Idling the main looper runs whatever the worker posted, which is how the toast gets
            // shown.
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstLaunchShowsTheDefaults() {
        assertEquals(DEFAULTS, fields(launch()));
    }

    @Test
    public void checksumSelfCheckLogsMinus115() {
        // The check reads the first log line under the tag GXT, so no earlier GXT entry may be
        // logged.
        launch().test1();
        assertEquals("sumCheck = -115", ShadowLog.getLogsForTag("GXT").get(0).msg);
    }

    @Test
    public void emptyDeviceIdIsNumberedFromTheLocalIpAndNothingIsSent() throws Exception {
        MainActivity activity = launch();
        set(activity, R.id.input_local_ip, "10.1.7.254");
        assertEquals("本机编号：07fe", save(activity));
        assertEquals("07fe", ((EditText) activity.findViewById(R.id.input_device_id)).getText().toString());
        // A local IP that is not four dotted numbers gives a toast and no number.
        set(activity, R.id.input_device_id, "");
        set(activity, R.id.input_local_ip, "10.1.7");
        assertNotNull(save(activity));
        assertEquals("", ((EditText) activity.findViewById(R.id.input_device_id)).getText().toString());
        // A null field means no packet ever reached the device.
        assertNull(device.received);
    }

    @Test
    public void writtenSetupStepsToTheNextDeviceAndIsSaved() throws Exception {
        MainActivity activity = launch();
        set(activity, R.id.input_device_id, "0202");
        assertEquals("写入成功", save(activity));
        // The device's data is exactly the comma-joined fields, trailing comma included.
        assertEquals(DEFAULTS.replace(",,", ",0202,"), device.received);
        // A fresh launch reads the saved values: device ID 0202 steps to 0203 and the IP's last
        // part steps from 2 to 3.
        assertEquals(DEFAULTS.replace(",,", ",0203,").replace("172.16.2.2", "172.16.2.3"), fields(launch()));
    }

    @Test
    public void refusedPacketShowsTheReplyAndSavesNothing() throws Exception {
        MainActivity activity = launch();
        set(activity, R.id.input_device_id, "0202");
        // 300 bytes of data wrap the length byte, so the device's checksum check fails.
        set(activity, R.id.input_wifi_password, "x".repeat(300));
        // The first six reply bytes are the device's answer: "GX", length 2, command 1, status 1
        // and its inversion -2.
        assertEquals("写入失败：[71, 88, 2, 1, 1, -2, 0, 0, 0, 0]", save(activity));
        assertFalse(preferences.contains("input_device_id"));
    }

    @Test
    public void noDeviceListeningShowsTheConnectionError() throws Exception {
        // With no listener on the port, the connection is refused before any packet is sent.
        device.server.close();
        MainActivity activity = launch();
        set(activity, R.id.input_device_id, "0202");
        assertTrue(save(activity).contains("refused"));
    }
}
