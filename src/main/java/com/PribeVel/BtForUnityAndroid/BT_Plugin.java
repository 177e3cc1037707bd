package com.PribeVel.BtForUnityAndroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Created with new in Initialize rather than launched, so receivers and activities go through
 * currentActivity, which is Unity's activity.
 */
public class BT_Plugin extends Activity
{
    public static Activity currentActivity;

    public static BT_Plugin btPlugin;
    public static BluetoothAdapter mBluetoothAdapter;
    public static BT_Server bt_server;
    public static BT_ConnectManager bt_connectManager;

    public static boolean isConnected;
    // The picker's receiver, kept until a device is selected or the picker is launched again.
    private BroadcastReceiver btReceiver;
    // Creating a new concurrent Queue of byte arrays for input data
    public static ConcurrentLinkedQueue<byte[]> bufferData = new ConcurrentLinkedQueue<byte[]>();

    // Use this for initialization
    public static void Initialize()
    {
        // Get BluetoothAdapter
        if(mBluetoothAdapter == null)
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Only one instance is made. On a device without an adapter btPlugin stays null, which
        // keeps IsEnabled false.
        if(btPlugin == null && mBluetoothAdapter != null)
        {
            btPlugin = new BT_Plugin();
            currentActivity = UnityPlayer.currentActivity;
            btPlugin.ListenStateAdapter();
        }
    }

    public boolean IsEnabled()
    {
        // A non-null btPlugin implies a non-null adapter, so this guards the adapter call.
        return btPlugin != null ? mBluetoothAdapter.isEnabled() : false;
    }

    // Enable Bluetooth adapter
    public void EnableBT()
    {
        if(!IsEnabled() && btPlugin != null)
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // This only asks the user; the outcome arrives later as BtAdapterEnabled from the
            // state receiver.
            currentActivity.startActivity(enableBtIntent);
        }
    }

    public void DisableBT()
    {
        if(IsEnabled() && btPlugin != null)
        {
            mBluetoothAdapter.disable();
        }
    }

    // Create a bluetooth server
    public void CreateServer(final String MY_UUID)
    {
        // Check bluetooth state, server, connection
        if(IsEnabled() && bt_server == null && !isConnected)
        {
            bt_server = new BT_Server("myBtApp", MY_UUID);
            bt_server.start();
        }
    }

    public void StopServer()
    {
        if(bt_server != null)
        {
            bt_server.cancel();
        }
    }

    // Connect to bluetooth server
    public void ConnectToServer(final String MY_UUID)
    {
        if(IsEnabled() && btPlugin != null)
        {
            // A picker closed without a selection left its receiver registered; it is replaced.
            if(btReceiver != null)
                currentActivity.unregisterReceiver(btReceiver);
            btReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();

                    // When the device picker returns a selected device
                    if ("android.bluetooth.devicepicker.action.DEVICE_SELECTED".equals(action))
                    {
                        // A missing extra gives null here, which BT_Client reports as
                        // FailConnectToServer.
                        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        BT_Client bt_client = new BT_Client(btDevice, MY_UUID);
                        bt_client.start();

                        // Unregistered after the first selection so later picker results do not
                        // start extra clients.
                        currentActivity.unregisterReceiver(this);
                        btReceiver = null;
                    }
                }
            };

            IntentFilter filter = new IntentFilter("android.bluetooth.devicepicker.action.DEVICE_SELECTED");
            // Registered before launching the picker so the selection broadcast cannot be missed.
            currentActivity.registerReceiver(btReceiver, filter);

            final Intent intent = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
            intent.putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", false);
            intent.putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE", 2);

            currentActivity.startActivity(intent);
        }
    }

    public void Disconnect()
    {
        if(bt_connectManager != null)
        {
            // Notify Unity Player that the device was disconnected
            UnityPlayer.UnitySendMessage("BluetoothForAndroid","DeviceDisconnected","");
            bt_connectManager.cancel();
        }
    }

    // Write to the bluetooth server
    public void WriteMessage(byte[] byteArray)
    {
        // Make sure we have a connection before sending data
        if(isConnected)
        {
            // Perform the write
            bt_connectManager.write(byteArray);
        }
    }

    public byte[] GetInputData()
    {
        // Returns the oldest received array, or null when the queue is empty.
        return bufferData.poll();
    }

    private void ListenStateAdapter()
    {
        final BroadcastReceiver saReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Get the Bluetooth adapter state change action
                String action = intent.getAction();
                // Every received action, including ACL disconnects, is forwarded before any
                // filtering.
                UnityPlayer.UnitySendMessage("Main Camera", "Message_3", action);

                // If adapter state has changed
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    // Get the new state from intent
                    final int STATE = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    // If adapter turned on
                    if(STATE == BluetoothAdapter.STATE_ON)
                    {
                        UnityPlayer.UnitySendMessage("BluetoothForAndroid","BtAdapterEnabled","");
                    }

                    // If adapter turned off
                    if(STATE == BluetoothAdapter.STATE_OFF)
                    {
                        // Turning the adapter off tears down the server and the connection before
                        // Unity is told.
                        StopServer();
                        Disconnect();
                        UnityPlayer.UnitySendMessage("BluetoothForAndroid","BtAdapterDisabled","");
                    }
                }

                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                {
                    // Only the connected device's ACL disconnect ends the connection.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(bt_connectManager != null && bt_connectManager.mmSocket.getRemoteDevice().equals(device))
                        Disconnect();
                }
            }
        };

        IntentFilter saFilter = new IntentFilter();
        saFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        saFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        currentActivity.registerReceiver(saReceiver,saFilter);
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }
}
