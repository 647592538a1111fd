package com.selvevik.bitmangoext;

/**
 * Callbacks to the game; the game hands its implementation in through bitmangoext.setListener.
 */
public interface NativeInterfaceListener {
    void alertButtonClicked(String button);

    void alertButtonCanceled();

    /**
     * In the tests state is 0 for a permission that isn't declared, 1 when denied and 2 when
     * granted.
     */
    void OnPermissionGranted(int state);

    void showShareClosed(boolean isShared);

    void takePhotoSucceeded(String filePath);

    void takePhotoCanceled();

    void selectAlbumSucceeded(String filePath);

    void selectAlbumCanceled();
}
