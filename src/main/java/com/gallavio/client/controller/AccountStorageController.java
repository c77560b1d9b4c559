/*
 * Turns an AccountQuota into display strings. Each size getter checks isStorageAvailable first, so
 * a null quota or a quota of zero or less gives the unavailable text, an empty label or zero sizes
 * instead of failing. An unlimited quota, Long.MAX_VALUE, shows no free space and no total. Sizes
 * are formatted by StringUtil.getFormattedSize with the localized MB and GB unit names.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.StringUtil;

/**
 * The texts and values of the account storage tab, from the user's quota (null when unknown).
 */
public class AccountStorageController {

    /** The quota size the server gives to an account without a storage limit. */
    public static final long UNLIMITED_QUOTA_SIZE = Long.MAX_VALUE;

    private final AccountQuota quota;
    private final Localization localization;

    public AccountStorageController(AccountQuota quota, Configuration configuration, Localization localization) {
        this.quota = quota;
        this.localization = localization;
    }

    public boolean isStorageAvailable() {
        return quota != null && quota.getQuota() > 0;
    }

    public boolean isQuotaUnlimited() {
        return quota != null && quota.getQuota() == UNLIMITED_QUOTA_SIZE;
    }

    public String getUsedValue() {
        return size(isStorageAvailable() ? quota.getUsed() : 0);
    }

    public String getFreeQuota() {
        // Negative free space, as when used exceeds the quota, is clamped to 0, and an unlimited
        // quota reports 0 free.
        return size(isStorageAvailable() && !isQuotaUnlimited() ? Math.max(0, quota.getFree()) : 0);
    }

    /** @return "used of quota", or the used size alone for an unlimited quota */
    public String getUsedAmountLabel() {
        if (!isStorageAvailable()) {
            return "";
        }
        if (isQuotaUnlimited()) {
            return getUsedValue();
        }
        String label = localization.getLanguage("accountsettings_lblUsedAmount");
        // Both placeholders are replaced in the localized template; for example, a template
        // "${USED} of ${QUOTA}" with sizes formatted as "2 GB" and "5 GB" gives "2 GB of 5 GB".
        label = StringUtil.replaceAll(label, "${USED}", getUsedValue());
        return StringUtil.replaceAll(label, "${QUOTA}", size(quota.getQuota()));
    }

    public String getQuotaLabel() {
        if (!isStorageAvailable()) {
            return localization.getLanguage("accountsettings_lblQuotaUnavailable");
        }
        if (isQuotaUnlimited()) {
            return localization.getLanguage("accountsettings_lblQuotaUnlimited");
        }
        return size(quota.getQuota());
    }

    public String getTrashLabel() {
        // Unlike the other labels, this one reads the trash size whenever a quota object exists,
        // even one with a zero quota; with no quota it shows size 0.
        return StringUtil.replaceAll(localization.getLanguage("accountsettings_lblTrash"), "${SIZE}",
                size(quota != null ? quota.getTrash() : 0));
    }

    public String getUsedLabel() {
        return StringUtil.replaceAll(localization.getLanguage("accountsettings_lblUsed"), "${SIZE}", getUsedValue());
    }

    private String size(long bytes) {
        return StringUtil.getFormattedSize(bytes, localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB"));
    }
}
