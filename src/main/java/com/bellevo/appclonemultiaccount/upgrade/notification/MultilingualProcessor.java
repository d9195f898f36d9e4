/*
 * Finds the upgrade explanation text that best matches the device locale in the parsed popup
 * settings, through a lazily created singleton.
 */
package com.bellevo.appclonemultiaccount.upgrade.notification;

import com.bellevo.appclonemultiaccount.upgrade.cloud.NewVersionExplainBean;
import com.bellevo.appclonemultiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.bellevo.appclonemultiaccount.upgrade.cloud.UpgradePopupJsonParser;

import java.util.Locale;
import java.util.Map;

/**
 * Picks the upgrade explanation in the system language.
 */
public class MultilingualProcessor {
    private static MultilingualProcessor sInstance;

    private MultilingualProcessor() {
    }

    public static synchronized MultilingualProcessor getInstance() {
        if (sInstance == null) {
            sInstance = new MultilingualProcessor();
        }
        return sInstance;
    }

    /**
     * The entry for the system locale ("zh_CN", then "zh"), else the English one, else null.
     */
    public NewVersionExplainBean getNewVersionExplainBeanBySystemLocale() {
        PopupUpgradeSettings settings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        // Without parsed settings there is nothing to choose from.
        if (settings == null) return null;
        Map<String, NewVersionExplainBean> explains = settings.getExplains();
        Locale locale = Locale.getDefault();
        // Example: for zh_CN it tries "zh_CN", then "zh", then "en". Locale.toString joins
        // language and country with an underscore.
        NewVersionExplainBean bean = explains.get(locale.toString());
        if (bean == null) bean = explains.get(locale.getLanguage());
        if (bean == null) bean = explains.get("en");
        return bean;
    }
}
