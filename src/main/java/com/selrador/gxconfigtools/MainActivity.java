/*
 * Lets a user fill in a ten-field device configuration form, send it to a device over TCP as one
 * framed packet, and keep the values in default shared preferences. onResume asks mHandler to load
 * the saved values into the fields, and the save button runs networkTask on a new thread. That
 * task either derives a missing device number from the local IP and stops, or frames all fields,
 * sends them and reads a short reply. On success it steps the local IP and device number before
 * message 1 saves the form. View and toast work goes through mHandler, whose codes 0, 1 and 2 mean
 * show text, save then show text, and load.
 */
package com.selrador.gxconfigtools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrador.socket.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    /**
     * Form fields bound in onCreate; handler message 2 fills them, message 1 saves them, and
     * networkTask reads them to build the packet.
     */
    private EditText input_customer_id;
    private EditText input_device_id;
    private EditText input_model_id;
    private EditText input_server_url;
    private EditText input_server_port;
    private EditText input_local_ip;
    private EditText input_gate_way;
    private EditText input_net_mask;
    private EditText input_wifi_ssid;
    private EditText input_wifi_password;

    private final String TAG="GXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        input_customer_id = findViewById(R.id.input_customer_id);
        input_device_id = findViewById(R.id.input_device_id);
        input_model_id = findViewById(R.id.input_model_id);
        input_server_url = findViewById(R.id.input_server_url);
        input_server_port = findViewById(R.id.input_server_port);
        input_local_ip = findViewById(R.id.input_local_ip);
        input_gate_way = findViewById(R.id.input_gate_way);
        input_net_mask = findViewById(R.id.input_net_mask);
        input_wifi_ssid = findViewById(R.id.input_wifi_ssid);
        input_wifi_password = findViewById(R.id.input_wifi_password);

    }

    /**
     * Only the save button starts work; the exchange runs on a new thread because blocking socket
     * calls are not allowed on the Android main thread.
     */
    public void onClick(View view){
        if (view.getId() == R.id.button_save){
            new Thread(networkTask).start();
        }
    }

    /**
     * A Handler built without a Looper binds to the creating thread, here the main thread, so
     * every case below runs there and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast toast = Toast.makeText(MainActivity.this, (String)msg.obj, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 17, 17);
                    toast.show();
                    break;
                case 1:
                    // Saves the fields as they stand when this message is handled, which is after
                    // any setText runnables posted earlier on the same queue.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("input_customer_id", input_customer_id.getText().toString());
                    editor.putString("input_device_id", input_device_id.getText().toString());
                    editor.putString("input_model_id", input_model_id.getText().toString());
                    editor.putString("input_server_url", input_server_url.getText().toString());
                    editor.putString("input_server_port", input_server_port.getText().toString());
                    editor.putString("input_local_ip", input_local_ip.getText().toString());
                    editor.putString("input_gate_way", input_gate_way.getText().toString());
                    editor.putString("input_net_mask", input_net_mask.getText().toString());
                    editor.putString("input_wifi_ssid", input_wifi_ssid.getText().toString());
                    editor.putString("input_wifi_password", input_wifi_password.getText().toString());
                    editor.apply();
                    Toast toast1 = Toast.makeText(MainActivity.this, (String)msg.obj, Toast.LENGTH_LONG);
                    toast1.setGravity(Gravity.TOP, 17, 17);
                    toast1.show();
                    break;
                case 2:
                    SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // Each default applies only when its key has never been saved.
                    input_customer_id.setText(preferences2.getString("input_customer_id","0000010000000001"));
                    input_device_id.setText(preferences2.getString("input_device_id",""));
                    input_model_id.setText(preferences2.getString("input_model_id","ZK0007"));
                    input_server_url.setText(preferences2.getString("input_server_url","monitor.example"));
                    input_server_port.setText(preferences2.getString("input_server_port","5577"));
                    input_local_ip.setText(preferences2.getString("input_local_ip","172.16.2.2"));
                    input_gate_way.setText(preferences2.getString("input_gate_way","172.16.1.1"));
                    input_net_mask.setText(preferences2.getString("input_net_mask","255.255.248.0"));
                    input_wifi_ssid.setText(preferences2.getString("input_wifi_ssid","saas"));
                    input_wifi_password.setText(preferences2.getString("input_wifi_password","YOUR_WIFI_PASSWORD"));
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the form from preferences on every resume, so edits that were never saved are
        // replaced by the stored values.
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Adds the first length bytes as signed values; for example, test1's bytes sum to
     * -3-4+8-128+2+0+10 = -115, which is not above 255, so the low 8 bits give 0x8D, returned as
     * byte -115.
     */
    private byte sumCheck(byte[] array, int length)
    {
        int sum = 0;
        for (int index = 0; index < length; ++index)
        {
            sum += array[index];
        }
        if (sum > 0xFF) //和超过255时取补码
        {
            sum = (~sum) + 1; //求补码
        }
        sum = sum & 0xFF; //只保留低8位
        return (byte) sum;
    }

    public void test1() {
        byte[] data = {(byte)0xFD, (byte)0xFC, 8, (byte)0x80, 2, 0, 10};
        byte result = sumCheck(data, 7);
        Log.e(TAG, "sumCheck = " + result);
    }

    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            String customer_id = input_customer_id.getText().toString();
            String device_id = input_device_id.getText().toString();
            String model_id = input_model_id.getText().toString();
            String server_url = input_server_url.getText().toString().trim();
            String server_port = input_server_port.getText().toString().trim();
            String local_ip = input_local_ip.getText().toString().trim();
            String gate_way = input_gate_way.getText().toString().trim();
            String net_mask = input_net_mask.getText().toString().trim();
            String wifi_ssid = input_wifi_ssid.getText().toString();
            String wifi_password = input_wifi_password.getText().toString();
            Log.i(TAG, "场地编码："+customer_id);
            Log.i(TAG, "本机编号："+device_id);
            Log.i(TAG, "产品编码："+model_id);
            Log.i(TAG, "服务器地址（域名或IP）："+server_url);
            Log.i(TAG, "服务器端口号："+server_port);
            Log.i(TAG, "本机IP："+local_ip);
            Log.i(TAG, "网关："+gate_way);
            Log.i(TAG, "子网掩码："+net_mask);
            Log.i(TAG, "WIFI名称："+wifi_ssid);
            Log.i(TAG, "WIFI密码："+(TextUtils.isEmpty(wifi_password) ? "" : "******"));

            if (TextUtils.isEmpty(device_id)){
                String[] ips = local_ip.split("\\.");
                int ip_3, ip_4;
                try {
                    ip_3 = Integer.parseInt(ips[2]);
                    ip_4 = Integer.parseInt(ips[3]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // A local IP that is not four dotted numbers gives no number.
                    mHandler.sendMessage(mHandler.obtainMessage(0, e.getMessage()));
                    return;
                }
                // Views are changed on the main thread only.
                String number = String.format("%02x", ip_3) + String.format("%02x", ip_4);
                mHandler.post(() -> input_device_id.setText(number));
                mHandler.sendMessage(mHandler.obtainMessage(0, "本机编号："+number));
                return;
            }

            // Every field, including the last, is followed by a comma, so ten fields give ten
            // commas.
            String allstr = customer_id+','+device_id+','+model_id+','+server_url+','+server_port+','+local_ip+','+gate_way+','+net_mask+','+wifi_ssid+','+wifi_password+',';
            Log.d(TAG, "allstr length = " + allstr.length());

            byte[] data = {};
            try {
                // Non-ASCII text takes several UTF-8 bytes, so data.length can exceed the
                // character count logged above.
                data = allstr.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 包结构："GX" + 长度 + 命令 + 数据 + 校验
            int len = data.length + 4 + 1;
            // Two header bytes, the length and command bytes, the data, and one checksum byte: 60
            // data bytes give a 65-byte packet.
            byte[] pack = new byte[len];
            byte[] head = "GX".getBytes();
            pack[0] = head[0];
            pack[1] = head[1];
            // Data length plus one, cast to a byte, so only the low 8 bits are kept: 60 data bytes
            // give 61.
            pack[2] = (byte)(data.length + 1);
            pack[3] = 1;
            // The checksum covers only the data bytes, summed as signed values; for the data "1,"
            // the sum is 49+44 = 93, and ~93 & 0xff = 162 (0xA2).
            int sum = 0;
            for (int i = 0; i < data.length; i++) {
                sum += data[i];
            }
            pack[len - 1] = (byte)(~sum & 0xff);
            System.arraycopy(data, 0, pack, 4, data.length);
            Log.d(TAG, "data length:" + len);
            // The socket, and with it its streams, is closed on every path.
            try (Socket client = new Socket()) {
                // On a site the device is at 192.168.5.1:1001; the settings device_ip and device_port point it elsewhere.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // Connecting and waiting for the reply each time out after 10 seconds.
                client.setSoTimeout(10 * 1000);
                // A non-numeric device_port makes parseInt throw, and the general catch below
                // reports it.
                client.connect(new InetSocketAddress(settings.getString("device_ip", "192.168.5.1"), Integer.parseInt(settings.getString("device_port", "1001"))), 10 * 1000);
                OutputStream os = client.getOutputStream();
                InputStream is = client.getInputStream();

                os.write(pack);
                os.flush();

                byte[] buf = new byte[10];
                // A single read of at most 10 bytes; success requires byte 3 to equal the command
                // value 1 sent in pack[3] and byte 4 to be zero.
                is.read(buf);
                if (buf[3] == 1 && buf[4] == 0){
                    String[] ips = local_ip.split("\\.");//将字符串按照.分割成ip的四段
                    if(ips !=null && ips.length == 4){
                        int ip_3 = Integer.parseInt(ips[2]);
                        int ip_4 = Integer.parseInt(ips[3])+1;
                        // Posted before message 1, so the stepped values are the ones saved.
                        mHandler.post(() -> input_device_id.setText(String.format("%02x", ip_3) + String.format("%02x", ip_4)));
                        // The updated array element is what the runnable on the next line joins
                        // back into the IP text.
                        ips[3] = ip_4 + "";
                        mHandler.post(() -> input_local_ip.setText(ips[0] +'.'+ips[1] +'.'+ips[2] +'.'+ ips[3]));
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(1, "写入成功"));
                }else{
                    mHandler.sendMessage(mHandler.obtainMessage(0, "写入失败：" + Arrays.toString(buf)));
                }

                // Closing here leaves the try-with-resources close with an already closed socket,
                // which has no further effect.
                os.close();
                is.close();
                client.close();
            } catch (SocketTimeoutException e) {
                mHandler.sendMessage(mHandler.obtainMessage(0, e.getMessage()));
            } catch (Exception e) {
                mHandler.sendMessage(mHandler.obtainMessage(0, e.getMessage()));
            }
        }
    };
}
