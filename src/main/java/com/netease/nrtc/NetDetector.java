/*
 * Runs network probes through a native detector held in a lazily created singleton. startDetect
 * fetches probe targets over HTTPS on a worker thread and returns a uuid at once; createTasks
 * turns targets into numbered Task entries in a SparseArray and starts each one natively. The
 * native side reports back through onDetectResult, which builds a result and hands it to
 * postResult for delivery on the main looper. The task map and id counter are guarded by the
 * instance monitor. startDetect and task creation read the context stored by initialize.
 */
package com.netease.nrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.utility.AppUtils;
import com.netease.nrtc.utility.device.DeviceUtils2;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Annotated
public class NetDetector {

    private static final String TAG = "NetDetector";

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile NetDetector instance;

    /**
     * Incremented only inside createTasks under the instance lock; the value becomes both the
     * SparseArray key and the id passed to native code.
     */
    private static int TaskIDSeq = 0;     //用于生成taskid，唯一

    /**
     * One probe of one turn address, optionally through one proxy, for one type; its handler is
     * cleared by cancelCallback.
     */
    private final class Task {
        public String uuid; //一个uuid可以关联多个任务，所以标识同一个uuid下的多个任务
        public int id; //关联JNI的task id
        public String turn;
        public String proxy;
        public int type;
        public IRtcNetDetectHandler handler;
        public String netType;
        public String mccmnc;

        @Override
        public String toString() {
            return "Task{" +
                    "id=" + id +
                    ", turn='" + turn + '\'' +
                    ", proxy='" + proxy + '\'' +
                    ", type=" + type +
                    ", netType='" + netType + '\'' +
                    ", mccmnc='" + mccmnc + '\'' +
                    '}';
        }
    }

    // 探测任务的列表
    private SparseArray<Task> tasks;
    // 已取消回调的uuid
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Zero means no native instance; initialize skips native init in that case, and finalize
     * resets it to zero after disposing.
     */
    private long nativeHandle = 0;
    private Context context;
    private boolean initialized = false;
    /**
     * Bound to the main looper, so every handler callback runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // 单例获取接口
    public static NetDetector getInstance() {
        // Unsynchronized first check avoids locking once the instance exists; the second check
        // inside the lock stops two threads from both constructing it.
        if (instance == null) {
            synchronized (NetDetector.class) {
                if (instance == null) {
                    instance = new NetDetector();
                }
            }
        }
        return instance;
    }

    private NetDetector() {
        // The library must be loaded before create(), since create is a native method.
        NativeLibLoader.loadNativeLibrary("nrtc_network");

        nativeHandle = create();

        tasks = new SparseArray<>();
        initialized = false;
    }

    /**
     * Only the first call takes effect; later calls with another appKey or context are ignored.
     * The context is stored even when native init is skipped.
     */
    public final synchronized void initialize(Context context, String appKey, String extraServerAddrs) {
        if (!this.initialized) {
            if (this.nativeHandle != 0) {
                // Log level 7 only when the app is both debuggable and internal, otherwise 6.
                long logLevel = AppUtils.isDebuggable(context) && AppUtils.isNetEaseApp(context) ? 7 : 6;
                // The log level is passed to native init as its flags argument.
                init(this.nativeHandle, appKey, extraServerAddrs, logLevel); // 初始化
            }
            this.context = context;
            this.initialized = true;
        }
    }

