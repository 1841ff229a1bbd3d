/*
 * Checks the device environment before the app is used. `check()` combines a root test and an HTTP
 * proxy test into a numbered Chinese warning string, which is empty when neither fires.
 * `checkRoot` runs four tests in turn and stops at the first positive one. The four tests are the
 * test-keys build tag, Superuser.apk, an su file in five directories, and finally launching su
 * itself. An empty result also sets `MainActivity.envChecked`, which `MainActivity.onResume` reads
 * to skip its next check.
 */
package com.telvanix.newgeassistant;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;

public class CheckUtils {
    public static String check()
    {
        String log_tag = "CheckUtils";
        Log.i(log_tag,">>> check");
        boolean checkRootResult= CheckUtils.checkRoot();
        boolean checkProxyResult= CheckUtils.checkProxy();
        Log.i(log_tag,"checkRootResult="+checkRootResult);
        Log.i(log_tag,"checkProxyResult="+checkProxyResult);
        String warning ="";
        // Items are numbered in the order they are appended: with both checks positive the string
        // is "1、proxy…\n2、root…\n", while root alone is numbered 1.
        int no = 1;
        if(checkProxyResult || checkRootResult){
            if(checkProxyResult){
                warning +=  no + "、" + "正在使用Wifi代理。（为了网络通信安全及更好的使用身份证阅读器，请使用4G网络）\n";
                no+=1;
            }
            if(checkRootResult)
                warning +=  no + "、" + "手机已经Root。（为了网络通信安全，请使用非Root手机进行操作）\n";
        }
        else{
            // Set only on a clean result; `MainActivity` clears it again on the following resume.
            MainActivity.envChecked=true;
        }
        return warning;
    }

    /**
     * The cheap property and file tests come first, and the test that spawns a process runs only
     * when none of them matched.
     */
    private static boolean checkRoot(){
        if(CheckUtils.checkDeviceDebuggable()){
            Log.i("CheckUtils",">>> checkDeviceDebuggable");
            return true;
        }
        if(CheckUtils.checkSuperuserApk()){
            Log.i("CheckUtils",">>> checkSuperuserApk");
            return true;
        }
        if(CheckUtils.checkRootPathSU()){
            Log.i("CheckUtils",">>> checkRootPathSU");
            return true;
        }
        if(CheckUtils.checkGetRootAuth()){
            Log.i("CheckUtils",">>> checkGetRootAuth");
            return true;
        }
        return false;
    }
    /**
     * 检查手机ROM是否为测试版
     */
    public static boolean checkDeviceDebuggable() {
        boolean rooted=false;
        String buildTags = android.os.Build.TAGS;
        // Builds signed with test keys carry "test-keys" in `Build.TAGS`; a null tag string counts
        // as not matched.
        if (buildTags != null && buildTags.contains("test-keys")) {
            Log.i("CheckUtils","buildTags=" + buildTags);
            rooted =true;
        }
        return rooted;
    }

    /**
     * 检查是否存在superuser.apk
     */
    public static boolean checkSuperuserApk() {
        boolean find_flag=false;
        String filePath = "/system/app/Superuser.apk";
        try{
            File file = new File(filePath);
            if(file.exists()){
                find_flag=true;
                Log.i("CheckUtils","/system/app/Superuser.apk exist");
            }
        }
        catch (Exception ex){
            find_flag=false;
        }
        return find_flag;
    }

    /**
     * 检查/system/bin/等目录下是否存在su命令文件
     */
    public static boolean checkRootPathSU(){
        File f=null;
        final String [] path={
                "/system/bin/",
                "/system/xbin/",
                "/system/sbin/",
                "/sbin/",
                "/vendor/bin/"
        };
        try{
            boolean rooted=false;
            // Stops at the first directory that holds an su file.
            for (int i=0;i<path.length;i++){
                String filePath=path[i]+"su";
                f=new File(filePath);
                if(f.exists()){
                    rooted=true;
                    Log.i("CheckUtils","find su in : "+ path[i]);
                    break;
                }
            }
            return rooted;
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 通过执行su命令判断用户是否拥有root权限
     */
    public synchronized static boolean checkGetRootAuth() {
        String log_tag = "CheckUtils";
        Process process = null;
        DataOutputStream os = null;
        try {
            Log.i(log_tag,"to exec su");
            // If no su binary can be run, `exec` throws and the catch returns false.
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // Sending "exit" ends the su shell so that `waitFor` returns; it blocks the calling
            // thread until then, and only an exit value of 0 counts as root access.
            os.writeBytes("exit\n");
            os.flush();
            int exitValue = process.waitFor();// 等待su进程结束
            Log.i(log_tag,"exitValue=" + exitValue);
            if (exitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.i(log_tag,"Unexpected error - Here is what I know: "+e.getMessage());
            return false;
        }finally{
            try {
                if (os != null) {
                    os.close();
                }
                // The su process is destroyed in finally whether the check succeeded or threw.
                if (process != null) {

                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否使用代理
     */
    private static boolean checkProxy(){
        String proxyAddress = "";
        int proxyPort = -1;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Below API 14 the address stays empty, so the method reports no proxy.
        if(sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing port property becomes -1.
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
            Log.i("Security","1 proxyAddress = " + proxyAddress + "~");
            Log.i("Security", "1 proxyPort = " + proxyPort);
        }

        // A proxy counts only when both the host is non-empty and a port is set; for example, a
        // host with port "8888" gives true, while a host with no port gives false.
        boolean useProxy = !TextUtils.isEmpty(proxyAddress) && proxyPort != -1;
        return  useProxy;
    }
}
