// Stand-in for com.clj.fastble.BleManager (FastBle library). The rental box is a device, so this is a plain
// stand-in that talks to a simulated box instead of a radio:
//  - scanMacAndConnect: any well-formed MAC is found; on the main looper the callback gets onConnectSuccess,
//    then onServicesDiscovered (a malformed or null MAC gets onConnectError);
//  - writeDevice succeeds while connected (onSuccess with the written value);
//  - the box reads the packets written to its command characteristic (...CD01) in the app's framing
//    (first packet [0, cmdType, length, 17 bytes], then [index, 19 bytes]...); when a command is complete it answers
//    with BOX_RESPONDER's reply (by default the command's own payload, i.e. an echo), framed the same way and
//    delivered packet by packet (20 bytes each) to the callbacks that notify() registered on its notify
//    characteristic (...CD02). Writes to other characteristics (firmware chunks on ...CD03) are only acknowledged.
//  - isBlueEnable / enableBluetooth / disableBluetooth use Android's own BluetoothAdapter.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    /** What the simulated box answers to a complete command: the payload of its reply (same cmdType). */
    public interface BoxResponder {
        byte[] reply(int cmdType, byte[] payload);
    }

    /** The simulated box's answer; the default echoes the command's payload. Tests may replace it. */
    public static volatile BoxResponder BOX_RESPONDER = new BoxResponder() {
        @Override
        public byte[] reply(int cmdType, byte[] payload) {
            return payload;
        }
    };

    private static final String BOX_COMMAND_CHARACTERISTIC = "d719cd01-7000-1000-9000-000000000000";
    private static final String BOX_NOTIFY_CHARACTERISTIC = "d719cd02-7000-1000-9000-000000000000";
    private static final long STEP_MS = 50;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BleCharacterCallback> notifyCallbacks = new LinkedHashMap<>();
    private BleGattCallback gattCallback;
    private BluetoothGatt gatt;
    private boolean scanning;
    private boolean connected;
    private boolean servicesDiscovered;
    private int connection;

    // the command the box is reading
    private ByteArrayOutputStream command;
    private int commandType;
    private int commandLength;

    public BleManager(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public synchronized boolean isInScanning() {
        return scanning;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isServiceDiscovered() {
        return servicesDiscovered;
    }

    /**
     * No radio scan runs here: a well-formed MAC connects 50 ms later and reports services 50 ms
     * after that, unless another connect or close bumps connection first. timeOut and autoConnect
     * are ignored, whereas FastBle scans for the device and gives up after timeOut.
     */
    public synchronized void scanMacAndConnect(final String mac, long timeOut, boolean autoConnect, final BleGattCallback callback) {
        gattCallback = callback;
        final int current = ++connection;
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase(Locale.ROOT))) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onConnectError(new BleException(BleException.ERROR_CODE_OTHER, "no device found with MAC " + mac));
                    }
                }
            });
            return;
        }
        scanning = true;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleGattCallback listener;
                synchronized (BleManager.this) {
                    if (current != connection) return;
                    scanning = false;
                    connected = true;
                    if (gatt == null) gatt = newGatt();
                    listener = gattCallback;
                }
                if (listener != null) listener.onConnectSuccess(gatt, BluetoothGatt.GATT_SUCCESS);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleGattCallback listener;
                        synchronized (BleManager.this) {
                            if (current != connection || !connected) return;
                            servicesDiscovered = true;
                            listener = gattCallback;
                        }
                        if (listener != null) listener.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                    }
                }, STEP_MS);
            }
        }, STEP_MS);
    }

    /**
     * Nothing is sent to a device: onSuccess is posted at once with a copy of data, where FastBle
     * reports success only after the device acknowledges the write. serviceUuid matters only as
     * the key the box's reply is delivered under.
     */
    public synchronized boolean writeDevice(String serviceUuid, final String characteristicUuid, final byte[] data, final BleCharacterCallback callback) {
        if (!connected) {
            if (callback != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(new BleException(BleException.ERROR_CODE_GATT, "not connected"));
                    }
                });
            }
            return false;
        }
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(characteristic(characteristicUuid, data));
                }
            });
        }
        if (BOX_COMMAND_CHARACTERISTIC.equalsIgnoreCase(characteristicUuid) && data != null) {
            boxReads(serviceUuid, data);
        }
        return true;
    }

    /**
     * Only stores the callback and posts onInitiatedResult(true); no notification is enabled on a
     * device, as FastBle does before reporting.
     */
    public synchronized boolean notify(String serviceUuid, String characteristicUuid, final BleCharacterCallback callback) {
        if (!connected) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new BleException(BleException.ERROR_CODE_GATT, "not connected"));
                }
            });
            return false;
        }
        notifyCallbacks.put(key(serviceUuid, characteristicUuid), callback);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onInitiatedResult(true);
            }
        });
        return true;
    }

    public synchronized boolean stopNotify(String serviceUuid, String characteristicUuid) {
        return notifyCallbacks.remove(key(serviceUuid, characteristicUuid)) != null;
    }

    /** Forgets the notify callbacks registered under this service or characteristic UUID. */
    public synchronized void stopListenCharacterCallback(String uuid) {
        String id = uuid.toLowerCase(Locale.ROOT);
        for (Iterator<String> it = notifyCallbacks.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith(id + "|") || key.endsWith("|" + id)) it.remove();
        }
    }

    public synchronized void stopListenConnectCallback() {
        gattCallback = null;
    }

    /**
     * Only resets this object's fields and bumps connection, so that pending posted steps and box
     * replies drop out; unlike FastBle, no GATT client is disconnected or closed.
     */
    public synchronized void closeBluetoothGatt() {
        connection++;
        scanning = false;
        connected = false;
        servicesDiscovered = false;
        notifyCallbacks.clear();
        command = null;
    }

    /**
     * Always answers true and refreshes nothing, where FastBle calls BluetoothGatt's hidden
     * refresh method and returns its outcome.
     */
    public boolean refreshDeviceCache() {
        return true;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        try {
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @SuppressWarnings("MissingPermission")
    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        try {
            if (adapter != null) adapter.enable();
        } catch (RuntimeException ignored) {
            // no permission: Bluetooth stays as it is
        }
    }

    @SuppressWarnings("MissingPermission")
    public void disableBluetooth() {
        BluetoothAdapter adapter = adapter();
        try {
            if (adapter != null) adapter.disable();
        } catch (RuntimeException ignored) {
            // no permission: Bluetooth stays as it is
        }
        final BleGattCallback listener;
        synchronized (this) {
            boolean wasConnected = connected;
            listener = wasConnected ? gattCallback : null;
            closeBluetoothGatt();
        }
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisConnected(gatt, BluetoothGatt.GATT_SUCCESS,
                            new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth turned off"));
                }
            });
        }
    }

    // ---- the simulated box ----

    private void boxReads(String serviceUuid, byte[] packet) {
        if (packet.length == 0) return;
        int index = packet[0] & 0xff;
        if (index == 0 && packet.length >= 3) {
            commandType = packet[1] & 0xff;
            commandLength = packet[2] & 0xff;
            command = new ByteArrayOutputStream();
            command.write(packet, 3, Math.min(Math.min(17, commandLength), packet.length - 3));
        } else if (command != null) {
            int missing = commandLength - command.size();
            command.write(packet, 1, Math.max(0, Math.min(Math.min(19, missing), packet.length - 1)));
        } else {
            return;
        }
        if (command.size() < commandLength) return;
        byte[] payload = command.toByteArray();
        int type = commandType;
        command = null;
        byte[] reply = BOX_RESPONDER.reply(type, payload);
        if (reply == null) return;
        final List<byte[]> packets = frame(type, reply);
        final String notifyKey = key(serviceUuid, BOX_NOTIFY_CHARACTERISTIC);
        final int current = connection;
        for (int i = 0; i < packets.size(); i++) {
            final byte[] out = packets.get(i);
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleCharacterCallback callback;
                    synchronized (BleManager.this) {
                        if (current != connection) return;
                        callback = notifyCallbacks.get(notifyKey);
                    }
                    if (callback != null) callback.onSuccess(characteristic(BOX_NOTIFY_CHARACTERISTIC, out));
                }
            }, STEP_MS * (i + 1));
        }
    }

    /** [0, type, length, 17 bytes] then [index, 19 bytes]..., each packet 20 bytes. */
    private static List<byte[]> frame(int type, byte[] payload) {
        List<byte[]> packets = new ArrayList<>();
        byte[] first = new byte[20];
        first[1] = (byte) type;
        first[2] = (byte) payload.length;
        System.arraycopy(payload, 0, first, 3, Math.min(17, payload.length));
        packets.add(first);
        for (int offset = 17, index = 1; offset < payload.length; offset += 19, index++) {
            byte[] next = new byte[20];
            next[0] = (byte) index;
            System.arraycopy(payload, offset, next, 1, Math.min(19, payload.length - offset));
            packets.add(next);
        }
        return packets;
    }

    private static String key(String serviceUuid, String characteristicUuid) {
        return serviceUuid.toLowerCase(Locale.ROOT) + "|" + characteristicUuid.toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings("deprecation")
    private static BluetoothGattCharacteristic characteristic(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value == null ? new byte[0] : Arrays.copyOf(value, value.length));
        return characteristic;
    }

    @SuppressWarnings("deprecation")
    private BluetoothAdapter adapter() {
        try {
            if (context != null) {
                android.bluetooth.BluetoothManager manager =
                        (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager != null) return manager.getAdapter();
            }
            return BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The simulated box has no real GATT client; callers get a bare BluetoothGatt object (not null) to hold. */
    private static BluetoothGatt newGatt() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            return (BluetoothGatt) unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, BluetoothGatt.class);
        } catch (Throwable e) {
            return null;
        }
    }
}
