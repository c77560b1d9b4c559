package com.gallavio.client.account;

/**
 * The result of a profile picture download or upload.
 */
public class AccountInformation {

    private final boolean uploadPictureProfile;
    private final byte[] pictureProfile;

    public AccountInformation(boolean uploadPictureProfile, byte[] pictureProfile) {
        this.uploadPictureProfile = uploadPictureProfile;
        // The array is kept as given, not copied, so later changes by the caller show through.
        this.pictureProfile = pictureProfile;
    }

    /** True when the server stored an uploaded picture. */
    public boolean isUploadPictureProfile() {
        return uploadPictureProfile;
    }

    /**
     * Returns the stored array itself.
     */
    public byte[] getPictureProfile() {
        return pictureProfile;
    }
}
