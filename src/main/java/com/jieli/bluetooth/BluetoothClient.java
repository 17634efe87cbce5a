/*
 * Manages one serial RFCOMM link to a device and runs its traffic on worker threads. connect()
 * tears down any earlier link and starts a ConnectThread, which opens the socket, stores the
 * socket and its streams in shared fields, and then starts the write, dispatch and read threads.
 * The read thread passes each received chunk to the dispatch thread's queue, which calls
 * onReceived. send() queues bytes for the write thread, which writes them and reports onSent.
 * state is 0 when idle, 1 while connecting and 2 once connected, and closeSocket() is the one
 * place that resets it and reports onDisconnected.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth SPP client connection manager.
 */
class BluetoothClient {

    /**
     * UUID passed to createInsecureRfcommSocketToServiceRecord to pick the service on the remote
     * device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ConnectThread connectThread = null;
    private ReadThread readThread = null;
    private WriteThread writeThread = null;
    private DispatchThread dispatchThread = null;
    /**
     * The socket and both streams are written by ConnectThread and cleared by closeSocket(); the
     * other threads read them without a lock.
     */
    private BluetoothSocket socket = null;
    private BluetoothServerSocket serverSocket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private int port = 39064;

    /**
     * True only while connect() runs its own disconnect(), so tearing down the old link does not
     * report onDisconnected.
     */
    private boolean connecting = false;

    private Listener listener = null;

    private Context context;

    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Status of client
     */
    private int state = 0;

    /**
     * @param context
     *            Application Environment
     */
    public BluetoothClient(Context context) {
        this.context = context;
    }

    /**
     * Close socket
     */
    private void closeSocket() {
        // Each close has its own try so one failure does not skip the rest. Nulling inputStream
        // ends ReadThread's loop, and nulling outputStream makes WriteThread.enqueue return false.
        if (socket != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            }

            socket = null;
            inputStream = null;
            outputStream = null;
        }

