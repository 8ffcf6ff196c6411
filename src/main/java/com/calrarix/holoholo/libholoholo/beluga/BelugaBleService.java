/*
 * Runs a Bluetooth LE peripheral that a single central device connects to. connectToSwitch
 * advertises a service UUID and opens a GATT server whose callbacks are this object. The server
 * offers readable protocol version, trainer name and transfer count characteristics, writable ID,
 * nonce and acknowledgement characteristics, and two indicate characteristics. The first device to
 * connect is kept; later ones are cancelled, and requests from other devices are ignored. Data
 * given to transferPokemonData or transferCompletionData is sent as a chain of indications, each
 * next chunk triggered from onNotificationSent. Values the central writes are stored for polling
 * through the getters. disconnectFromSwitch tears everything down and resets all per-session
 * state.
 */
package com.calrarix.holoholo.libholoholo.beluga;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BelugaBleService extends BluetoothGattServerCallback {
    private static final String TAG = "BelugaBleService";
    private static final int kProtocolVersion = 1;

    /**
     * This UUID is what scanners see in the advertisement; it differs from the GATT service UUID
     * that holds the characteristics.
     */
    private static final ParcelUuid kAdvertisementUuid = ParcelUuid.fromString("b6c3089a-7e4f-487d-b9f8-73a281dd718f");

    private static final UUID kBelugaConnectionServiceUuid = UUID.fromString("abfaf4c7-5a44-445a-a007-ad19fcb29e99");
    private static final UUID kProtocolVersionCharacteristicUuid = UUID.fromString("291e0889-cb21-4add-a587-3bb494ca2acf");
    private static final UUID kTrainerNameCharacteristicUuid = UUID.fromString("95c33c9a-9b76-4194-8e41-3b66aa8bb021");
    private static final UUID kTransferCountCharacteristicUuid = UUID.fromString("8f860fd8-51e4-497d-afed-94253dbe2e0a");

    private static final UUID kBelugaIdCharacteristicUuid = UUID.fromString("28fdc6ec-b073-4e4a-bf7e-91af16c3e890");
    private static final UUID kNonceCharacteristicUuid = UUID.fromString("2f8b06c2-0e80-45e5-a0dd-ad34c9f7ceb0");
    private static final UUID kTransferCharacteristicUuid = UUID.fromString("7a240611-2a85-4a7a-9025-b5022a21b659");
    private static final UUID kAckCharacteristicUuid = UUID.fromString("dcea4376-4f74-449d-8c01-022e964eacca");
    private static final UUID kTransferCompleteCharacteristicUuid = UUID.fromString("aba5fb8e-5bdc-48e7-b745-49887b433c50");
    private static final UUID kCompleteAckCharacteristicUuid = UUID.fromString("5f1d29c0-68f6-497a-90b3-17b0f8c67d39");

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); the central writes it
     * to turn indications on or off.
     */
    private static final UUID kClientCharacteristicConfigurationUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * connectToSwitch rejects counts above this, and the count is later sent as one byte, which
     * 100 fits.
     */
    private static final int kBelugaMaxTransferCount = 100;

    /**
     * In the first configuration-descriptor byte, bit value 2 means indications are enabled; a
     * value of 1 (notifications only) is not treated as enabled.
     */
    private static final byte kIndicateEnabledByte = 2;

    /**
     * Each call builds a separate instance with its own state; nothing is shared between
     * instances.
     */
    @NonNull
    public static BelugaBleService getInstance(@NonNull Context context) {
        return new BelugaBleService(context);
    }

    /**
     * Skips zero bytes and casts each remaining byte to char, e.g. {0x41, 0x00, 0x42} gives "AB".
     * Bytes above 0x7F become chars U+FF80..U+FFFF through sign extension.
     */
    private static String byteArrayToString (byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (b != 0) {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private Context mContext;

    private String mTrainerName;
    private int mTransferCount;
    private String mBelugaId;
    private String mBelugaNonce;
    /**
     * The raw array from the latest Ack write, replaced on each write; it is null until the first
     * one arrives.
     */
    private byte[] mTransferAck;
    /**
     * Set by any write to the complete-ack characteristic; only disconnectFromSwitch clears it.
     */
    private boolean mTransferComplete;

    private BluetoothLeAdvertiser mAdvertiser;
    private AdvertiseSettings mAdvertiseSettings;
    private AdvertiseData mAdvertiseData;
    private AdvertiseCallback mAdvertiseCallback;
    private boolean mIsAdvertising;

    private BluetoothGattServer mGattServer;
    private BluetoothGattCharacteristic mTransferCharacteristic;
    private BluetoothGattCharacteristic mTransferCompleteCharacteristic;
    /**
     * Records only the Transfer characteristic's descriptor write, yet it gates sending on both
     * indicate characteristics.
     */
    private boolean mIndicateEnabled;

    /**
     * The one accepted central; the first STATE_CONNECTED device is kept until it disconnects.
     */
    private BluetoothDevice mConnectedDevice;

    private byte[] mTransferData;
    private byte[] mTransferCompleteData;

    /**
     * 20 is the default ATT MTU of 23 minus 3 bytes of overhead; onMtuChanged raises it, and
     * disconnectFromSwitch does not reset it.
     */
    private int mMaxSendableData = 20;

    /**
     * Points at the same array as mTransferData or mTransferCompleteData, or is null when idle.
     * sendNextBatchOfTransferData compares by reference to pick the characteristic.
     */
    private byte[] mOngoingTransfer;
    private int mOngoingTransferIndex;

    private BelugaBleService(@NonNull Context context) {
        mContext = context;
    }

    public String getBelugaId() { return mBelugaId; }

    public String getBelugaNonce() { return mBelugaNonce; }

    public byte[] getTransferAck() { return mTransferAck; }

    public boolean getTransferComplete() {
        return mTransferComplete;
    }

    /**
     * Advertises as connectable with no timeout (0 means until stopped), at low latency and high
     * power, carrying only the service UUID. The advertiser is null when the adapter cannot
     * advertise over LE, which connectToSwitch checks.
     */
    private void setUpAdvertiser() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        mAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        mAdvertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        mAdvertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(kAdvertisementUuid)
                .build();
        // Both callbacks only call super, so a failed start is not reported and mIsAdvertising is
        // still set by connectToSwitch.
        mAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
            }
        };
    }

    /**
     * Builds the service, then opens the server with this object as its callback, so every request
     * reaches the overrides below. openGattServer can return null, which connectToSwitch turns
     * into an exception.
     */
    private void setUpGattServer() {
        // Build Beluga Connection Service
        BluetoothGattService belugaService = new BluetoothGattService(kBelugaConnectionServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Add Protocol Version, Trainer Name, Transfer Count characteristics
        belugaService.addCharacteristic(new BluetoothGattCharacteristic(kProtocolVersionCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        belugaService.addCharacteristic(new BluetoothGattCharacteristic(kTrainerNameCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        belugaService.addCharacteristic(new BluetoothGattCharacteristic(kTransferCountCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));

        // Add Beluga ID, Nonce, and Ack characteristics
        belugaService.addCharacteristic(new BluetoothGattCharacteristic(kBelugaIdCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        belugaService.addCharacteristic(new BluetoothGattCharacteristic(kNonceCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        belugaService.addCharacteristic(new BluetoothGattCharacteristic(kAckCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        belugaService.addCharacteristic(new BluetoothGattCharacteristic(kCompleteAckCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));

        // Add Transfer characteristic
        mTransferCharacteristic = new BluetoothGattCharacteristic(kTransferCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Each indicate characteristic gets its own configuration descriptor so the central can
        // enable indications on it.
        mTransferCharacteristic.addDescriptor(new BluetoothGattDescriptor(kClientCharacteristicConfigurationUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        belugaService.addCharacteristic(mTransferCharacteristic);

        // Add Transfer Complete characteristic
        mTransferCompleteCharacteristic = new BluetoothGattCharacteristic(kTransferCompleteCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        mTransferCompleteCharacteristic.addDescriptor(new BluetoothGattDescriptor(kClientCharacteristicConfigurationUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        belugaService.addCharacteristic(mTransferCompleteCharacteristic);

        // Build Gatt Server
        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mGattServer = bluetoothManager.openGattServer(mContext, this);
        if (mGattServer != null) {
            mGattServer.addService(belugaService);
        }
    }

    /**
     * Order matters: any earlier session is torn down first, the count is validated, then the
     * advertiser and server are built. Name and count are stored before advertising starts so
     * reads after a connection see them. Each failure throws, leaving cleanup to the next
     * disconnectFromSwitch.
     */
    public void connectToSwitch(String trainerName, int transferCount) throws Exception {
        disconnectFromSwitch();
        if (transferCount > kBelugaMaxTransferCount) {
            throw new Exception("Transferring more Pokemon than Beluga can accept.");
        }
        setUpAdvertiser();
        if (mAdvertiser == null) {
            throw new Exception("Bluetooth advertising not supported.");
        }
        setUpGattServer();
        if (mGattServer == null) {
            throw new Exception("Could not create Bluetooth Gatt Server.");
        }
        mTrainerName = trainerName;
        mTransferCount = transferCount;
        mAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, mAdvertiseCallback);
        mIsAdvertising = true;
    }

    /**
     * Can be called at any time, including repeatedly; each resource is released only if present,
     * and every session field is reset, so a later connectToSwitch starts fresh.
     */
    public void disconnectFromSwitch() {
        if (mAdvertiser != null) {
            if (mIsAdvertising) {
                mAdvertiser.stopAdvertising(mAdvertiseCallback);
                mIsAdvertising = false;
            }
            mAdvertiseSettings = null;
            mAdvertiseData = null;
            mAdvertiseCallback = null;
            mAdvertiser = null;
        }
        if (mGattServer != null) {
            if (mConnectedDevice != null) {
                // The live link is dropped before the services are cleared and the server closed.
                mGattServer.cancelConnection(mConnectedDevice);
            }
            mGattServer.clearServices();
            mGattServer.close();
            mTransferCharacteristic = null;
            mTransferCompleteCharacteristic = null;
            mGattServer = null;
        }
        mTransferData = null;
        mTransferCompleteData = null;
        mOngoingTransfer = null;
        mOngoingTransferIndex = 0;
        mBelugaId = null;
        mBelugaNonce = null;
        mTransferAck = null;
        mTransferComplete = false;
        mTransferCount = 0;
        mTrainerName = null;
        mIndicateEnabled = false;
        mConnectedDevice = null;
    }

    /**
     * Ignored while another transfer is still running. Otherwise the first chunk is sent at once;
     * if no device is connected or indications are off, sendNextBatchOfTransferData clears the
     * state and nothing is sent.
     */
    public void transferPokemonData(byte[] data) {
        if (mOngoingTransfer != null) {
            return;
        }
        mTransferData = data;
        mOngoingTransfer = mTransferData;
        sendNextBatchOfTransferData();
    }

    /**
     * Same flow as transferPokemonData, but the chunks go out on the Transfer Complete
     * characteristic.
     */
    public void transferCompletionData(byte[] data) {
        if (mOngoingTransfer != null) {
            return;
        }
        mTransferCompleteData = data;
        mOngoingTransfer = mTransferCompleteData;
        sendNextBatchOfTransferData();
    }

    /**
     * Sends one chunk and advances the index; the next call comes from onNotificationSent. Example
     * with 50 bytes and a 20-byte limit: [0,20), [20,40), [40,50); the following call sees index
     * 50 >= 50 and resets to idle. An empty array resets at once without sending.
     */
    private void sendNextBatchOfTransferData() {
        if (mOngoingTransfer == null ||
                mConnectedDevice == null ||
                mGattServer == null ||
                !mIndicateEnabled ||
                mOngoingTransferIndex >= mOngoingTransfer.length) {
            mOngoingTransfer = null;
            mOngoingTransferIndex = 0;
            return;
        }
        int sendableAmount = mOngoingTransfer.length - mOngoingTransferIndex;
        // Caps the chunk at what one indication can carry; the last chunk may be shorter.
        if (mMaxSendableData <= sendableAmount) {
            sendableAmount = mMaxSendableData;
        }
        byte[] batch = Arrays.copyOfRange(mOngoingTransfer,
                mOngoingTransferIndex,
                mOngoingTransferIndex + sendableAmount);
        mOngoingTransferIndex += sendableAmount;
        // Completion data goes on the Transfer Complete characteristic, other data on Transfer.
        BluetoothGattCharacteristic characteristic = mOngoingTransfer == mTransferCompleteData
                ? mTransferCompleteCharacteristic : mTransferCharacteristic;
        characteristic.setValue(batch);

        // confirm=true sends an indication, so the central's confirmation triggers
        // onNotificationSent, which paces the next chunk.
        mGattServer.notifyCharacteristicChanged(mConnectedDevice, characteristic, true);
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        super.onMtuChanged(device, mtu);

        if (mConnectedDevice == null || !mConnectedDevice.equals(device)) {
            // Only handle if this is the switch we're connected to.
            return;
        }

        // Reserve 3 bytes for operation opcode and attribute handle overhead
        mMaxSendableData = mtu - 3;
    }

    /**
     * Only successful state changes are acted on. A reconnect by the same device keeps it, and any
     * other device is cancelled while one is held.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        super.onConnectionStateChange(device, status, newState);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mConnectedDevice == null || mConnectedDevice.equals(device)) {
                    mConnectedDevice = device;
                } else {
                    mGattServer.cancelConnection(device);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (device.equals(mConnectedDevice)) {
                    mConnectedDevice = null;
                    // Indications must be re-enabled on the next connection, and a transfer cut
                    // off here is dropped.
                    mIndicateEnabled = false;
                    mOngoingTransfer = null;
                    mOngoingTransferIndex = 0;
                }
            }
        }
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        super.onDescriptorReadRequest(device, requestId, offset, descriptor);

        if (mConnectedDevice == null || !mConnectedDevice.equals(device)) {
            // Only handle if this is the switch we're connected to.
            return;
        }

        // Reports {2, 0} for the Transfer characteristic's descriptor while indications are on,
        // else {0, 0}; the Transfer Complete descriptor always reads {0, 0}.
        byte[] value = new byte[] { 0, 0 };
        if (descriptor.getCharacteristic().getUuid().equals(kTransferCharacteristicUuid) && mIndicateEnabled) {
            value[0] = kIndicateEnabledByte;
        }

        mGattServer.sendResponse(device,
                requestId,
                BluetoothGatt.GATT_SUCCESS,
                0,
                value);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

        if (mConnectedDevice == null || !mConnectedDevice.equals(device)) {
            // Only handle if this is the switch we're connected to.
            return;
        }

        // Example: {0x02, 0x00} sets the flag, while {0x01, 0x00} or {0x00, 0x00} clears it.
        // Writes to the Transfer Complete descriptor are acknowledged but change nothing.
        if (value != null && value.length > 0
                && descriptor.getCharacteristic().getUuid().equals(kTransferCharacteristicUuid)) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            mIndicateEnabled = (buffer.get(0) & kIndicateEnabledByte) == kIndicateEnabledByte;
        }

        // The response echoes the written value back.
        if (responseNeeded) {
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    0,
                    value);
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

        if (mConnectedDevice == null || !mConnectedDevice.equals(device)) {
            // Only handle if this is the switch we're connected to.
            return;
        }

        // Each read returns the whole value and ignores the offset when slicing. A characteristic
        // outside these three gets no response.
        if (characteristic.getUuid().equals(kProtocolVersionCharacteristicUuid)) {
            byte[] version = new byte[] { kProtocolVersion };
            characteristic.setValue(version);
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    version);
        } else if (characteristic.getUuid().equals(kTrainerNameCharacteristicUuid)) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] name = mTrainerName.getBytes();
            characteristic.setValue(name);
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    name);
        } else if (characteristic.getUuid().equals(kTransferCountCharacteristicUuid)) {
            // The cast keeps only the low byte; connectToSwitch caps the count at 100, so it is
            // sent unchanged.
            byte[] count = new byte[] { (byte) mTransferCount };
            characteristic.setValue(count);
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    count);
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

        if (mConnectedDevice == null || !mConnectedDevice.equals(device)) {
            // Only handle if this is the switch we're connected to.
            return;
        }

        // Each write replaces the previous value: ID and nonce pass through byteArrayToString, the
        // ack is kept raw, and any complete-ack write sets the flag whatever its content.
        if (characteristic.getUuid().equals(kBelugaIdCharacteristicUuid)) {
            mBelugaId = byteArrayToString(value);
        } else if (characteristic.getUuid().equals(kNonceCharacteristicUuid)) {
            mBelugaNonce = byteArrayToString(value);
        } else if (characteristic.getUuid().equals(kAckCharacteristicUuid)) {
            mTransferAck = value;
        } else if (characteristic.getUuid().equals(kCompleteAckCharacteristicUuid)) {
            mTransferComplete = true;
        }

        if (responseNeeded) {
            mGattServer.sendResponse(device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    value);
        }
    }

    /**
     * Drives the chunk chain: each confirmed indication sends the next chunk, until
     * sendNextBatchOfTransferData finds the data exhausted.
     */
    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        if (mConnectedDevice == null || !mConnectedDevice.equals(device)) {
            // Only handle if this is the switch we're connected to.
            return;
        }

        // On a failed indication no further chunk is sent, and the transfer is dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            sendNextBatchOfTransferData();
        } else {
            mOngoingTransfer = null;
            mOngoingTransferIndex = 0;
        }
    }
}
