/*
 * Reads a debug switch and a log tag from a configs.properties file, first from META-INF on the
 * class path and otherwise from the app's assets. Both public getters go through getProperties,
 * which loads into one static Properties and returns that same object on later calls. Any load
 * failure is swallowed by the getters, which then fall back to false and the default tag.
 */
package com.belrito.zsdk.utils.debug;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * 调试开关
 */

public class DebugConfigs {

    private static final String TAG = "AD-SDK";
    private static final String CONFIG_FILE_NAME = "configs.properties";
    private static final String PROPERTY_DEBUG = "debug";
    private static final String PROPERTY_TAG = "tag";

    /**
     * Shared by every caller; it counts as loaded only once it holds a key, so an empty or missing
     * file is looked up again on each call.
     */
    private static Properties properties = new Properties();

    /**
     * 返回debug开关状态，读取META-INF或assets目录下的 configs.properties
     */
    public static boolean isDebugEnable(Context context) {
        try {

            Properties properties = getProperties(context);

            if (properties.isEmpty()) {
                return false;
            }
            // Only the exact lowercase value "true" turns debugging on; "TRUE" or "yes" read as
            // off.
            return "true".equals(properties.getProperty(PROPERTY_DEBUG));

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * 返回debug的tag,读取META-INF或assets目录下的 configs.properties
     */
    public static String getTag(Context context) {
        try {

            Properties properties = getProperties(context);

            if (properties.isEmpty()) {
                return TAG;
            }

            if (properties.containsKey(PROPERTY_TAG)) {
                return properties.getProperty(PROPERTY_TAG);
            }


        } catch (Exception e) {
        }

        return TAG;
    }

    private static Properties getProperties(Context context) throws Exception{
        if (!properties.isEmpty()) {
            return properties;
        }

        // 读META-INF/configs.properties
        InputStream metaStream = context.getClassLoader()
                .getResourceAsStream("META-INF/" + CONFIG_FILE_NAME);
        if (metaStream != null) {
            properties.load(metaStream);
            metaStream.close();
        }

        if (!properties.isEmpty()) {
            return properties;
        }

        // 没有找到 读取assets目录下的 configs.properties
        InputStream is = context.getAssets().open(CONFIG_FILE_NAME);
        properties.load(is);
        is.close();

        return properties;
    }

}
