/*
 * Tests drive the plug-in's static entry points under Robolectric, using a shadowed default
 * adapter that is switched on and a built activity set as Unity's current activity. Outcomes are
 * read from BT_Plugin's static fields and from log lines under the tag "Unity", which
 * UnityPlayer.UnitySendMessage writes as object.method(message). Helpers host a server and let a
 * second device connect through the shadow server socket, deliver broadcasts on the main looper,
 * and poll for results that arrive from reader or connect threads. tearDown resets the shared
 * static state after every test.
 */
package com.PribeVel.BtForUnityAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BT_PluginTest
{
    /**
     * The same UUID string is passed to CreateServer and ConnectToServer and used for the socket
     * made directly in the failure test, so all of them address one service record.
     */
    private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * The plug-in is expected to register for this action after ConnectToServer and drop that
     * registration once a device is chosen.
     */
    private static final String PICKER_SELECTED = "android.bluetooth.devicepicker.action.DEVICE_SELECTED";

    private Activity unityActivity;
    private BluetoothAdapter adapter;
    private BluetoothDevice phone;

    @Before
    public void setUp()
    {
        // Enabling the default adapter's shadow here is what the plug-in sees, as the IsEnabled
        // test shows by toggling this shadow afterwards.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialize takes Unity's activity from this field, so it must be set before any test
        // calls Initialize.
        UnityPlayer.currentActivity = unityActivity;
    }

    @After
    public void tearDown()
    {
        // Static fields persist beyond a single test, and Initialize keeps an existing instance,
        // so each one is cancelled or cleared here; otherwise the next test would reuse the old
        // plug-in, server or queued packets.
        if (BT_Plugin.bt_connectManager != null) BT_Plugin.bt_connectManager.cancel();
        if (BT_Plugin.bt_server != null) BT_Plugin.bt_server.cancel();
        BT_Plugin.btPlugin = null;
        BT_Plugin.mBluetoothAdapter = null;
        BT_Plugin.currentActivity = null;
        BT_Plugin.isConnected = false;
        BT_Plugin.bufferData.clear();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void initializeMakesOneInstanceWhoseIsEnabledFollowsTheAdapter()
    {
        // A second Initialize must keep the first instance instead of replacing it.
        BT_Plugin.Initialize();
        BT_Plugin first = BT_Plugin.btPlugin;
        BT_Plugin.Initialize();

        assertSame(first, BT_Plugin.btPlugin);
        assertSame(unityActivity, BT_Plugin.currentActivity);
        assertTrue(BT_Plugin.btPlugin.IsEnabled());
        shadowOf(adapter).setEnabled(false);
        assertFalse(BT_Plugin.btPlugin.IsEnabled());
    }

    @Test
    public void initializeOnADeviceWithoutBluetoothMakesNoPlugin()
    {
        // With Bluetooth support off, the plug-in creates no instance, so btPlugin stays null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BT_Plugin.Initialize();
        assertNull(BT_Plugin.btPlugin);
    }

    @Test
    public void enableAsksOnlyWhileOffAndDisableTurnsItOff()
    {
        shadowOf(adapter).setEnabled(false);
        BT_Plugin.Initialize();
        // While the adapter is off, EnableBT starts the system enable request from Unity's
        // activity. While it is on, the next check shows that it starts nothing.
        BT_Plugin.btPlugin.EnableBT();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(unityActivity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        BT_Plugin.btPlugin.EnableBT();
        assertNull(shadowOf(unityActivity).getNextStartedActivity());

        BT_Plugin.btPlugin.DisableBT();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void adapterTurningOnAndOffReachesUnityAndStopsTheServer()
    {
        BT_Plugin.Initialize();
        BT_Plugin.btPlugin.CreateServer(MY_UUID);
        // Clearing the log drops ServerStarted, so only messages caused by the two broadcasts are
        // compared.
        ShadowLog.clear();

        broadcastState(BluetoothAdapter.STATE_ON);
        broadcastState(BluetoothAdapter.STATE_OFF);

        assertNull(BT_Plugin.bt_server);
        // Each broadcast is first forwarded to Main Camera.Message_3 with its action. On
        // STATE_OFF, the server is stopped before BtAdapterDisabled is sent.
        assertEquals(Arrays.asList(
                "Main Camera.Message_3(" + BluetoothAdapter.ACTION_STATE_CHANGED + ")",
                "BluetoothForAndroid.BtAdapterEnabled()",
                "Main Camera.Message_3(" + BluetoothAdapter.ACTION_STATE_CHANGED + ")",
                "BluetoothForAndroid.ServerStopped()",
                "BluetoothForAndroid.BtAdapterDisabled()"), unityMessages());
    }

    @Test
    public void adapterOffAndTheDevicesAclDisconnectDropTheConnection() throws Exception
    {
        connectAsServer();
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertFalse(BT_Plugin.isConnected);

        // Broadcasting STATE_OFF does not change the shadow adapter, which stays enabled, so
        // hosting a second time still works.
        connectAsServer();
        BluetoothDevice headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // An ACL disconnect from a device other than the connected one must leave the connection
        // up. Only the phone's own disconnect below drops it.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertTrue(BT_Plugin.isConnected);

        ShadowLog.clear();
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        assertFalse(BT_Plugin.isConnected);
        assertEquals(Arrays.asList(
                "Main Camera.Message_3(" + BluetoothDevice.ACTION_ACL_DISCONNECTED + ")",
                "BluetoothForAndroid.DeviceDisconnected()"), unityMessages());
    }

    @Test
    public void hostingAcceptsOneDevice() throws Exception
    {
        connectAsServer();

        assertTrue(BT_Plugin.isConnected);
        // The server handles a single device: after accepting the phone, bt_server is cleared and
        // ServerStopped follows DeviceConnected.
        assertNull(BT_Plugin.bt_server);
        assertEquals(Arrays.asList(
                "BluetoothForAndroid.ServerStarted()",
                "BluetoothForAndroid.DeviceConnected()",
                "BluetoothForAndroid.ServerStopped()"), unityMessages());
    }

    @Test
    public void stopServerStopsListeningAndNoServerIsMadeWhileBluetoothIsOff() throws Exception
    {
        BT_Plugin.Initialize();
        BT_Plugin.btPlugin.CreateServer(MY_UUID);
        BT_Plugin.btPlugin.StopServer();

        assertNull(BT_Plugin.bt_server);
        assertEquals(Arrays.asList("BluetoothForAndroid.ServerStarted()", "BluetoothForAndroid.ServerStopped()"), unityMessages());

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, CreateServer must leave bt_server null.
        BT_Plugin.btPlugin.CreateServer(MY_UUID);
        assertNull(BT_Plugin.bt_server);
    }

    @Test
    @Config(shadows = ShadowAdapterThatCannotListen.class)
    public void aFailedListenStopsTheServer() throws Exception
    {
        BT_Plugin.Initialize();
        BT_Plugin.btPlugin.CreateServer(MY_UUID);
        // The result is polled rather than asserted immediately, so the check holds whether the
        // failed listen is handled on this thread or another.
        waitFor(() -> BT_Plugin.bt_server == null);

        assertEquals(Arrays.asList("BluetoothForAndroid.ServerStarted()", "BluetoothForAndroid.ServerStopped()"), unityMessages());
    }

    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterThatCannotListen extends ShadowBluetoothAdapter
    {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
        {
            // Every listen attempt fails, so the plug-in never gets a server socket.
            throw new IOException("listen failed");
        }
    }

    @Test
    public void joiningThroughTheDevicePickerConnects() throws Exception
    {
        BT_Plugin.Initialize();
        // The first picker is closed without a selection.
        BT_Plugin.btPlugin.ConnectToServer(MY_UUID);
        // This discards the first picker's intent, so the next read returns the picker started by
        // the second call.
        shadowOf(unityActivity).getNextStartedActivity();
        BT_Plugin.btPlugin.ConnectToServer(MY_UUID);

        Intent picker = shadowOf(unityActivity).getNextStartedActivity();
        assertEquals("android.bluetooth.devicepicker.action.LAUNCH", picker.getAction());
        assertTrue(picker.hasExtra("android.bluetooth.devicepicker.extra.NEED_AUTH"));
        assertFalse(picker.getBooleanExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", true));
        // The picker must be launched with authentication not required and FILTER_TYPE set to 2.
        assertEquals(2, picker.getIntExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE", 0));

        broadcast(new Intent(PICKER_SELECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        // The connect finishes off the test thread, so the test waits for isConnected instead of
        // asserting it immediately.
        waitFor(() -> BT_Plugin.isConnected);

        assertEquals(Arrays.asList(
                "BluetoothForAndroid.AttemptConnectToServer()",
                "BluetoothForAndroid.DeviceConnected()"), unityMessages());
        // After a selection, no receiver remains for the picker action, so a later selection
        // cannot trigger another connect.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(PICKER_SELECTED)));
    }

    @Test
    public void joiningWithoutADeviceOrWithAFailedConnectReportsFailure() throws Exception
    {
        BT_Plugin.Initialize();
        BT_Plugin.btPlugin.ConnectToServer(MY_UUID);
        // A selection with no device extra must report failure as soon as the broadcast is
        // handled, with no wait.
        broadcast(new Intent(PICKER_SELECTED));
        assertEquals(Arrays.asList(
                "BluetoothForAndroid.AttemptConnectToServer()",
                "BluetoothForAndroid.FailConnectToServer()"), unityMessages());

        ShadowLog.clear();
        // A socket to the phone for the same UUID is created and closed here. The assertions that
        // follow expect the plug-in's next connect to the phone to fail.
        phone.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID)).close();
        BT_Plugin.btPlugin.ConnectToServer(MY_UUID);
        broadcast(new Intent(PICKER_SELECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        // Failure is reported from the connect attempt, so the test waits until both messages have
        // been logged.
        waitFor(() -> unityMessages().size() == 2);

        assertEquals(Arrays.asList(
                "BluetoothForAndroid.AttemptConnectToServer()",
                "BluetoothForAndroid.FailConnectToServer()"), unityMessages());
        assertFalse(BT_Plugin.isConnected);
    }

    @Test
    public void writeMessageSendsOnlyWhileConnected() throws Exception
    {
        BT_Plugin.Initialize();
        // Before any connection exists, this call must simply return. The phone's socket has not
        // been created yet.
        BT_Plugin.btPlugin.WriteMessage(new byte[] {1});

        BluetoothSocket phoneSide = connectAsServer();
        // Bytes are sent exactly as given, including the caller's length prefix: six bytes go in
        // and the same six reach the phone.
        BT_Plugin.btPlugin.WriteMessage(new byte[] {0, 0, 0, 2, 7, 8});

        PipedInputStream sink = shadowOf(phoneSide).getOutputStreamSink();
        assertEquals(6, sink.available());
        byte[] received = new byte[6];
        sink.read(received);
        assertArrayEquals(new byte[] {0, 0, 0, 2, 7, 8}, received);
    }

    @Test
    public void receivedBytesAreSplitIntoPacketsInOrder() throws Exception
    {
        BluetoothSocket phoneSide = connectAsServer();
        assertNull(BT_Plugin.btPlugin.GetInputData());

        ShadowLog.clear();
        // Each packet is a four-byte big-endian length followed by that many bytes: 0,0,0,3 frames
        // "abc" and 0,0,0,1 frames "d". The result is two queued packets and two NewInputData
        // messages.
        shadowOf(phoneSide).getInputStreamFeeder().write(new byte[] {0, 0, 0, 3, 'a', 'b', 'c', 0, 0, 0, 1, 'd'});
        waitFor(() -> unityMessages().size() == 2);

        assertArrayEquals("abc".getBytes(), BT_Plugin.btPlugin.GetInputData());
        assertArrayEquals("d".getBytes(), BT_Plugin.btPlugin.GetInputData());
        // Packets come out in arrival order, and an empty queue returns null.
        assertNull(BT_Plugin.btPlugin.GetInputData());
        assertEquals(Arrays.asList("BluetoothForAndroid.NewInputData()", "BluetoothForAndroid.NewInputData()"), unityMessages());
    }

    @Test
    public void aNegativeLengthEndsTheReading() throws Exception
    {
        BluetoothSocket phoneSide = connectAsServer();
        BT_ConnectManager manager = BT_Plugin.bt_connectManager;

        // The header -1,-1,-1,-1 reads as length -1. The reader thread must stop, so the valid "x"
        // packet after it is never queued.
        shadowOf(phoneSide).getInputStreamFeeder().write(new byte[] {-1, -1, -1, -1, 0, 0, 0, 1, 'x'});
        // The join is bounded so that a reader that never stops fails the isAlive check instead of
        // hanging the test.
        manager.join(5000);

        assertFalse(manager.isAlive());
        assertNull(BT_Plugin.btPlugin.GetInputData());
    }

    @Test
    public void disconnectClearsTheQueueAndTellsUnity() throws Exception
    {
        // The name is set before connecting, and the connect manager is expected to report it as
        // the remote device name.
        shadowOf(phone).setName("Other phone");
        BluetoothSocket phoneSide = connectAsServer();
        assertEquals("Other phone", BT_Plugin.bt_connectManager.getRemoteDeviceName());

        shadowOf(phoneSide).getInputStreamFeeder().write(new byte[] {0, 0, 0, 1, 'z'});
        // The test waits until a packet is queued, so Disconnect is shown to empty a queue that is
        // not empty.
        waitFor(() -> unityMessages().contains("BluetoothForAndroid.NewInputData()"));
        ShadowLog.clear();
        BT_Plugin.btPlugin.Disconnect();

        assertFalse(BT_Plugin.isConnected);
        assertNull(BT_Plugin.bt_connectManager);
        assertNull(BT_Plugin.btPlugin.GetInputData());
        assertEquals(Arrays.asList("BluetoothForAndroid.DeviceDisconnected()"), unityMessages());
    }

    // Hosts through the plug-in and lets the other phone connect; returns the other phone's socket.
    private BluetoothSocket connectAsServer() throws Exception
    {
        // Clearing the log first means unityMessages shows only what this hosting produces.
        ShadowLog.clear();
        BT_Plugin.Initialize();
        BT_Plugin.btPlugin.CreateServer(MY_UUID);
        // The listening socket inside BT_Server is reached by reflection so that its shadow can
        // simulate the phone connecting; deviceConnected returns the phone's end.
        Field serverSocket = BT_Server.class.getDeclaredField("mmServerSocket");
        serverSocket.setAccessible(true);
        BluetoothSocket phoneSide = shadowOf((BluetoothServerSocket) serverSocket.get(BT_Plugin.bt_server)).deviceConnected(phone);
        // ServerStopped is logged after DeviceConnected, so once it appears, the connection is up
        // and this method can return.
        waitFor(() -> unityMessages().contains("BluetoothForAndroid.ServerStopped()"));
        return phoneSide;
    }

    private void broadcastState(int state)
    {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private void broadcast(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers are dispatched through the main looper, and idling it runs them before the
        // caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages()
    {
        // Only the message text of "Unity" log entries is kept, in logged order, which is the form
        // the tests compare against.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The check is polled up to 500 times with 10 ms sleeps, about five seconds. The final
        // assertion then fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
