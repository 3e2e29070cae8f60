/*
 * Installs a process-wide uncaught-exception handler that logs each crash and stores it as a JSON
 * report in a private SharedPreferences file. It then kills the process when the crashing thread
 * is named "main". Reports are keyed by exception text plus app version, so a repeated crash only
 * raises the stored count and latest time. On setup, every stored report is posted as one batch to
 * the crashReports endpoint, and a successful response deletes the sent entries. The static lock
 * serializes writing a report, reading the pending list and deleting uploaded entries.
 */
package com.dalvomex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalvomex.DalvoMex;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.JSONBuilder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler {

    /**
     * Held by handleCrash, getPendingReports and the upload callback, so those three never touch
     * the prefs file at the same time.
     */
    private static final Object lock = new Object();

    /**
     * Replaces whatever default handler was set before; the new handler does not forward to it.
     * Stored reports are read and uploaded only here, once per call.
     */
    public static void setupCrashHandler(final Context context) {
        // 设置该cr补救程序将处理所有线程默认的UncaughtException事件处理
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleCrash(context, thread, ex);
            }
        });

        //查找以前保存的
        final List<String> reports = getPendingReports(context);
        // getPendingReports returns null rather than an empty list when nothing is stored, so both
        // checks are needed.
        if (reports != null && reports.size() > 0) {
            uploadReports(reports);
        }
    }

    /**
     * 补救 程序
     */
    private static void handleCrash(Context context, Thread thread, Throwable ex) {
        // Two threads crashing together write their reports one after the other instead of racing
        // on the same prefs editor.
        synchronized (lock) {
            StringBuffer buffer = new StringBuffer();
            long tid = thread.getId();
            String threadName = thread.getName();
            // Null when /proc cannot be read; the log then shows the text null on this line.
            String processName = readProcessName(android.os.Process.myPid());

            String exceptionStack = stackTraceToString(ex);

            buffer.append(tid + "\n");
            buffer.append(threadName + "\n");
            buffer.append(processName + "\n");
            buffer.append(exceptionStack);
            Log.e("MLAppExceptionHandler", buffer.toString());

            //保存本地
            CrashReport crashReport = new CrashReport();
            crashReport.appName = context.getApplicationInfo().name;
            // If the package lookup fails, appVersion stays null and the report key ends in the
            // text null.
            try {
                crashReport.appVersion = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
            crashReport.crashDetail = exceptionStack;
            crashReport.crashInfo = ex.toString();
            crashReport.devicesInfo = getDeviceInfo();
            crashReport.appPackage = context.getPackageName();
            crashReport.crashTime = System.currentTimeMillis();
            // A new report starts at 1; saveCrashReport increments the stored count when the key
            // already exists.
            crashReport.crashCount = 1;

            // saveCrashReport uses commit, which writes synchronously, so the report is on disk
            // before the process is killed below.
            saveCrashReport(context,crashReport);

            //主线程才自杀
            if ("main".equals(threadName)) {
                // Only a crash on the main thread ends the process; on any other thread the
                // handler returns and just that thread terminates.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }
    }

    /**
     * Captures the whole printStackTrace output, causes included, as one string.
     */
    private static String stackTraceToString(Throwable ex) {
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        return info.toString();
    }

    /**
     * 获取设备信息
     */
    private static String getDeviceInfo() {
        StringBuffer buffer = new StringBuffer();
        Field[] fields = Build.class.getFields();
        try {
            for (Field field : fields) {
                // Instance fields are skipped because field.get(null) works only for statics; each
                // kept field adds one line of the form NAME:value.
                if (!Modifier.isStatic(field.getModifiers())) continue;
                String name = field.getName();
                Object obj = field.get(null);
                String value = obj.toString();
                buffer.append(name + ":" + value + "\n");
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * 获取当前进程名
     */
    private static String readProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline is padded with NUL bytes, and String.trim strips them because it drops all
            // characters up to U+0020 from both ends.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = reader.readLine();
            return !TextUtils.isEmpty(line) ? line.trim() : line;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Every entry in this file is one report as a JSON string, which getPendingReports relies on
     * when it casts each value to String.
     */
    private static SharedPreferences getCrashPrefs(final Context context) {
        return context.getSharedPreferences(
                "uncathException", Context.MODE_PRIVATE);
    }

    static class CrashReport{
        public String appPackage;
        public String appName;
        public String appVersion;
        public String devicesInfo;
        public int crashCount;
        public long crashTime;
        public String crashInfo;
        public String crashDetail;
    }

    /**
     * Only the first occurrence stores detail and device info; later ones with the same key change
     * only crashCount and crashLatestTime, e.g. a stored count of 2 becomes 3.
     */
    private static void saveCrashReport(final Context context,
                                        final CrashReport crashReport) {
        final SharedPreferences prefs = getCrashPrefs(context);
        final String key = buildReportKey(crashReport);
        SharedPreferences.Editor editor = prefs.edit();
        final boolean containsKey = prefs.contains(key);
        if (containsKey) {
            //若含有该key，那就把值取出来，并对其进行修改，
            final String previousValue = prefs.getString(key, null);
            if (previousValue != null) {
                try {
                    JSONObject oldJson = new JSONObject(previousValue);
                                      /*
                                      ++ 对相同的key值，我们认为其崩溃日志是一样的
                                      ++ 那我们所要修改的是更新崩溃的“时间”和“次数”
                                      */
                    oldJson.putOpt("crashCount", oldJson.optInt("crashCount", 0) + 1);
                    oldJson.putOpt("crashLatestTime",crashReport.crashTime);

                    editor.putString(key, oldJson.toString()).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("appName", crashReport.appName);
                json.put("appVersion",crashReport.appVersion);
                json.put("crashCount",crashReport.crashCount);
                json.put("crashDetailInfo",crashReport.crashDetail);
                json.put("crashInfo",crashReport.crashInfo);
                json.put("crashLatestTime",crashReport.crashTime);
                json.put("devicesInfo",crashReport.devicesInfo);
                json.put("packageName",crashReport.appPackage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString(key, json.toString()).commit();
        }
    }

    /**
     * Returns the raw JSON strings in map order, or null when the file is empty.
     */
    private static List<String> getPendingReports(final Context context) {
        synchronized (lock) {
            final SharedPreferences prefs = getCrashPrefs(context);
            final Map<String,?> reports = prefs.getAll();
            if(!reports.isEmpty()){
                final List<String> jsonReports = new ArrayList<String>();
                for(Map.Entry<String,?> entry : reports.entrySet()){
                    jsonReports.add((String)entry.getValue());
                }

                return jsonReports;
            }else{
                return null;
            }
        }
    }

    /**
     * Example: crashInfo "java.lang.IllegalStateException: x" with version "1.2" gives the key
     * "java.lang.IllegalStateException: x1.2".
     */
    private static String buildReportKey(CrashReport report) {
        return report.crashInfo + report.appVersion;
    }

    /**
     * Sends the reports to the backend; once it has them they are removed here. A report that
     * changed meanwhile (a repeat of its crash) stays for the next start.
     */
    private static void uploadReports(final List<String> reports) {
        JSONArray array = new JSONArray();
        for (String report : reports) {
            try {
                array.put(new JSONObject(report));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MLRequest request = new MLRequest.Builder()
                .url(String.format("%s/crashReports", DalvoMex.apiUrl))
                .method(1)
                .body(MLRequest.Body.from(new JSONBuilder().putAlways("reports", array).build()))
                .headers(MLHeaders.defaultHeaders())
                .build();
        OperationWorker.run(FileOperation.create(request, new VoidRequestTask(new SaveCallback() {
            @Override
            public void done(MLException e) {
                // On any error nothing is deleted, so the same reports are sent again on the next
                // setup.
                if (e != null) return;
                synchronized (lock) {
                    // The callback holds no Context, so the application context from DalvoMex is
                    // used to reopen the same prefs file.
                    SharedPreferences prefs = getCrashPrefs(DalvoMex.getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                        if (reports.contains(entry.getValue())) {
                            editor.remove(entry.getKey());
                        }
                    }
                    editor.commit();
                }
            }
        })));
    }
}
