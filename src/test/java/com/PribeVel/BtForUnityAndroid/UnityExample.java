package com.PribeVel.BtForUnityAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

/* The plug-in's start: plays Unity's part (its activity and a game's calls) and the other phone,
 * under Robolectric as the Android host. Run with: mvn -q test -Dtest=UnityExample */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    @Test
    public void hostAndExchangeOnePacket() throws Exception
    {
        ShadowLog.stream = System.out;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // Unity's side: its activity, then the calls a game's script makes
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BT_Plugin.Initialize();
        BT_Plugin.btPlugin.CreateServer("00001101-0000-1000-8000-00805F9B34FB");

        // The other phone connects to the listening socket
        Field serverSocket = BT_Server.class.getDeclaredField("mmServerSocket");
        serverSocket.setAccessible(true);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket phoneSide = shadowOf((BluetoothServerSocket) serverSocket.get(BT_Plugin.bt_server)).deviceConnected(phone);
        BT_PluginTest.waitFor(() -> BT_Plugin.isConnected);

        // The game sends one packet; the other phone reads it
        BT_Plugin.btPlugin.WriteMessage(new byte[] {0, 0, 0, 3, 'h', 'i', '!'});
        DataInputStream fromGame = new DataInputStream(shadowOf(phoneSide).getOutputStreamSink());
        byte[] received = new byte[fromGame.readInt()];
        fromGame.readFully(received);
        Log.i("Phone", "received " + new String(received));

        // The other phone answers with one packet; the game takes it after NewInputData
        DataOutputStream toGame = new DataOutputStream(shadowOf(phoneSide).getInputStreamFeeder());
        toGame.writeInt(5);
        toGame.write("hello".getBytes());
        toGame.flush();
        BT_PluginTest.waitFor(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains("NewInputData")));
        Log.i("Game", "GetInputData gave " + new String(BT_Plugin.btPlugin.GetInputData()));

        BT_Plugin.btPlugin.Disconnect();
    }
}
