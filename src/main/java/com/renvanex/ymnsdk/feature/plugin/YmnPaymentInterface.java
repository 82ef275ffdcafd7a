package com.renvanex.ymnsdk.feature.plugin;

import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the payment plug-ins.
 */
public abstract class YmnPaymentInterface extends YmnPluginWrapper {
    private static final String KEY_SERVER_HOST = "YMN_SERVER_HOST";
    private static final String PROPERTIES_FILE = "ymnsdk.properties";

    public abstract void pay(Map<String, String> info);

    /**
     * The backend host from the manifest setting YMN_SERVER_HOST.
     */
    public String getServerHost() {
        return AppConfig.getMetaDataValue(KEY_SERVER_HOST);
    }

    /**
     * The key's value in the app's assets/ymnsdk.properties, or null when the key is absent.
     */
    public String getPropertie(String key) throws IOException {
        InputStream in = getContext().getAssets().open(PROPERTIES_FILE);
        try {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        } finally {
            in.close();
        }
    }
}
