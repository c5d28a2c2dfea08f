/*
 * Runs a start screen that checks the device serial number and accessibility service, probes the
 * server, then launches BrowserActivity to show the page. Progress text goes through showMsg into
 * mHandler message 1, which keeps a colored HTML log in textViewLogin; message 0 starts the server
 * probe and message 2 polls for page or app updates and reschedules itself. A 30-second Timer
 * reruns task to recover from a failed page load, and reCheck retries the probe after a countdown.
 * The static HostUrl and mainActivity are shared state; onCreate calls localConfig before message
 * 0 is sent, so the first probe already uses any configured address.
 */
package com.ixmevo.autobrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmevo.autobrowser.broadcast.DownloadFinishReceiver;
import com.ixmevo.autobrowser.broadcast.OneTimeReceiver;
import com.ixmevo.autobrowser.tencentx5.BrowserActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Shows the HTML step log; tapping it hides it, and several paths toggle it against the page
     * view.
     */
    private TextView textViewLogin;

    private  static String TAG = "MainActivity";

    /**
     * Picks between the two address pairs below: true selects the first URL of each ternary, false
     * the second.
     */
    private  static boolean isIntnet = true;

    /**
     * Static, so it survives activity recreation; onCreate appends the SN and localConfig may
     * replace it wholesale, and every probe and reload reads it.
     */
    public static String HostUrl = isIntnet ? "http://screens.vendor.example/public/login?sn=":"http://192.168.2.79/?sn=";

    private  String downloadUrl = "";

    /**
     * Endpoint for the version POST in checkUpdatePage, chosen by isIntnet like HostUrl.
     */
    private  String WebServiceHost = isIntnet?"http://service.vendor.example/screen/checkPageVersion":"http://192.168.137.115/screen/checkPageVersion";

    /**
     * Set in onCreate and read through getInstance; null until the first onCreate runs.
     */
    public static MainActivity mainActivity;

    private RcWebView webView;

    private ProgressBar progressBar;

    private Button updateBtn;

    private Button testBtn;

    /**
     * Device serial from Util.getDeviceSN; an empty value blocks each start path, and each path
     * re-checks it.
     */
    private String SN = null;

    /**
     * Length in seconds of the countdown in reCheck, and also the delay before its retry probe.
     */
    private int requestServerTime = 60;

    /**
     * Seconds between the checks in onCreate and the first startBrowser call via message 0.
     */
    private  int waitTime = 5;

    /**
     * Registered in onCreate only when the SN and accessibility checks pass; finish unregisters
     * both inside a try so a failed unregister does not escape.
     */
    public DownloadFinishReceiver mReceiver;
    public OneTimeReceiver oneTimeReceiver;

    /**
     * Permanent log entries, newest first; dropped entirely once longer than 1000 characters.
     */
    private String logInfoBuffer = "";

    /**
     * Transient line shown above logInfoBuffer; each delayed message replaces it and each
     * immediate one clears it.
     */
    private String loginInfoTmp = "";

    private boolean pageLoading = false;

    /**
     * 当前页面是否加载失败
     */
    private boolean pageFail = false;


    /**
     * Compared with the clock in checkTimer; the timer is rebuilt when the gap exceeds 3 s.
     */
    private long lastTaskTime = 0;

    /**
     * Daemon Timer that drives task every 30 s; initTimer replaces it.
     */
    private  Timer timer = null;


    /**
     * Cancels any existing timer and schedules a fresh wrapper task that starts immediately and
     * repeats every 30,000 ms, so repeated calls keep just one timer in this field.
     */
    private void initTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer(true);
            // Timer 不接受已调度过的 TimerTask，每次用新的 TimerTask 执行 task
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Delegates to the shared task field, whose body itself moves to the UI
                    // thread.
                    task.run();
                }
            },0,30*1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works through getInstance, so it needs an onCreate to have run first.
     */
    public  static void checkTimer(){
        long curTime = System.currentTimeMillis();
        if(curTime - getInstance().lastTaskTime>1000*3){
            getInstance().initTimer();
        }
    }
    /**
     * Reruns the timer check and, when the page view is already visible, launches BrowserActivity
     * again, so returning to this screen reopens the browser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkTimer();
        if(webView!=null){
            if(webView.getVisibility()==View.VISIBLE){
                startTencentX5();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only when both the SN and accessibility checks pass does it queue message 0 after
        // waitTime seconds and message 2 after 10 s, register the receivers, wire the buttons and
        // keep the screen on; a failure leaves the log visible with the progress bar hidden.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        textViewLogin = findViewById(R.id.login_info_text);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        updateBtn = findViewById(R.id.update_btn);
        testBtn = findViewById(R.id.test_btn);
        mainActivity = this;
        SN = Util.getDeviceSN(this);
        if(StringUtil.isEmpty(SN)){
            showMsg("① 获取设备SN码失败，请打开设备wifi开关后，重启设备！",false);
            progressBar.setVisibility(View.GONE);
        }else {
            // HostUrl is static, so the endsWith guard stops a second onCreate from appending the
            // SN twice.
            if(!HostUrl.endsWith(SN)){
                HostUrl += SN;
            }
            localConfig();
            boolean rs = false;
            if(!StringUtil.isEmpty(SN)){
                rs = true;
            }
            showMsg("① 获取设备SN码：" + SN,rs);

            if(!Util.isAccessibilityEnabled(this)){
                showMsg("② 无障碍服务未打开，请打开后重启设备！",false);
                progressBar.setVisibility(View.GONE);
            }else {
                /**
                 * 获取SN码成功，并且无障碍服务已打开，更新并开始访问网页
                 */
                showMsg(waitTime+"秒钟后开始下一步检测",true);
                // 延时启动浏览器
                mHandler.sendEmptyMessageDelayed(0, waitTime * 1000);
                mHandler.sendEmptyMessageDelayed(2, 10 * 1000);
                try {
                    mReceiver = new DownloadFinishReceiver();
                    registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    oneTimeReceiver = new OneTimeReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_TIME_TICK);
                    registerReceiver(oneTimeReceiver, filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The label shows the version code and the haveRoot result; computing it runs su
                // synchronously during onCreate.
                updateBtn.setText("当前版本："+ Util.getPackageVesionCode(this)+"是否root："+haveRoot()+"：测试重启功能");
                updateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.reStartApp();
                    }
                });

                testBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        xuanzhuan();
                    }
                });

                textViewLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textViewLogin.setVisibility(View.GONE);
                    }
                });

                // Keeps the display on while this activity is in front.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }



    /**
     * 浏览器页面加载失败时：定时检查服务器是否可访问，可访问则重新启动浏览器页面
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webView!=null){
                        // A title equal to RcWebView.FAIL_PAGE marks a failed load; any other or
                        // empty title leaves everything as it is.
                        String title = webView.getTitle();
                        Log.e(TAG, "title = " + title+"webView.getVisibility = "+webView.getVisibility());
                        if (!StringUtil.isEmpty(title)) {
                            if(title.equals(RcWebView.FAIL_PAGE)){//页面加载失败时判定
                                // Only onResponse is overridden and the status code is not
                                // checked, so any HTTP response reopens the page, while a failed
                                // request leaves the next 30 s tick to try again.
                                OkHttpUtils.get(HostUrl, null, new OkHttpCallback() {
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        super.onResponse(call, response);
                                        // View changes are posted to the UI thread because the
                                        // callback may arrive on another thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                textViewLogin.setVisibility(View.GONE);
                                                webView.setVisibility(View.VISIBLE);
                                                initWebView();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }
            });

        }
    };

    /**
     * Created on the main thread during construction, so every message runs there and showMsg can
     * post to it from network callbacks. Message 0 starts the probe, 1 renders the log, and 2 runs
     * the update poll and reschedules itself.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                /**
                 * 启动浏览器
                 */
                case 0:
                    startBrowser();
                    break;

                /**
                 * 显示：反馈日志信息
                 */
                case 1:
                    // Limits growth: once past 1000 characters the whole buffer is dropped before
                    // the new entry is added.
                    if(logInfoBuffer.length()>1000){
                        logInfoBuffer = "";
                    }

                    // arg1 1 (immediate showMsg) prepends a permanent entry and clears the
                    // transient line; arg1 0 (delayed) only replaces the transient line, so a
                    // countdown overwrites itself. For example, the 60 s message from reCheck is
                    // immediate and stays, while 59 down to 1 each replace the one before.
                    if(msg.arg1==1){
                        loginInfoTmp = "";
                        logInfoBuffer = msg.obj+logInfoBuffer;
                    }else {
                        loginInfoTmp = msg.obj.toString();
                    }
                    // Transient line first, then the newest-first buffer, rendered as HTML so the
                    // font colors show.
                    textViewLogin.setText(Html.fromHtml(loginInfoTmp+logInfoBuffer));
                    break;

                /**
                 * 定时检测升级
                 */
                case 2:
                    // Also hides the log and progress bar, so from the first poll the page area is
                    // uncovered.
                    checkUpdatePage();
                    textViewLogin.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    if (isIntnet) {
                        // Math.random() lies in [0,1), so this gives 60 up to just under 360, and
                        // the int cast yields 60–359 s; for example 0.5 gives 210 s.
                        int curTimeCheck = (int) ((Math.random() * 300) + 60);    //执行检测时间
                        mHandler.sendEmptyMessageDelayed(2, curTimeCheck * 1000);
                    }else {
                        // The other setting polls every 10 s.
                        mHandler.sendEmptyMessageDelayed(2, 10 * 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Counts presses of testBtn; modulo 8 picks the next broadcast action.
     */
    int rotationIndex = 0;

    /**
     * Sends one broadcast per press, cycling through eight actions in order: four rotations, then
     * reboot, shutdown, gotosleep and exitsleep, then back to the first.
     */
    private void xuanzhuan(){
        Intent intent = new Intent();
        switch (rotationIndex%8){
            case 0:
                intent.setAction("android.intent.action.rotation_0");
                break;
            case 1:
                intent.setAction("android.intent.action.rotation_90");
                break;
            case 2:
                intent.setAction("android.intent.rotation_180");
                break;
            case 3:
                intent.setAction("android.intent.rotation_270");
                break;
            case 4:
                intent.setAction("android.intent.action.reboot");
                break;
            case 5:
                intent.setAction("android.intent.action.shutdown");
                break;
            case 6:
                intent.setAction("android.intent.action.gotosleep");
                break;
            case 7:
                intent.setAction("android.intent.action.exitsleep");
                break;
        }
        sendBroadcast(intent);
        rotationIndex++;
        // rotationIndex has already been incremented, so the label shows the index just sent: the
        // first press sends rotation_0 and shows 0.
        testBtn.setText("当前Action【"+(rotationIndex-1)+"】");
    }

    /**
     * True whenever execRootCmdSilent returns anything but -1, that is, when the su process
     * started and exited, whatever its exit code.
     */
    protected  static boolean haveRoot () {
        int i = execRootCmdSilent("echo test"); // 通过执行测试命令来检测
        if (i != -1) {
            return true;
        }
        return false;
    }

    /**
     * Starts su, writes the command and an exit line to its stdin, waits for it to end and returns
     * its exit value; any exception, such as su being absent, leaves the -1 result.
     */
    protected static int execRootCmdSilent(String cmd) {
        int result = -1;
        DataOutputStream dos = null;

        try {
            Process p = Runtime.getRuntime().exec("su");
            OutputStream os = p.getOutputStream();
            dos = new DataOutputStream(os);
            // Each line ends in a newline so the shell runs it; the trailing exit ends the shell
            // so waitFor can return.
            dos.writeBytes(cmd + "\n");
            dos.flush();
            dos.writeBytes("exit\n");
            dos.flush();
            p.waitFor();
            result = p.exitValue();
            p.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the activity from the most recent onCreate, or null before any has run.
     */
    public static synchronized MainActivity getInstance() {
        return mainActivity;
    }

    /**
     * Time of the last accepted probe, used to drop startBrowser calls less than 5 s apart.
     */
    long lastStartTime = 0;
    /**
     * Probes HostUrl and, on HTTP 200, shows the page view and hands off to initWebView; any other
     * code, a failed request or no network schedules reCheck. Called from message 0, from the
     * retry in reCheck and from the cmd-do-restart command.
     */
    public void startBrowser() {
        try {
            if(StringUtil.isEmpty(SN)){
                showMsg("① 获取设备SN码失败，请打开设备wifi开关后，重启设备！",false);
            }else {
                textViewLogin.setVisibility(View.VISIBLE);
                if(Util.isNetworkAvailable(this)){
                    long curTime = System.currentTimeMillis();
                    // A call within 5 s of the previous accepted one returns with no probe and no
                    // retry, so overlapping triggers cannot stack requests.
                    if(curTime - lastStartTime>=5*1000){
                        lastStartTime = curTime;
                        showMsg("② 设备网络连接：success",true);
                        // 网络可用
                        OkHttpUtils.get(HostUrl, null, new OkHttpCallback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                super.onResponse(call, response);
                                int code = response.code();
                                // Only exactly 200 counts; any other code, including other 2xx
                                // codes, takes the retry path.
                                if (code == 200) {
                                    // 服务器可访问
                                    showMsg("③ 与服务器连接状态：success",true);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textViewLogin.setVisibility(View.GONE);
                                            webView.setVisibility(View.VISIBLE);
                                            initWebView();
                                        }
                                    });
                                } else {
                                    // 服务器不可访问
                                    showMsg("③ 与服务器连接状态 onResponse code = " + code,false);
                                    reCheck();
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                super.onFailure(call, e);
                                showMsg("③ 与服务器连接状态 onFailure msg = " + e.getMessage(),false);
                                reCheck();
                            }

                            /**
                             * 检测结果：success/failure
                             * @param code
                             * @param data
                             */
                            @Override
                            public void onFinish(String code, String data) {
                                super.onFinish(code, data);
                                // A failure status is logged red, anything else green.
                                if("failure".equalsIgnoreCase(code)){
                                    showMsg("与服务器连接状态 onFinish status = " + code,false);
                                }else {
                                    showMsg("与服务器连接状态 onFinish status = " + code,true);
                                }
                            }
                        });
                    }
                }else {
                    // 网络不可用
                    showMsg("② 设备网络连接：fail",false);
                    reCheck();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 开启X5内核浏览器页面，显示预览数据
     */
    private void startTencentX5() {
        // 启动浏览器
        Intent i = new Intent();
        // No extras are attached, so this intent passes no address to the browser screen.
        i.setClass(MainActivity.this, BrowserActivity.class);
        startActivity(i);
    }

    /**
     * Queues requestServerTime countdown messages one second apart, then message 0. With 60,
     * delays 0 to 59 s show 60 down to 1, and startBrowser runs at 60 s.
     */
    public void reCheck(){
        for(int i=0;i<requestServerTime;i++){
            showMsg((requestServerTime-i)+"秒后尝试重新连接",1,i*1000);
        }
        // 启动浏览测试
        mHandler.sendEmptyMessageDelayed(0,requestServerTime*1000);
    }

    /**
     * Immediate entry, green on success and red otherwise; zero delay makes it a permanent log
     * entry.
     */
    public void showMsg(String msg,boolean isSuccess) {
        showMsg(msg,isSuccess?0:1,0);

    }

    /**
     * 显示logo页面步骤提示信息
     * @param msg 要显示的
     * @param type 0:green 1:red 2:black
     */
    public void showMsg(String msg,int type,long delayTime) {
        // Each entry starts with a line break and a timestamp; a type outside 0–2 yields only the
        // break.
        String logMsg = "<br/>";
        if(type==0){
            logMsg +="<font color='green'>"+ StringUtil.getDateStr2Second(System.currentTimeMillis())+" "+msg+"</font>";
        }else if(type==1){
            logMsg +="<font color='red'>"+StringUtil.getDateStr2Second(System.currentTimeMillis())+" "+ msg+"</font>";
        }else if(type==2){
            logMsg +="<font color='black'>"+StringUtil.getDateStr2Second(System.currentTimeMillis())+" "+ msg+"</font>";
        }

        Message message = new Message();
        message.what = 1;
        message.obj = logMsg;
        // Zero delay marks the entry permanent (arg1 1); any delay marks it transient, so a later
        // delayed message replaces it.
        if(delayTime==0){
            message.arg1 = 1;
        }else {
            message.arg1 = 0;
        }
        // Handler posting works from any thread, so callers on network threads can log without
        // switching threads.
        mHandler.sendMessageDelayed(message,delayTime);
    }

    /**
     * Re-checks the SN and accessibility before launching BrowserActivity; if either check fails,
     * it hides the page view and brings the log back instead.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    private void initWebView() {
        if(StringUtil.isEmpty(SN)){
            showMsg("① 获取设备SN码失败，请打开设备wifi开关后，重启设备！",false);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            textViewLogin.setVisibility(View.VISIBLE);
        }else {
            if (!Util.isAccessibilityEnabled(this)) {
                showMsg("② 无障碍服务未打开，请打开后重启设备！",false);
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                textViewLogin.setVisibility(View.VISIBLE);
            }else {
                // 真正开始启动浏览器
                startTencentX5();
            }
        }
    }

    /**
     * Bridge method that page JavaScript can call with a command string; such calls arrive off the
     * main thread, so the work is posted to the UI thread. Each command is logged first, then
     * matched case-insensitively, and unknown ones are logged red.
     */
    @JavascriptInterface
    public void SendControlCommand(final String params){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showMsg(params,2,0);
                    // The 10 ms delay makes the URL line transient, so the URL for each new
                    // command replaces the previous one.
                    showMsg("当前网址："+webView.getUrl(),2,10);
                    if("cmd-log-on".equalsIgnoreCase(params)){
                        textViewLogin.setVisibility(View.VISIBLE);
                    }else if("cmd-log-off".equalsIgnoreCase(params)){
                        textViewLogin.setVisibility(View.GONE);
                    }else if("cmd-do-androidback".equalsIgnoreCase(params)){
                        onBackPressed();
                    }else if("cmd-do-webviewback".equalsIgnoreCase(params)){
                        webView.goBack();
                    }else if("cmd-do-restart".equalsIgnoreCase(params)){
                        startBrowser();
                    }else if("cmd-get-sn".equalsIgnoreCase(params)){
                        // Replies by evaluating receiveAction in the page with the SN as a
                        // single-quoted string argument.
                        webView.loadUrl("javascript:receiveAction('"+SN+"')");
                    }else {
                        showMsg("无效指令：" + params,false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void finish() {
        // A failed unregister, for example when the onCreate checks failed and nothing was
        // registered, is caught so finishing still completes.
        super.finish();
        try {
            unregisterReceiver(mReceiver);
            unregisterReceiver(oneTimeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored time of the last 3 a.m. restart, reloaded from preferences on each poll.
     */
    private long lastStartAppTime = 0;

    /**
     * 判断当前页面版本号
     */
    public void checkUpdatePage() {
        // POSTs the SN, current page URL and app version code to WebServiceHost and handles the
        // reply on the UI thread; without waiting for that reply, it then checks whether a nightly
        // restart is due.
        try {
            JsonObject jsonData = new JsonObject();
            jsonData.addProperty("sn", SN);
            jsonData.addProperty("url", webView.getUrl());
            jsonData.addProperty("appver", Util.getPackageVesionCode(this));
            OkHttpUtils.post(WebServiceHost, null, new Gson().toJson(jsonData), new OkHttpCallback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    super.onResponse(call, response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // code 0：返回页面版本号；999：app需要升级，msg为下载地址；其他：显示msg
                                showMsg(result, 2, 0);

                                // By this point the full reply has already been logged as a
                                // permanent black entry.
                                Gson gson = new Gson();
                                JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                                int code = jsonObject.get("code").getAsInt();

                                if(code == 0){
                                    int ver = jsonObject.get("data").getAsJsonObject().get("version").getAsInt();
                                    int curVer = PreferenceUtil.getInt("version");
                                    showMsg("curVer = " + curVer+" ver = "+ver,2,0);
                                    Log.e(TAG, "curVer = " + curVer+" ver = "+ver);
                                    // For example, stored 3 and server 4 reload HostUrl and store
                                    // 4; the next poll compares 4 with 4 and leaves the page
                                    // alone. The server value is stored even when lower, so a
                                    // lower version is adopted without a reload.
                                    if(curVer<ver){
                                        showMsg("页面版本号小于服务端，更新一次curVer = " + curVer+" ver = "+ver,2,0);
                                        webView.loadUrl(HostUrl);
                                    }
                                    PreferenceUtil.putInt("version", ver);
                                }else {
                                    String msg = jsonObject.get("msg").getAsString();
                                    if(code == 999){
                                        DownloadHelper.getInstance().startDownloading(msg);
                                    }else {
                                        showMsg(msg,false);
                                    }
                                }
                            } catch (Exception e) {
                                // A malformed reply or a missing field lands here and is logged
                                // red.
                                e.printStackTrace();
                                showMsg(e.getLocalizedMessage(),false);
                            }
                        }
                    });
                }
            });

            // Read fresh on each poll so the value written before the last restart is seen.
            lastStartAppTime = PreferenceUtil.getLong("lastStartAppTime");
            // 凌晨3点重启应用，距上次重启需超过3800秒
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // 1000*60*60+200*1000 ms is longer than an hour, so once a restart is recorded, no
            // second one can happen in the same 3 o'clock hour, even though polls recur every
            // 60–359 s.
            if(hour==3 && System.currentTimeMillis()-lastStartAppTime>1000*60*60+200*1000){
                // Stored before the restart call so the next run sees it.
                PreferenceUtil.putLong("lastStartAppTime",System.currentTimeMillis());
                Util.reStartApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together; their order decides which grantResults
     * index is checked.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Checks only the write permission and, if it is missing, asks for both; the answer arrives
     * later in onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:  //获取文件读写权限
                // Only grantResults[0], the read permission by PERMISSIONS_STORAGE order, decides
                // success; on success localConfig reruns now that the file may be reachable.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "成功申请文件读写权限", Toast.LENGTH_SHORT).show();
                    //读写本地文件，重新获取配置数据
                    localConfig();
                } else {
                    Toast.makeText(this, "您已拒绝该权限，无法使用本地化功能，请手动打开该权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 1、本地化配置：文件存在，读取文件配置信息 ，不存在创建文件
     * 2、更新本地配置
     */
    public void localConfig() {
        // On Android 6.0 and later it first asks for storage permission, but that request is
        // asynchronous, so the file work below proceeds at once; a later grant reruns this method.
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                //动态获取文件读写权限
                verifyStoragePermissions(MainActivity.this);
            }


            String path = FileUtils.FILE_ROOT+File.separator+"config.txt";
            if(!FileUtils.isFileExist(FileUtils.FILE_ROOT)){
                //没有该文件夹，则新建文件夹
                FileUtils.creatSDDir(FileUtils.FILE_ROOT);
            }
            // A new file gets defaults with an empty host and leaves HostUrl untouched.
            if(!FileUtils.isFileExist(path)){
                //创建文件
                FileUtils.creatSDFile(path);
                //创建默认配置信息
                String configStr ="";
                configStr +="protocol="+"http"+"\n";        //(必须)指定协议：https/http
                configStr +="host="+""+"\n";            //(必须)配置浏览器软件访问地址：店铺服务器地址/店铺远程仓库地址/远程测试服务器
                configStr +="port="+"80"+"\n";
                FileUtils.appendText2Config(configStr,true);
            }else {
                File file = new File(path);
                //文件存在，读取配置文件信息
                String configStr = FileUtils.readFileTxtConfig(file);
                String[] config = configStr.split("\n");
                String protocol = "http";
                String host = "";
                String port = "80";

                // Spaces are stripped and the value is the line minus its key= text, so port =
                // 8080 becomes 8080. Lines with other keys, including the link line written below,
                // are ignored and recomputed each time.
                for(int i=0;i<config.length;i++){
                    String subConfig = config[i];
                    if(!StringUtil.isEmpty(subConfig)){
                        subConfig = subConfig.replace(" ","");
                        if(subConfig.startsWith("protocol")){
                            protocol = subConfig.replace("protocol=","");
                        }else if(subConfig.startsWith("host")){
                            host = subConfig.replace("host=","");
                        }else if(subConfig.startsWith("port")){
                            port = subConfig.replace("port=","");
                        }

                    }
                }
                // An empty host falls back to the default login address with the SN; otherwise the
                // URL is built from the three fields.
                if(StringUtil.isEmpty(host)){
                    HostUrl = "http://screens.vendor.example/public/login?sn="+Util.getDeviceSN(this);
                }else {
                    //http链接
                    HostUrl = protocol+"://"+host;
                    // Only the literal 80 is left out: https with port 443 still gets :443
                    // appended.
                    if(!port.equals("80")){
                        HostUrl += ":"+port;
                    }
                    HostUrl += "/splash/#/RcIndex?code="+Util.getDeviceSN(this);
                }

                //更新本地数据
                String configStr2 ="";
                // Writes the parsed values back along with the computed link through
                // appendText2Config.
                configStr2 +="protocol="+protocol+"\n";        //(必须)指定协议：https/http
                configStr2 +="host="+host+"\n";            //(必须)配置浏览器软件访问地址：店铺服务器地址/店铺远程仓库地址/远程测试服务器
                configStr2 +="port="+port+"\n";
                configStr2 +="link="+HostUrl+"\n";
                FileUtils.appendText2Config(configStr2,true);
            }
        } catch (Exception e) {
            // Errors are logged red as an immediate, permanent entry.
            showMsg(e.getLocalizedMessage(),1,0);
        }

    }

}
