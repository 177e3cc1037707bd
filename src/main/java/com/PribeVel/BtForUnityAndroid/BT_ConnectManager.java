/*
 * A thread that owns one Bluetooth socket and reads packets from it, each with a 4-byte length
 * prefix, handing each packet to Unity through the shared queue BT_Plugin.bufferData. run is the
 * receive loop, and write sends raw bytes on the calling thread. cancel sets the stop flag, closes
 * both streams and the socket, then resets BT_Plugin's static connection fields.
 */
package com.PribeVel.BtForUnityAndroid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BT_ConnectManager extends Thread 
{
    private static final String TAG = "PribeVel.BT_ConManager";
	/**
	 * Volatile so that a stop requested by cancel on another thread is seen by the run loop.
	 */
	private volatile boolean inputStreamClosed = false;
    public BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    /**
     * If either stream cannot be obtained, the error is logged and that field stays null.
     */
    public BT_ConnectManager(BluetoothSocket socket) 
	{
        mmSocket = socket;

        // Get the input and output streams.
        try 
		{
            mmInStream = socket.getInputStream();
        } catch (IOException e) 
		{
            Log.e(TAG, "Error occurred when creating input stream", e);
        }
        try 
		{
            mmOutStream = socket.getOutputStream();
        } catch (IOException e) 
		{
            Log.e(TAG, "Error occurred when creating output stream", e);
        }
    }

    // Reads packets prefixed with a 4-byte length and queues them for Unity.
    public void run() 
	{
        // These two values carry a header read in one pass over to a later pass that has enough
        // bytes for the body.
        int packetSize = 0;
        boolean dataAwait = false;
        // cancel may set mmInStream to null while this loop runs; the closed stream ends it instead.
        final InputStream inStream = mmInStream;

        while (!inputStreamClosed) 
		{
            try 
			{
				// available does not block, so the loop polls until enough bytes have arrived.
				int availableBytes = inStream.available();
				
				if (availableBytes >= 4 && !dataAwait)
				{
					byte[] buffer = new byte[4];
					inStream.read(buffer, 0, 4);
					// ByteBuffer reads big-endian by default, so header bytes 00 00 00 0A give a
					// size of 10.
					packetSize = ByteBuffer.wrap(buffer).getInt();
					if (packetSize < 0)
					{
						Log.e(TAG, "Invalid packet size received: " + packetSize);
						break;
					}
					// Discounting the header lets the body be read in the same pass; with 14 bytes
					// available, 10 remain, which is enough for a 10-byte packet.
					availableBytes -= 4;
					dataAwait = true;
				}
				if (availableBytes >= packetSize && dataAwait) 
				{
					byte[] buffer = new byte[packetSize];
					inStream.read(buffer, 0, packetSize);

					// If offer rejects the packet, it is dropped and Unity is not notified.
					if (BT_Plugin.bufferData.offer(buffer))
						UnityPlayer.UnitySendMessage("BluetoothForAndroid", "NewInputData", "");
					dataAwait = false;
				}

            } catch (IOException e)
			{
                Log.d(TAG, "Input stream was disconnected", e);
                break;
            }
        }
    }

    // Sends data to the remote device.
    public void write(byte[] bytes)
	{
        try
		{
            mmOutStream.write(bytes);
        } 
		catch (IOException e) 
		{
            Log.e(TAG, "Error occurred when sending data", e);
        }
    }

    public String getRemoteDeviceName() 
	{
        final BluetoothDevice remoteDevice = mmSocket.getRemoteDevice();
        if (remoteDevice == null)
			Log.e(TAG, "remoteDevice is null");
		else if (remoteDevice.getName() != null)
			Log.e(TAG, remoteDevice.getName());

        if (remoteDevice != null && remoteDevice.getName() != null)
           return remoteDevice.getName();

        // An empty string means the device or its name was unavailable.
        return ""; 
    }
	
	// Shuts down the connection.
    public void cancel() 
	{
        // The flag is set first so the loop stops, and closing the stream also makes available
        // throw, which ends run through its catch.
        inputStreamClosed = true;

        if (mmInStream != null)
		{
            try 
			{
                mmInStream.close();
            } 
			catch (Exception e)
			{
                Log.e(TAG, "Could not close the input stream", e);
            }
            mmInStream = null;
        }

        if (mmOutStream != null) 
		{
            try
			{
                mmOutStream.close();
            } 
			catch (Exception e) 
			{
                Log.e(TAG, "Could not close the output stream", e);
            }
            mmOutStream = null;
        }
        
        if (mmSocket != null) 
		{
            try 
			{
                mmSocket.close();
            } 
			catch (Exception e) 
			{
                Log.e(TAG, "Could not close the connect socket", e);
            }
            mmSocket = null;
        }
		
		// Clears unread packets and the plugin's static connection state, so a later connection
		// starts empty.
		BT_Plugin.bufferData.clear();
		BT_Plugin.isConnected = false;
        BT_Plugin.bt_connectManager = null;
    }

}
