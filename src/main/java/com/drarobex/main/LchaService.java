/*
 * Runs a VPN tunnel on daemon threads that share queues. readTun parses TUN packets into
 * ConnectionRequests on pendingQueue for the packet loop. The packet loop and the NIO loop both
 * get commandQueue and put outgoing packets on writeQueue, and writeTun writes those to the TUN.
 * start builds the queues and loops before any thread starts and registers the service in
 * AppContext; shutdown clears that registration first, then stops the loops, closes the TUN,
 * clears caches and broadcasts the state.
 */
package com.drarobex.main;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.AppContext;
import unnamed.BufferPool;
import unnamed.ChannelScheduler;
import unnamed.Clock;
import unnamed.Command;
import unnamed.ConnectionRequest;
import unnamed.HostCache;
import unnamed.Logger;
import unnamed.NioEventLoop;
import unnamed.NodeManager;
import unnamed.PacketLoop;
import unnamed.StringDecoder;

/**
 * The VPN service: opens the TUN, reads its packets into the packet loop, runs the NIO loop for
 * the sockets, and writes the loops' packets back to the TUN. Where the host gives no TUN the
 * loops still run, fed through pendingQueue, and their packets stay in writeQueue.
 */
public class LchaService extends VpnService {

    /** Where DNS queries go unless the request names its own server. */
    public static InetAddress fallbackDns;
    /** -1 unknown, 1 on the network type 3, 2 on any other. */
    public static int networkState = -1;
    /** The tunnel's own address and the DNS server it hands out. */
    public static final String ADDRESS = "10.0.0.2";
    public static final String DNS_SERVER = "10.0.0.3";

    /**
     * volatile so a selector set through setSelector on one thread is seen by the loop threads.
     */
    public volatile Selector selector;
    /**
     * Filled by readTun with parsed packets and handed to the packet loop.
     */
    public BlockingQueue<ConnectionRequest> pendingQueue;
    public Queue<Command> commandQueue;
    /**
     * Buffers bound for the TUN; writeTun takes each one and returns it to BufferPool.
     */
    public BlockingQueue<ByteBuffer> writeQueue;
    public PacketLoop packetLoop;
    public NioEventLoop eventLoop;
    public ParcelFileDescriptor tun;
    /**
     * Every started thread, so shutdown can interrupt them all.
     */
    private final List<Thread> threads = new ArrayList<>();
    private Thread packetThread;
    private Thread eventThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service already registered in AppContext is running, so a repeated start command does
        // nothing.
        if (AppContext.vpnService != this) {
            try {
                start();
            } catch (IOException e) {
                Logger.error(e);
                // shutdown returns at once unless start got far enough to register this service,
                // so a failure before that point only stops the service.
                stop();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    public void start() throws IOException {
        // Resolved first; a failure here throws before the service is registered, so the catch's
        // shutdown does nothing.
        fallbackDns = InetAddress.getByName(StringDecoder.decode("", ""));
        selector = Selector.open();
        pendingQueue = new LinkedBlockingQueue<>();
        commandQueue = new ConcurrentLinkedQueue<>();
        writeQueue = new LinkedBlockingQueue<>();
        packetLoop = new PacketLoop(pendingQueue, commandQueue, writeQueue, this);
        eventLoop = new NioEventLoop(writeQueue, commandQueue, this);
        // Registered before establish, so a failure there still lets shutdown, which checks this
        // registration, run its cleanup.
        AppContext.vpnService = this;
        tun = new Builder().setMtu(BufferPool.SIZE)
                .addAddress(InetAddress.getByName(ADDRESS), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName(DNS_SERVER))
                .establish();
        packetThread = startThread(packetLoop);
        // Once eventLoop.run returns, this same thread closes every registered channel and the
        // selector.
        eventThread = startThread(() -> {
            eventLoop.run();
            closeChannels();
        });
        // Without a TUN the loops still run, but no thread reads from or writes to the device.
        if (tun != null) {
            startThread(this::readTun);
            startThread(this::writeTun);
        }
        AppContext.connectStartTime = Clock.now();
        AppContext.hasConnectStart = true;
        notifyConnectState();
        // Posts a node list refresh to the app handler when none has been loaded yet.
        if (NodeManager.getInstance().nodeList == null) {
            AppContext.getHandler().post(NodeManager.getInstance().refreshTask);
        }
    }

    private Thread startThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
        return thread;
    }

    public Selector getSelector() {
        return selector;
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    /** Reads TUN packets into connection requests for the packet loop. */
    private void readTun() {
        try (FileInputStream in = new FileInputStream(tun.getFileDescriptor())) {
            // running is checked between packets, so the loop ends after the read in progress once
            // shutdown clears it.
            while (packetLoop.running) {
                ByteBuffer buffer = BufferPool.obtain();
                // One read yields one packet into a fresh pooled buffer; a negative count means
                // end of stream.
                int read = in.read(buffer.array(), 0, buffer.capacity());
                if (read < 0) {
                    break;
                }
                // The limit marks the packet's end for parse.
                buffer.limit(read);
                ConnectionRequest request = ConnectionRequest.parse(buffer);
                if (request != null) {
                    pendingQueue.offer(request);
                } else {
                    // Only unparsable packets release their buffer here; buffers of queued
                    // requests are not released by this loop.
                    BufferPool.release(buffer);
                }
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /** Writes the loops' packets to the TUN; each buffer's position is the packet's length. */
    private void writeTun() {
        try (FileOutputStream out = new FileOutputStream(tun.getFileDescriptor())) {
            while (packetLoop.running) {
                // take blocks until a packet is queued; shutdown's interrupt ends the wait through
                // InterruptedException.
                ByteBuffer buffer = writeQueue.take();
                // Writes bytes 0 up to position, so producers leave the position at the packet's
                // end instead of flipping the buffer.
                out.write(buffer.array(), 0, buffer.position());
                BufferPool.release(buffer);
            }
        } catch (IOException | InterruptedException e) {
            Logger.log(e);
        }
    }

    private void closeChannels() {
        // Each channel is closed separately, so one failing close does not stop the rest.
        for (SelectionKey key : selector.keys()) {
            try {
                key.channel().close();
            } catch (IOException e) {
                Logger.log(e);
            }
        }
        try {
            selector.close();
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    private void notifyConnectState() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StringDecoder.decode("", "")));
    }

    /** Stops the loops, closes the TUN and the sockets, and tells the screens. */
    private void shutdown() {
        // Returns at once when another service or none is registered, so onRevoke, onDestroy and a
        // failed start can all call it and only the first does the work.
        if (AppContext.vpnService != this) {
            return;
        }
        AppContext.vpnService = null;
        AppContext.hasConnectStart = false;
        // Clearing both running flags and then waking the selector lets the event loop leave a
        // blocking select and see the flag.
        packetLoop.running = false;
        eventLoop.running = false;
        selector.wakeup();
        for (Thread thread : threads) {
            thread.interrupt();
        }
        try {
            if (tun != null) {
                tun.close();
            }
            // eventThread is set only when start reached the thread creation; then both loop
            // threads get up to one second each to finish.
            if (eventThread != null) {
                packetThread.join(1000);
                eventThread.join(1000);
            }
        } catch (IOException | InterruptedException e) {
            Logger.log(e);
        }
        // Clears host and channel state so a later start begins empty.
        HostCache.clear();
        ChannelScheduler.getInstance().clear();
        notifyConnectState();
    }

    public void stop() {
        shutdown();
        // onDestroy calls shutdown again afterwards, which returns at once because the
        // registration is already cleared.
        stopSelf();
    }

    @Override
    public void onRevoke() {
        stop();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }
}
