/*
 * Contract for the account settings view. Setters fill the profile fields, quota and profile
 * picture, and getters read back what the user edited. The end and profile callbacks hand in
 * results such as the quota, trash counts per media type, raw picture bytes and the outcome of a
 * profile update.
 */
package com.gallavio.client.ui;

import com.gallavio.client.account.AccountQuota;

public interface AccountSettingsScreen extends Screen {

    void setUsername(String username);

    void changeUsernameWithAccountOwner(String accountOwner);

    void setAccountName(String accountName);

    void setFirstName(String firstName);

    void setLastName(String lastName);

    void setEmailAddress(String emailAddress);

    void setPhoneNumber(String phoneNumber);

    void setPictureProfile(String pathOrUrl);

    String getAccountName();

    String getUserName();

    String getFirstName();

    String getLastName();

    String getEmailAddress();

    String getPhoneNumber();

    /**
     * Takes ready-made text labels rather than numbers, with the unlimited flag passed separately.
     */
    void setQuota(String usedAmountLabel, String quotaLabel, String trashLabel, String usedLabel, boolean unlimited);

    void disableQuota();

    void startLoadingQuota();

    void endLoadingQuota(AccountQuota quota);

    void endTrashPictureThread(int count);

    void endTrashVideoThread(int count);

    void endTrashTracksThread(int count);

    void endTrashFileThread(int count);

    void endPictureProfileThread(byte[] rawData);

    void notifyAccountChange();

    void disconnectCast();

    void performExit();

    void loadCachedPictureProfile();

    void updateUserProfileChanges();

    void endUpdateUserProfile();

    void profileUpdated(String firstName, String lastName, String email, String phone);

    void profileFailedToUpdate();
}
