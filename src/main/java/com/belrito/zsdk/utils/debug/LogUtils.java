/*
 * Debug-gated logging helpers that write to logcat or show a Toast only while DebugConfigs reports
 * debugging on. Every log overload funnels into logHandler, which finds the calling class, method
 * and line from the current stack and puts them before the message. An empty tag means the tag
 * from DebugConfigs is used.
 */
package com.belrito.zsdk.utils.debug;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {
    //======================类型，如果错误等级类型有增加也需要增加方法===========================//
    private enum LogType {
        DEBUG,
        EXCEPTION
    }

    //==========================Exception 错误等级大于 debug ======================================//

    /**
     * 异常信息
     */
    public static void loge(Context context, Exception e) {
        // Passes only the message on to the String overload, so unlike the tagged Exception
        // overload no stack trace is printed.
        loge(context, "", e.getMessage());
    }

    /**
     * 异常信息
     */
    public static void loge(Context context, String tag, Exception e) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, e.getMessage(), LogType.EXCEPTION);
            e.printStackTrace();
        }

    }


    /**
     * 调试模式下用Toast显示信息，非调试模式不显示
     */
    public static void showToast(Context context, String msg) {
        if (DebugConfigs.isDebugEnable(context)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 异常信息
     */
    public static void loge(Context context, String msg) {
        loge(context, "", msg);
    }

    /**
     * 异常信息
     */
    public static void loge(Context context, String tag, String msg) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, msg, LogType.EXCEPTION);
        }
    }

    /**
     * 调试信息
     */
    public static void log(Context context, String msg) {
        log(context, "", msg);
    }

    /**
     * 调试信息
     */
    public static void log(Context context, String tag, String msg) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, msg, LogType.DEBUG);
        }
    }


    /**
     * Builds a line such as "at (GameView.java:42) [onClick]msg" and sends it to Log.e for
     * EXCEPTION or Log.d for DEBUG.
     */
    private static void logHandler(Context context, String tag, String msg, LogType type) {
        // The caller is the first frame past LogUtils' own methods.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int frame = 1;
        // Frame 0 is this method; skipping every LogUtils frame lands on the first caller outside
        // this class, however many overloads were chained.
        while (stack[frame].getClassName().equals(LogUtils.class.getName())) {
            frame++;
        }
        String clsName = stack[frame].getClassName();
        clsName = clsName.substring(clsName.lastIndexOf(".") + 1);

        // For nested or anonymous classes the name is cut at the last $, so "Foo$1" becomes "Foo".
        if (clsName.contains("$")) {
            clsName = clsName.substring(0, clsName.lastIndexOf("$"));
        }


        String methodName = stack[frame].getMethodName();

        int lineNumber = stack[frame].getLineNumber();

        String mTag = DebugConfigs.getTag(context);

        // A non-empty tag from the caller overrides the configured one; null and "" both keep the
        // configured tag.
        if (!TextUtils.isEmpty(tag)) {
            mTag = tag;
        }

        String result = "at (" + clsName
                + ".java:" + lineNumber + ")" + " [" + methodName + "]" + msg;

        if (type == LogType.EXCEPTION) {
            Log.e(mTag, result);
        } else {
            Log.d(mTag, result);
        }
    }

}
