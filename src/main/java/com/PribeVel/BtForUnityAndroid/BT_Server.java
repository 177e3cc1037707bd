package com.PribeVel.BtForUnityAndroid;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.UUID;

/* Server thread for accepting incoming connections */
public class BT_Server extends Thread
{
    private static final String TAG = "PribeVel.BT_Server";
    private final BluetoothServerSocket mmServerSocket;

    /**
     * ServerStarted is sent even if listen failed and mmServerSocket is null; run then stops the
     * server at once.
     */
    public BT_Server(String NAME, String MY_UUID)
    {
        BluetoothServerSocket tmp = null;
        try
        {
            // MY_UUID is the app's UUID string, also used by the client code
            tmp = BT_Plugin.mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME,
                    UUID.fromString(MY_UUID));
        }
        catch (IOException e)
        {
            Log.e(TAG, "Socket's listen() method failed", e);
        }
        mmServerSocket = tmp;

        UnityPlayer.UnitySendMessage("BluetoothForAndroid","ServerStarted","");
    }

    public void run()
    {
        BluetoothSocket socket = null;
        // listen failed in the constructor: stop as a failed accept does
        if (mmServerSocket == null)
        {
            cancel();
            return;
        }
        // Keep listening until exception occurs or a socket is returned
        while (true)
        {
            try
            {
                socket = mmServerSocket.accept();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Socket's accept() method failed", e);
                // Closing the socket from StopServer also lands here; cancel then finds bt_server
                // null and does nothing.
                cancel();
                break;
            }

            if (socket != null)
            {
                // A connection was accepted. Perform work associated with the connection in a separate thread.
                BT_Plugin.bt_connectManager = new BT_ConnectManager(socket);
                BT_Plugin.bt_connectManager.start();
                BT_Plugin.isConnected = true;
                UnityPlayer.UnitySendMessage("BluetoothForAndroid","DeviceConnected","");
                // Only one client is accepted; the listening socket is closed once connected.
                cancel();
                break;
            }
        }
    }

	 // Closes the server socket and causes the thread to finish.
    public void cancel()
    {
        if(BT_Plugin.bt_server != null)
        {
            // Cleared first so a second cancel is a no-op and CreateServer can start a new server.
            BT_Plugin.bt_server = null;
            UnityPlayer.UnitySendMessage("BluetoothForAndroid","ServerStopped","");
            try
            {
                if (mmServerSocket != null)
                    mmServerSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not close the connect socket", e);

            }
        }
    }
}