    /*
    * 启动探测：
    * 1. 发送https请求给服务器，获取探测目标，主要是TURN和Proxy服务器地址
    * 2. 如果探测目标合法，添加探测任务
    * 3. 立即返回uuid，用于关联这些探测任务
     */
    public final synchronized String startDetect(String appkey, IRtcNetDetectHandler handler) {
        // The uuid is returned before any network work; failures and results reach the caller only
        // through the handler.
        String uuid = UUID.randomUUID().toString();

        // The HTTP request runs off the caller's thread. startDetect releases the monitor on
        // return, and the worker takes it again only while creating tasks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;

                String url = AppUtils.getMetaData(context, "com.netease.nrtc.detect", "https://rtc.example/nrtc/detect.action") + "?appkey=" + appkey;
                HttpClient.HttpResponse response = HttpClient.get(url, null, null);

                // Failure codes reported to the handler: -1 no response, the HTTP status if not
                // 200, -2 empty body, -3 unparsable JSON, -4 no turn address; otherwise the body's
                // own "code".
                if (response == null) {
                    code = -1;
                } else if (response.code != 200) {
                    code = response.code;
                } else if (StringUtils.isEmpty(response.body)) {
                    code = -2;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body);
                        // optInt yields 0 when "code" is missing, so such a body is reported as
                        // failure code 0.
                        code = jsonObject.optInt("code");
                        if (code == 200) {
                            JSONArray turnAddrs = jsonObject.optJSONArray("turnaddrs");
                            Set<String> turns = new HashSet<>();
                            // Only the first entry of each address array is used, so at most one
                            // turn and one proxy are probed.
                            if (turnAddrs != null && turnAddrs.length() > 0) {
                                turns.add(turnAddrs.getString(0));
                            }
                            JSONArray proxyAddrs = jsonObject.optJSONArray("proxyaddrs");
                            Set<String> proxys = new HashSet<>();

                            if (proxyAddrs != null && proxyAddrs.length() > 0) {
                                proxys.add(proxyAddrs.getString(0));
                            }
                            // Server-driven probes always use type 0.
                            Set<Integer> types = new HashSet<>();
                            types.add(0);

                            // A turn address is required; proxies are optional, and with none the
                            // turn is probed directly.
                            if (turns.isEmpty()) {
                                code = -4;
                            } else {
                                // The worker thread must hold the same monitor as the public
                                // methods, since createTasks mutates the task map and the id
                                // counter.
                                synchronized (NetDetector.this) {
                                    createTasks(turns, proxys, types, 1, handler, uuid, 0); //创建探测任务
                                }
                            }
                        }
                    } catch (JSONException e) {
                        code = -3;
                    }
                }

                // On success nothing is posted here; each created task reports separately via
                // onDetectResult.
                if (code != 200) {
                    postResult(handler, uuid, code, null);
                }
            }
        }).start();

        return uuid;
    }


    /**
     * @param turns 探测目标地址列表
     * @param proxys 探测目标地址列表
     * @param type 探测目标类型列表
     * @param count 每个ip探测次数
     * @param handler 探测回调
     */
    public final synchronized void addTasks(Set<String> turns, Set<String> proxys, final Set<Integer> type, int count, IRtcNetDetectHandler handler) {
        // Tasks get a null uuid, so cancelCallback cannot target them and postResult skips its
        // cancellation check.
        createTasks(turns, proxys, type, count, handler, null, 0);
    }


    /**
     * @param ips 探测目标地址列表
     * @param type 探测目标类型
     * @param count 发数据包次数
     * @param handler 探测回调
     */
    public final synchronized void addTasksOfType(Set<String> ips, final int type, int count, IRtcNetDetectHandler handler) {
        // The ips become turn addresses with no proxies, one task per ip; the count argument is
        // passed to native code as sendTime, not as a repeat count.
        createTasks(ips, new HashSet<String>(), new HashSet<Integer>() {{add(type);}}, 1, handler, null, count);
    }

    /**
     * @param turns 探测目标地址列表
     * @param proxys 探测目标地址列表
     * @param type 探测目标类型列表
     * @param count 探测次数
     * @param handler 回调
     * @param uuid 关联的id
     * @param sendTime 发数据包次数
     */
    private void createTasks(Set<String> turns, Set<String> proxys, Set<Integer> type, int count, IRtcNetDetectHandler handler, String uuid, int sendTime) {

        // Callers hold the monitor. Creates turns × types × count tasks, times the proxy count
        // when proxies exist. For example, 2 turns, 1 type, count 1 and 3 proxies gives 6 tasks
        // with consecutive ids.
        for (String turn : turns) {
            for (Integer t : type) {
                int size = count;
                while (size-- > 0) {
                    // No proxies: a single task with an empty proxy string instead of one per
                    // proxy.
                    if (proxys.isEmpty()) {
                        Task task = new Task();
                        task.turn = turn;
                        task.proxy = "";
                        task.type = t;
                        task.id = TaskIDSeq++;
                        // Network type and MCC/MNC are captured when the task is created, so
                        // results describe the network at start time.
                        task.netType = DeviceUtils2.netTypeToString(DeviceUtils2.getNetworkLevel(context));
                        task.mccmnc = DeviceUtils2.getMccMnc(context);
                        task.handler = handler;
                        task.uuid = uuid;
                        // Registered before the native start. If detect returns nonzero the entry
                        // is removed, and the task ends without any callback from this layer.
                        tasks.put(task.id, task);
                        // 启动此次探测
                        int ret = detect(nativeHandle, task.id, task.type, task.turn, task.proxy, sendTime);
                        if (ret == 0) {
                            Trace.logDebug(TAG, "add detect task:" + task.toString());
                        } else {
                            tasks.remove(task.id);
                        }
                    } else {
                        for (String proxy : proxys) {
                            Task task = new Task();
                            task.turn = turn;
                            task.proxy = proxy;
                            task.type = t;
                            task.id = TaskIDSeq++;
                            task.netType = DeviceUtils2.netTypeToString(DeviceUtils2.getNetworkLevel(context));
                            task.mccmnc = DeviceUtils2.getMccMnc(context);
                            task.handler = handler;
                            task.uuid = uuid;
                            tasks.put(task.id, task);
                            // 启动此次探测
                            int ret = detect(nativeHandle, task.id, task.type, task.turn, task.proxy, sendTime);
                            if (ret == 0) {
                                Trace.logDebug(TAG, "add detect task:" + task.toString());
                            } else {
                                tasks.remove(task.id);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Empty ids are ignored. The cancelled set is never emptied, so a uuid stays cancelled,
     * including for failure codes from startDetect's worker that have not yet been posted.
     */
    public final synchronized void cancelCallback(String id) { // 取消回调，保证已经获取探测目标的任务还能继续探测
        if (StringUtils.isEmpty(id)) {
            return;
        }
        cancelled.add(id);

        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.valueAt(i);
            // Every task with this uuid loses its handler, and results still to come for the uuid
            // are dropped. Tasks keep running either way.
            if (id.equals(task.uuid)) {
                task.handler = null;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Zeroing the handle after dispose keeps a repeated call from disposing twice.
        if (this.nativeHandle != 0) {
            dispose(this.nativeHandle);
            this.nativeHandle = 0;
        }
    }

    private void postResult(final IRtcNetDetectHandler handler, final String uuid, final int code, final RtcNetDetectResult result) {
        // Results are dropped when no handler is set, or when a non-null uuid has been cancelled.
        if (handler == null || uuid != null && cancelled.contains(uuid)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RtcNetDetectResult detectResult = result;
                // Failure paths pass no result; a blank one carrying only the uuid is made so the
                // handler never receives null.
                if (detectResult == null) {
                    detectResult = new RtcNetDetectResult();
                    detectResult.uuid = uuid;
                }
                handler.onDetectResult(code, detectResult);
            }
        });
    }

    // JNI回调此方法，将探测结果上报到JAVA层
    @Annotated
    synchronized void onDetectResult(long id, int code, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev, String stackInfo) {

        // Native code reports ids as long; they fit in int because they come from TaskIDSeq. A
        // missing entry means the native start failed or this id already reported.
        Task task = tasks.get((int) id);
        if (task != null && task.handler != null) {
            RtcNetDetectResult result = new RtcNetDetectResult();
            result.ip = task.turn;
            result.proxyIp = task.proxy;
            result.taskType = task.type;
            result.netType = task.netType;
            result.mccmnc = task.mccmnc;
            // Timestamp of arrival in Java, not of when the probe ran.
            result.timestamp = System.currentTimeMillis();
            result.osType = "AOS";
            result.loss = loss;
            result.rttMax = rttMax;
            result.rttMin = rttMin;
            result.rttAvg = rttAvg;
            result.rttMdev = rttMdev;
            result.detailInfo = stackInfo;
            result.uuid = task.uuid;
            postResult(task.handler, task.uuid, code, result);
            Trace.logInfo(TAG, "net detect task:" + id + " , code:" + code);
        } else {
            Trace.logInfo(TAG, "not find task " + id + " info or task callback is null!");
        }

        // The entry is removed whether or not a result was delivered, so each task reports at most
        // once.
        tasks.remove((int) id);
    }


    // Native方法声明
    private native long create(); // 创建一个DetectInstance

    private native void init(long handle, String appkey, String serverExtra, long flags); // 初始化

    /**
     * The id parameter is long, while tasks pass their int id.
     */
    private native int detect(long handle, long id, int type, String host, String proxy, int sendTime); // 此方法JNI调用开始启动一个IP DETECT

    private native void dispose(long handle); // 释放
}
