/*
 * Loads the configuration once, on first use, by reading a defaults resource and then an override
 * resource from the classpath, with override keys replacing default ones. The system property
 * antispam.jms.configuration can replace the override resource name. Typed getters parse the cache
 * settings on each call and fall back to built-in defaults. Static accessors expose the merged
 * properties to the sender thread. File caching counts as enabled whenever a cache path key is
 * present.
 */
package com.netease.nis.jms.util;

import com.netease.nis.jms.MiscUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JMSConfigManager {

    private static final Logger logger = Logger.getLogger(JMSConfigManager.class);
    /**
     * Static, used as a classpath resource name, and overwritten by the system property in the
     * constructor.
     */
    private static String conf = "/antispam-jms.properties";
    private static String defaultConf = "/antispam-jms-default.properties";

    private static final String MAX_FILE_CACHE_SIZE_MB = "mq.cache.file.maxSizeInMB";
    private static final String FILE_CACHE_PATH = "mq.cache.file.path";
    private static final String MAX_MEMORY_CACHE_COUNT = "mq.cache.memory.maxCount";

    private static final int DEFAULT_MAX_MEMORY_CACHE_COUNT = 1000;
    private static final int DEFAULT_MAX_FILE_CACHE_SIZE_MB = 200;

    private boolean isFileCacheEnabled = false;

    private Properties properties = null;

    /**
     * The instance is built when it is first touched, and class initialization runs the
     * constructor exactly once.
     */
    private static class SingletonHolder {
        public static JMSConfigManager instance = new JMSConfigManager();
    }

    private JMSConfigManager() {

        String systemConfiguration = System.getProperty("antispam.jms.configuration");
        if (systemConfiguration != null) {
            logger.info("从 [antispam.jms.configuration=" + systemConfiguration + "] 加载配置文件!");
            conf = systemConfiguration;
        }

        properties = new Properties();
        Properties overrideProp = new Properties();
        InputStream defaultIns = JMSConfigManager.class.getResourceAsStream(defaultConf);
        InputStream is = JMSConfigManager.class.getResourceAsStream(conf);
        try {
            // Defaults load first so the loop below can overwrite them; if a resource is missing,
            // getResourceAsStream returns null, load() throws, and the error is logged with
            // properties keeping whatever had loaded.
            properties.load(defaultIns);
            overrideProp.load(is);
            for (Enumeration<?> propertyNames = overrideProp.propertyNames(); propertyNames.hasMoreElements();) {
                String propertyName = (String) propertyNames.nextElement();
                String propertyValue = overrideProp.getProperty(propertyName);
                // put() replaces any default with the same key, so an override setting
                // mq.cache.memory.maxCount=500 wins over the default file's value.
                properties.put(propertyName, propertyValue);
                if (logger.isDebugEnabled()) {
                    logger.debug(propertyName + "=" + propertyValue);
                }
            }
        } catch (Exception e) {
            logger.error("无法读取配置文件:" + conf, e);
        } finally {
            MiscUtils.closeQuietly(defaultIns);
            MiscUtils.closeQuietly(is);
        }
        // Only presence counts, so a path key with an empty value still enables file caching.
        isFileCacheEnabled = properties.getProperty(FILE_CACHE_PATH) != null;
    }

    /**
     * Null or non-numeric input yields the default: "abc" with a default of 1000 gives 1000, while
     * "500" gives 500.
     */
    private int toInt(String input, int defaultValue) {
        if (input == null)
            return defaultValue;
        try {
            return Integer.parseInt(input);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static JMSConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    public String getCacheFilePath() {
        return properties.getProperty(FILE_CACHE_PATH);
    }

    public boolean isFileCacheEnabled() {
        return this.isFileCacheEnabled;
    }

    public int getMaxMemoryCacheCount() {
        return toInt(properties.getProperty(MAX_MEMORY_CACHE_COUNT), DEFAULT_MAX_MEMORY_CACHE_COUNT);
    }

    public long getMaxFileCacheSizeInBytes() {
        int sizeInMb = toInt(properties.getProperty(MAX_FILE_CACHE_SIZE_MB), DEFAULT_MAX_FILE_CACHE_SIZE_MB);
        // 1024L makes the product a long: 4096 MB gives 4294967296 bytes, which would overflow an
        // int, and the default 200 gives 209715200.
        return sizeInMb * 1024L * 1024;
    }

    public int getMaxFileCacheSizeInMB() {
        return toInt(properties.getProperty(MAX_FILE_CACHE_SIZE_MB), DEFAULT_MAX_FILE_CACHE_SIZE_MB);
    }

    public static Properties getProperties() {
        // Returns the live Properties object, so a caller's changes are seen by every later
        // getter.
        return SingletonHolder.instance.properties;
    }

    public static String getProperty(String key) {
        return SingletonHolder.instance.properties.getProperty(key);
    }

    /**
     * Logs every merged property and the derived cache settings, for checking a configuration by
     * hand.
     */
    public static void main(String[] args) {
        JMSConfigManager instance = JMSConfigManager.getInstance();
        for (Enumeration<?> propertyNames = instance.properties.propertyNames(); propertyNames.hasMoreElements();) {
            String propertyName = (String) propertyNames.nextElement();
            String propertyValue = instance.properties.getProperty(propertyName);
            logger.info(propertyName + "=" + propertyValue);
        }
        logger.info("----------");
        logger.info(instance.isFileCacheEnabled());
        logger.info(instance.getMaxFileCacheSizeInBytes());
        logger.info(instance.getMaxMemoryCacheCount());
    }
}