        // Only the first call after a nonzero state reports onDisconnected; later calls from other
        // threads see state 0 and stay silent.
        if (state != 0) {
            state = 0;

            if (listener != null) {
                if (!connecting) {
                    listener.onDisconnected();
                }
            }
        }
    }

    /**
     * Disconnect and stop all threads.
     */
    public synchronized void disconnect() {
        // Closing through any thread's close() or cancel() shuts the shared socket, so blocked
        // reads and writes fail. The interrupt wakes a thread waiting on its queue.
        if (connectThread != null) {
            connectThread.close();
            connectThread.interrupt();
            connectThread = null;
        }

        if (writeThread != null) {
            writeThread.cancel();
            writeThread.interrupt();
            writeThread = null;
        }

        if (readThread != null) {
            readThread.close();
            readThread.interrupt();
            readThread = null;
        }

        if (dispatchThread != null) {
            dispatchThread.cancel();
            dispatchThread.interrupt();
            dispatchThread = null;
        }

        // Set directly, without a callback, for the case where no socket was open to close.
        state = 0;
    }

    /**
     * @param device
     *            RFCOMM device
     */
    public synchronized void connect(BluetoothDevice device) {
        connecting = true;
        disconnect();
        connecting = false;

        // A fresh thread for each connect; after the disconnect() above, the connectThread field
        // refers only to this thread.
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * Connect thread
     */
    private class ConnectThread extends Thread {

        private BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        public void close() {
            closeSocket();
        }

        @Override
        public void run() {
            // Waits in a loop until the adapter reports that discovery has stopped before any
            // socket is opened; state 1 marks the attempt.
            bluetoothAdapter.cancelDiscovery();
            state = 1;

            while (bluetoothAdapter.isDiscovering() == true);

            // Closing a leftover socket here also resets state to 0 and, with a listener set,
            // reports onDisconnected.
            if (socket != null) {
                close();
            }

            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e("BluetoothClient", "create = " + e);
            }

            // connect() blocks until the link is up or fails. If creating the socket failed,
            // socket is still null and ends in the NullPointerException branch. On either failure
            // close() runs while state is 1, so the failed attempt reaches the listener as
            // onDisconnected, and onConnected is never sent.
            try {
                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                close();
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                close();
                return;
            }
            // The worker threads are created under the client lock, each only if absent, so a
            // concurrent disconnect cannot interleave with startup. The dispatch thread comes
            // before the read thread, which hands it the first data read.
            synchronized (BluetoothClient.this) {
                // A disconnect() while connecting has dropped this thread: its link is closed, no
                // worker starts and no connect is reported. Where a newer connect() has replaced
                // it, the shared socket is left to that thread, which closes it as it starts.
                if (connectThread != this) {
                    if (connectThread == null) {
                        close();
                    }
                    return;
                }
                // State 2 is set before the workers start, so a socket failure on any worker moves
                // it back to 0 through closeSocket().
                state = 2;

                if (writeThread == null) {
                    writeThread = new WriteThread();
                    writeThread.start();
                }

                if (dispatchThread == null) {
                    dispatchThread = new DispatchThread();
                    dispatchThread.start();
                }

                if (readThread == null) {
                    readThread = new ReadThread();
                    readThread.start();
                }
            }
            // Runs on the connect thread, outside the lock and after the workers have started, so
            // callbacks from those threads can run at the same time.
            if (listener != null) {
                listener.onConnected(device);
            }
        }
    }

    /**
     * Read thread
     */
    private class ReadThread extends Thread {

        public ReadThread() {

        }

        public void close() {
            closeSocket();
        }

        @Override
        public void run() {
            // The buffer is reused for every read; each chunk is copied into an array of exactly
            // its length, so a 20-byte read queues a 20-byte array.
            byte[] buffer = new byte[1046];
            while (inputStream != null) {
                try {
                    int length = inputStream.read(buffer);
                    if (length > 0) {
                        byte[] data = new byte[length];
                        System.arraycopy(buffer, 0, data, 0, length);

                        // Data read while no dispatch thread exists is dropped.
                        if (dispatchThread != null) {
                            dispatchThread.enqueue(data);
                        }
                    } else {
                        // A read that returns 0 or less sleeps 100 ms and reads again instead of
                        // ending the loop.
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupt during the sleep, closes the shared
                    // socket and ends this thread.
                    close();
                    break;
                }
            }
        }
    }

    /**
     * Write thread
     */
    public class WriteThread extends Thread {

        /**
         * FIFO of pending writes, guarded by its own monitor rather than the client lock.
         */
        private List<byte[]> queue = null;
        private boolean stopped = false;

        public WriteThread() {
            if (queue == null) {
                queue = new ArrayList<byte[]>();
            }
        }

        /**
         * Closes the socket first, so a write in progress fails, and then marks the thread to
         * leave.
         */
        public void cancel() {
            closeSocket();
            stopped = true;
        }

        /**
         * Refuses when there is no open stream; otherwise appends the data and wakes run().
         */
        public boolean enqueue(byte[] data) {
            if (outputStream == null) {
                return false;
            }

            synchronized (queue) {
                queue.add(data);
                queue.notify();
            }

            return true;
        }

        @Override
        public void run() {
            while (true) {
                byte[] data = null;

                synchronized (queue) {
                    if (queue.size() <= 0) {
                        try {
                            // Waits once per pass. An interrupt with an empty queue leaves data
                            // null, and the pass goes on to the stopped check.
                            queue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (queue.size() > 0) {
                        data = queue.get(0);
                        queue.remove(0);
                    }
                }

                // Checked after taking an item, so an item taken once the thread is stopped is
                // never written.
                if (stopped) {
                    break;
                }
                if (data != null && outputStream != null) {
                    try {
                        outputStream.write(data);
                        if (listener != null) {
                            listener.onSent(true);
                        }
                    } catch (IOException ex) {
                        if (listener != null) {
                            listener.onSent(false);
                        }
                        // After a failed write, cancel() closes the socket and sets stopped.
                        cancel();
                    }
                }
            }
        }
    }

    /**
     * Manage received data
     */
    public class DispatchThread extends Thread {

        private List<byte[]> queue = null;
        private boolean stopped = false;
        int frameCount = 0;

        public DispatchThread() {
            if (queue == null) {
                queue = new ArrayList<byte[]>();
            }
        }

        /**
         * The interrupt wakes run() from its wait so it can see stopped.
         */
        public void cancel() {
            interrupt();
            stopped = true;
        }

        /**
         * Accepts data whether or not the link is open; items are delivered in arrival order.
         */
        public boolean enqueue(byte[] data) {
            synchronized (queue) {
                queue.add(data);
                queue.notify();
            }
            return true;
        }

        @Override
        public void run() {
            while (true) {
                byte[] data = null;
                synchronized (queue) {
                    if (queue.size() <= 0) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (queue.size() > 0) {
                        data = queue.get(0);
                        queue.remove(0);
                    }
                }

                if (stopped) {
                    break;
                }

                // onReceived runs on this thread, one chunk at a time, never on the read thread.
                if (data != null && listener != null) {
                    listener.onReceived(data);
                }
            }
        }
    }

    /**
     * Each thread reads the field at every callback, so a new listener applies from the next
     * callback.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Send data.
     * @param data
     * @return false if the write thread is not running
     */
    public boolean send(final byte[] data) {
        // true means only that the writer is alive; enqueue's result is not passed on, so data is
        // dropped after the stream has closed and true is still returned.
        if (writeThread == null || writeThread.isAlive() == false) {
            return false;
        }

        writeThread.enqueue(data);

        return true;
    }

    /**
     * Connection listener
     */
    public interface Listener {

        /**
         * disconnected
         */
        public void onDisconnected();

        /**
         * connected
         * @param device
         */
        public void onConnected(BluetoothDevice device);

        /**
         * processed sent
         * @param success
         */
        public void onSent(boolean success);

        /**
         * received data
         * @param buffer
         */
        public void onReceived(byte[] buffer);
    }
}
