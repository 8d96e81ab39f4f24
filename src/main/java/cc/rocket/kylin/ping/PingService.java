/*
 * Bound service that measures delay and loss to a list of servers. startPing posts message 1 to
 * messageHandler, which checks connectivity, sets pinging and requests the server list with this
 * handler as the target. Message 3 brings the list as a JSONArray; its first entry also overrides
 * the static UDP and ping settings. Targets are then probed either by UdpPingTask when clientUdpOn
 * is 1, or by one system ping process per target through IcmpPingTask. Both paths end in
 * reportResults, which saves the targets and sends 16 to the handler given to setResultHandler.
 */
package cc.rocket.kylin.ping;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cc.rocket.kylin.access.AccessRequest;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.database.PingStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台Ping
 */
public class PingService extends Service {
    /**
     * Defaults that each server list overrides from its first entry; udpTimeout is in ms, and
     * udpLength is both the size of each sent payload and the size of the receive buffer.
     */
    private static int udpPort = 2524;
    private static int udpTimeout = 5000;
    private static int udpNumber = 20;
    private static int udpLength = 32;
    /**
     * 1 selects the UDP path in handleMessage; any other value selects the ICMP path.
     */
    private static int clientUdpOn = 1;//int
    /**
     * Kept as strings because they go straight into the ping command line as -i interval, -c count
     * and -w deadline.
     */
    private static String pingInterval = "0.2";//float
    private static String pingCount = "40";//int
    private static String pingTimeout = "5";//float
    private ArrayList<PingTarget> pingTargets = new ArrayList<PingTarget>();
    /**
     * Static and reassigned by the send task for each target in each round.
     */
    private static byte[] udpPayload = null;
    /**
     * Set true by the result task to end the receive loop, and reset at the start of each UDP run.
     */
    private static volatile boolean udpStopped = false;
    /**
     * Collects the ICMP worker threads so the coordinating thread can join all of them before
     * reporting.
     */
    private ArrayList<Thread> pingThreads = new ArrayList<Thread>();
    private Thread pingThread = null;
    /**
     * volatile because worker threads clear it in reportResults while callers read it through
     * isPinging.
     */
    private volatile boolean pinging = false;
    /**
     * volatile since it may be set on one thread and read on worker threads in reportResults.
     */
    private volatile Handler resultHandler = null;
    
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands trigger no work, and the service is not recreated after being killed.
        return START_NOT_STICKY;
    }
   
    
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    

    // 获取大写字母
    private static char[] randomLetters(int count) {
        // Each of the count letters is drawn uniformly from A to Z; a negative count makes the
        // array allocation throw.
        char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        // 初始化随机产生器
        Random r = new Random();
        char[] result = new char[count];
        int p = 0;
        for (int i = 0; i < count; i++) {
            p = r.nextInt(letters.length);
            result[i] = letters[p];
        }
        return result;
    }
    
    /**
     * Runs on a worker thread at the end of either probe path; any exception from the store or the
     * handler is swallowed.
     */
    private void reportResults() {
        try {
            // Cleared first, so pinging is false even if saving fails.
            pinging = false;
            PingStore pingStore = new PingStore(this);
            // Saves the whole current list, including targets that the ICMP path skipped.
            pingStore.replaceAllPings(pingTargets);

            if (resultHandler != null) {
                Message msg = resultHandler.obtainMessage();
                // 16 is the same code that message 2 sends, so the result handler gets a single
                // kind of signal for both outcomes.
                msg.what = 16;
                resultHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            // do nothing.
        }
    }
    
    public void setResultHandler(Handler handler) {
        this.resultHandler = handler;
    }
    
    public void setPinging(boolean pinging) {
        this.pinging = pinging;
    }
    
    public boolean isPinging() {
        return this.pinging;
    }
    
    /**
     * 使用系统ping命令测试单个目标
     */
    private static class IcmpPingTask implements Runnable {
        private PingTarget target = null;
        
        public IcmpPingTask(PingTarget target) {
            this.target = target;
        }
        
        /**
         * getIp holds the host passed to ping. getPort, filled from the "port" field,
         * decides whether AppConfig.isReachable is consulted.
         */
        @Override
        public void run() {
            boolean reachable = false;
            String ip = target.getIp();
            String port = target.getPort();
            
            try {
                // Example with the defaults: ping -i 0.2 -c 40 -w 5 would need 8 s for 40 echoes,
                // so the 5 s deadline stops it first.
                String[] command = {"ping", "-i", pingInterval, "-c", pingCount, "-w", pingTimeout, ip};
                
                Process process = Runtime.getRuntime().exec(command);
                
                StringBuilder builder = new StringBuilder();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Lines are joined without separators, so the parsing below works on one
                // continuous string.
                for (String line = ""; (line = bufReader.readLine()) != null;) {
                    builder.append(line);
                }
                // Closes the process's streams once its output is read.
                process.destroy();
                
                String output = builder.toString();
                // When no statistics or rtt section is found, for example when no reply came, the
                // target gets 100% loss and 999 ms delays.
                if ((output == null) || (false == output.contains("ping statistics")) || (false == output.contains("rtt"))) {
                    target.setLoss("100%");
                    target.setMinDelay(999);
                    target.setAvgDelay(999);
                    target.setMaxDelay(999);
                } else {
                    // The last "---" closes the statistics header; skipping its 3 characters
                    // leaves text such as "40 packets transmitted, 38 received, 5% packet loss,
                    // time 7800ms" up to "rtt".
                    int start = output.lastIndexOf("---");
                    int end = output.indexOf("rtt");
                    start += 3;
                    String temp = output.subSequence(start, end).toString();
                    String packetLossArray[] = temp.split(",");
                    // Example: field 2 is " 5% packet loss"; trimmed and cut at the first space,
                    // it gives "5%".
                    String packetLoss = packetLossArray[2].trim().substring(0, packetLossArray[2].trim().indexOf(" "));
                    target.setLoss(packetLoss);
                    
                    // Example: "rtt min/avg/max/mdev = 10.1/12.5/20.3/2.0 ms" gives min 10, avg 12
                    // and max 20, truncated toward zero. mdev is ignored.
                    int loc1 = output.lastIndexOf("rtt min/avg/max/mdev = ");
                    // The rtt line comes last, so the last "ms" is its unit.
                    int loc2 = output.lastIndexOf("ms");
                    loc1 = loc1 + "rtt min/avg/max/mdev = ".length();
                    temp = output.substring(loc1, loc2);
                    String delayArray[] = temp.split("/");
                    target.setMinDelay((int) Float.parseFloat(delayArray[0]));
                    target.setAvgDelay((int) Float.parseFloat(delayArray[1]));
                    target.setMaxDelay((int) Float.parseFloat(delayArray[2]));
                }
            } catch (Exception e) {
                target.setLoss("100%");
                target.setMinDelay(999);
                target.setAvgDelay(999);
                target.setMaxDelay(999);
            }

            // Runs after both the success and fallback paths. With an empty port, reachable stays
            // false and dialup is 0.
            if ("".equals(port)) {
                target.setDialup((reachable) ? (1) : (0));
            } else {
                // Whether the port is reachable is decided by AppConfig.isReachable and does not
                // depend on the ping result.
                reachable = AppConfig.isReachable(ip, port);
                target.setDialup((reachable) ? (1) : (0));
            }
        }
        
    }
    
    /**
     * Sends udpNumber packets per target in each round, rounds one second apart. A single
     * receiver thread matches echoes by id. A result task at udpTimeout computes the stats and
     * reports them.
     */
    private class UdpPingTask implements Runnable {
        ArrayList<PingTarget> targets = null;
        
        public UdpPingTask(ArrayList<PingTarget> pingTargets) {
            targets = pingTargets;
        }
        
        @Override
        public void run() {
            
            // Example: udpTimeout 5000 gives 4 rounds at 0, 1, 2 and 3 s. The pool has 5 threads,
            // so the result task at 5 s is not held up. Below 2000 ms, rounds is 0 or less:
            // nothing is sent and every target ends at 999 and 100%.
            final int rounds = udpTimeout / 1000 - 1;
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(rounds + 1);
            
            // Example: 20 per round and 4 rounds give ids 0 to 79 for each target. The same ids
            // are reused for every target and told apart by the reply's source address, and the
            // receiver uses an id as an index into its target's record list.
            final int expectedNumber = udpNumber * rounds;
            // Keyed by ip, which must equal the reply's getHostAddress text or replies are
            // not matched. Targets with the same ip end up sharing one list.
            final Map<String, List<PingRecord>> map = new HashMap<String, List<PingRecord>>();
            // Reset so that a stop flag left by an earlier run does not end this run's receiver at
            // once.
            udpStopped = false;
            
            // Every target starts at the failure values, which remain if the socket cannot be
            // created.
            for (PingTarget target : targets) {
                target.setAvgDelay(999);
                target.setMinDelay(999);
                target.setMaxDelay(999);
                target.setLoss("100%");
                List<PingRecord> records = new ArrayList<PingRecord>();
                map.put(target.getIp(), records);
                
            }
            
            try {
                final DatagramSocket socket = new DatagramSocket();
                // The receiver's blocking receive gives up after udpTimeout ms without a packet;
                // it then closes the socket and ends.
                socket.setSoTimeout(udpTimeout);
                
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One packet object and buffer are reused for every reply, and only the
                        // first four bytes are read.
                        DatagramPacket reply = new DatagramPacket(new byte[udpLength], udpLength);
                        String ip = null;
                        byte[] replyData = null;
                        int id = 0;
                        long receiveTime = 0l;
                        
                        while (udpStopped == false) {
                            try {
                                socket.receive(reply);
                            } catch (Exception e) {
                                // SocketTimeout, break;
                                if (socket != null) {
                                    socket.close();
                                }
                                break;
                            }
                            receiveTime = System.currentTimeMillis();
                            ip = reply.getAddress().getHostAddress();
                            replyData = reply.getData();
                            
                            // Rebuilds the big-endian id from the first four payload bytes; for
                            // example, bytes 0, 0, 0, 45 give id 45.
                            id = ((replyData[0] & 0xff) << 24) + ((replyData[1] & 0xff) << 16) + ((replyData[2] & 0xff) << 8) + (replyData[3] & 0xff);
                            
                            try {
                                // Ids outside 0 to expectedNumber - 1 are only logged. A reply
                                // from an address with no map entry, or with an id past the list's
                                // end, throws and is dropped by the catch.
                                if (id >= 0 && id < expectedNumber) {
                                    // Setting endTime marks the probe as answered; a repeated
                                    // reply overwrites it with the later time.
                                    map.get(ip).get(id).endTime = receiveTime;
                                } else {
                                    // Pac id is too large or too small !
                                    Log.d("SPEED", "" + replyData[0] + " " + replyData[1] + " " + replyData[2] + " " + replyData[3] + " id:" + id + " all:" + expectedNumber);
                                }
                                
                            } catch (Exception e) {
                                
                            }
                            
                        }
                        
                        Log.d("SPEED", "It is timeout.");
                    }
                }).start();
                
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("SPEED", "result task begin run.");
                        // Stops the receive loop; closing the socket also makes a blocked receive
                        // throw, so the receiver ends without waiting for its timeout.
                        udpStopped = true;
                        if (socket != null) {
                            socket.close();
                        }
                        
                        int totalDelay;
                        int minDelay;
                        int maxDelay;
                        int receivedNum;
                        String packetLoss;
                        String ip;
                        long duration;
                        
                        for (PingTarget target : targets) {
                            ip = target.getIp();
                            List<PingRecord> data = map.get(ip);
                            
                            totalDelay = 0;
                            // Min starts at 999 and max at 0, so the first answered probe sets
                            // both.
                            minDelay = 999;
                            maxDelay = 0;
                            receivedNum = 0;
                            packetLoss = "100%";
                            
                            for (PingRecord p : data) {
                                if (p.endTime != 0) {
                                    receivedNum++;
                                    // Round-trip time in ms from send to receive.
                                    duration = (int) (p.endTime - p.startTime);
                                    totalDelay += duration;
                                    if (duration < minDelay) {
                                        minDelay = (int) duration;
                                    }
                                    if (duration > maxDelay) {
                                        maxDelay = (int) duration;
                                    }
                                }
                            }
                            
                            try {
                                // If no probes were planned or none were answered, loss stays at
                                // 100% and all three delays are set to 999.
                                if ((expectedNumber == 0) || (receivedNum == 0)) {
                                    totalDelay = 999;
                                    minDelay = 999;
                                    maxDelay = 999;
                                } else {
                                    // Example: 80 expected and 76 received give 4 / 80 = 0.05,
                                    // then 5.0 after scaling, which rounds to "5%"; the average is
                                    // the integer sum divided by 76.
                                    Float loss = 1.0f * (expectedNumber - receivedNum) / expectedNumber;
                                    loss = loss * 100;
                                    packetLoss = Math.round(loss) + "%";
                                    totalDelay = totalDelay / receivedNum;
                                }
                            } catch (Exception e) {
                                totalDelay = 999;
                                minDelay = 999;
                                maxDelay = 999;
                            }
                            
                            Log.d("SPEED", "ip:" + ip + " receivednum: " + receivedNum + " expectednum:" + expectedNumber + " loss:" + packetLoss);
                            target.setAvgDelay(totalDelay);
                            target.setMinDelay(minDelay);
                            target.setMaxDelay(maxDelay);
                            target.setLoss(packetLoss);
                            
                        }
                        
                        // Cancels any round still queued, then the results are saved and
                        // signalled.
                        scheduler.shutdownNow();
                        reportResults();
                    }
                };
                
                // Round r starts r seconds after scheduling, so the last round (rounds - 1
                // seconds in) precedes the result task at udpTimeout.
                for (int round = 0; round < rounds; round++) {
                    final int r = round;
                    scheduler.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            for (PingTarget target : targets) {
                                String ip = target.getIp();
                                InetAddress receiver = null;
                                try {
                                    // Each target is resolved again in every round.
                                    receiver = InetAddress.getByName(ip);
                                } catch (Exception e2) {
                                    // A host that fails to resolve gets no packets this round;
                                    // the remaining targets still get theirs.
                                    continue;
                                }
                                
                                // A fresh random-letter payload of udpLength bytes is made for
                                // each target in each round; its first four bytes are then
                                // overwritten with the id, so udpLength must be at least 4.
                                udpPayload = String.valueOf(randomLetters(udpLength)).getBytes();
                                DatagramPacket packet = new DatagramPacket(udpPayload, udpPayload.length, receiver, udpPort);
                                
                                int id;
                                // Round r sends ids r * udpNumber up to (r + 1) * udpNumber - 1;
                                // with 20 per round, round 2 sends ids 40 to 59.
                                for ( id = r * udpNumber; id < (r + 1) * udpNumber; id++) {
                                    // The most significant byte goes first, matching the
                                    // receiver's decoding.
                                    udpPayload[0] = (byte) ((id & 0xff000000) >> 24);
                                    udpPayload[1] = (byte) ((id & 0x00ff0000) >> 16);
                                    udpPayload[2] = (byte) ((id & 0x0000ff00) >> 8);
                                    udpPayload[3] = (byte) ((id & 0x000000ff));
                                    
                                    packet.setData(udpPayload);
                                    try {
                                        PingRecord p = new PingRecord();
                                        p.id = id;
                                        // The record is stored before the send, so a fast reply
                                        // already finds it.
                                        p.startTime = System.currentTimeMillis();
                                        map.get(ip).add(p);
                                        socket.send(packet);
                                    } catch (Exception e) {
                                    }
                                }
                                
                                Log.d("SPEED", "send pacs,ip:" + ip + " times:" + r);
                            }
                        }
                    }, round * 1000, TimeUnit.MILLISECONDS);
                    
                } // end for
                
                // Fires once at udpTimeout ms to end reception and compute the results, whatever
                // replies are still outstanding.
                scheduler.schedule(task, udpTimeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }

        }
    }
    
    /**
     * Returned by onBind so that a client can reach startPing, setResultHandler and isPinging
     * directly on the service.
     */
    public class LocalBinder extends Binder {
        public PingService getService() {
            return PingService.this;
        }
    }
    
    /**
     * The work is posted rather than run here, so it is handled on messageHandler's thread.
     */
    public void startPing() {
        Message msg = messageHandler.obtainMessage();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }
    
    /**
     * 服务所在线程即主线程
     */
    Handler messageHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // 判断网络有否接入网络
                if (AppConfig.isNetworkAvailable(PingService.this) == false) {
                    // Returns without setting pinging or notifying the result handler.
                    return;
                }
                // Pong任务进行标志
                pinging = true;
                // 请求获取接入服务器列表
                AccessRequest accessRequest = new AccessRequest(PingService.this);
                // This handler is passed as the target for the server-list reply.
                accessRequest.requestServerList(messageHandler);
            } else if (msg.what == 2) {
                // 清除Ping任务标志
                pinging = false;
                if (resultHandler != null) {
                    Message resultMsg = resultHandler.obtainMessage();
                    resultMsg.what = 16;
                    resultHandler.sendMessage(resultMsg);
                }
            } else if (msg.what == 3) {
                if (msg.what == 3) {
                    // Results from the previous run are discarded before the new list is built.
                    if (pingTargets.size() > 0) {
                        pingTargets.clear();
                    }
                    if (pingThreads.size() > 0) {
                        pingThreads.clear();
                    }
                    
                    JSONArray serverList = (JSONArray) msg.obj;
                    if (serverList.length() > 0) {
                        try {
                            // Settings are read only from the first entry, in this order. If a key
                            // is missing, the catch ends reading there: for example, a missing
                            // "udplength" leaves udpNumber and udpTimeout updated while the rest
                            // keep their old values.
                            udpNumber = serverList.getJSONObject(0).getInt("udpnumber");
                            udpTimeout = serverList.getJSONObject(0).getInt("udptimeout");
                            udpLength = serverList.getJSONObject(0).getInt("udplength");
                            clientUdpOn = serverList.getJSONObject(0).getInt("clientudpon");
                            pingInterval = serverList.getJSONObject(0).getString("pinginterval");
                            pingCount = serverList.getJSONObject(0).getString("pingcount");
                            pingTimeout = serverList.getJSONObject(0).getString("pingtimeout");
                        } catch (JSONException e2) {
                            
                        }
                    }
                    
                    // An entry without "id" or "type" is skipped; a missing "ip" or "port" becomes
                    // the empty string through optString.
                    for (int i = 0; i < serverList.length(); i++) {
                        PingTarget target = new PingTarget();
                        try {
                            JSONObject entry = serverList.getJSONObject(i);
                            target.setGroupId(entry.getInt("id"));// ID
                            target.setType(entry.getInt("type"));// TYPE
                            target.setIp(entry.optString("ip"));
                            target.setPort(entry.optString("port"));
                            pingTargets.add(target);
                            
                        } catch (Exception e) {
                            
                        }
                    }
                    
                    // The UDP path probes every target, including the ids 0 and -1 that the ICMP
                    // path skips.
                    if (clientUdpOn == 1){
                        Thread udpThread = new Thread(new UdpPingTask(pingTargets));
                        udpThread.start();
                    } else {

                        // A coordinating thread starts one IcmpPingTask thread per target, waits
                        // for all of them and then reports, so the handler's thread is not
                        // blocked.
                        pingThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (PingTarget target : pingTargets) {
                                    try {
                                        // Targets with id 0 or -1 are not pinged and keep the
                                        // values of a new target.
                                        if ((target.getGroupId() == 0) || (target.getGroupId() == -1)) {
                                            continue;
                                        }
                                        Thread pt = new Thread(new IcmpPingTask(target));
                                        pingThreads.add(pt);
                                        pt.start();
                                    } catch (Exception e) {
                                        
                                    }
                                }
                                // An exception while joining, including an interrupt, ends this
                                // thread before reportResults runs.
                                for (Thread pt : pingThreads) {
                                    try {
                                        pt.join();
                                    } catch (InterruptedException e) {
                                        return;
                                    } catch (Exception e2) {
                                        return;
                                    }
                                }
                                
                                reportResults();
                            }
                        });
                        pingThread.start();
                    }
                }
            }
        }
        
    };
    
}
