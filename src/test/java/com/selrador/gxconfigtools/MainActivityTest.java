package com.selrador.gxconfigtools;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.selrador.socket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int[] FIELDS = {R.id.input_customer_id, R.id.input_device_id, R.id.input_model_id,
            R.id.input_server_url, R.id.input_server_port, R.id.input_local_ip, R.id.input_gate_way,
            R.id.input_net_mask, R.id.input_wifi_ssid, R.id.input_wifi_password};

    private static String[] fields(MainActivity activity) {
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            texts[i] = ((EditText) activity.findViewById(FIELDS[i])).getText().toString();
        }
        return texts;
    }

    @Test
    public void firstLaunchShowsTheDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(String.join(",", "0000010000000001", "", "ZK0007", "monitor.example", "5577", "172.16.2.2",
                "172.16.1.1", "255.255.248.0", "saas", "YOUR_WIFI_PASSWORD"), String.join(",", fields(activity)));
        assertEquals("保存", ((android.widget.Button) activity.findViewById(R.id.button_save)).getText().toString());
    }

    @Test
    public void checksumSelfCheckLogsMinus115() {
        Robolectric.buildActivity(MainActivity.class).setup().get().test1();
        assertEquals("sumCheck = -115", ShadowLog.getLogsForTag("GXT").get(0).msg);
    }
}
