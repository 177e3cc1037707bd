package com.PribeVel.BtForUnityAndroid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.UUID;

/* When initializing a client, we use a UUID that is also
 * used by the server.
 */
public class BT_Client extends Thread
{
    private static final String TAG = "PribeVel.BT_Client";

    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;

    public boolean isOk;

    /**
     * Unity gets AttemptConnectToServer first. A null device or UUID, or an IOException, then adds
     * FailConnectToServer and leaves isOk false.
     */
    public BT_Client(BluetoothDevice device, String MY_UUID)
    {
        UnityPlayer.UnitySendMessage("BluetoothForAndroid","AttemptConnectToServer","");

        // Use a temporary object that is later assigned to mmSocket, because mmSocket is final
        BluetoothSocket tmp = null;
        mmDevice = device;

        try
        {
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            // MY_UUID is the app's UUID string, also used in the server code
            tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
        }
        catch (IOException e)
        {
            Log.e(TAG, "Socket's create() method failed", e);
            UnityPlayer.UnitySendMessage("BluetoothForAndroid","FailConnectToServer","");
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, "NullPointerException ", e);
            UnityPlayer.UnitySendMessage("BluetoothForAndroid","FailConnectToServer","");
        }
        mmSocket = tmp;

        if(mmSocket != null)
        {
            // isOk is true only when a socket exists, and run checks it before calling connect.
            isOk = true;
        }
    }

    public void run()
    {
        // Cancel discovery before connecting
        if(BT_Plugin.mBluetoothAdapter.isDiscovering())
        {
            // An ongoing discovery slows a connection attempt, so it is cancelled here, even when
            // isOk turns out false.
            BT_Plugin.mBluetoothAdapter.cancelDiscovery();
        }

        try
        {
            if(!isOk)
            {
                // No Unity message is sent here; a failed create was already reported.
                return;
            }
            // Connect to the remote device through the socket. This call blocks
            // until it succeeds or throws an exception.
            mmSocket.connect();
        }
        catch (IOException connectException)
        {
            // Unable to connect; close the socket and return
            Log.e(TAG, "Unable to connect; close the socket and return", connectException);
            UnityPlayer.UnitySendMessage("BluetoothForAndroid","FailConnectToServer","");
            cancel();
            return;
        }

        // The connection attempt succeeded. Perform work associated with the connection in a separate thread.
        UnityPlayer.UnitySendMessage("BluetoothForAndroid","DeviceConnected","");
        // Launch the connect manager
        BT_Plugin.bt_connectManager = new BT_ConnectManager(mmSocket);
        // isConnected is set last, after bt_connectManager is assigned and started, so
        // WriteMessage does not act on a true flag with an unset manager.
        BT_Plugin.bt_connectManager.start();
        BT_Plugin.isConnected = true;
    }

	// Closes the client socket and causes the thread to finish.
    public void cancel()
    {
        // mmSocket is null when socket creation failed.
        if(mmSocket != null)
        {
            try
            {
                mmSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not close the client socket", e);
            }
        }
    }
}
