package group.pals.android.lib.ui.lockpattern;

/**
 * Interface of notifier to notify the UI about the result of checking password
 * 
 */
public interface PassCheckResultCallback {

    /**
     * Called when the password is checked ok
     */
    public void onSuccess();

    /**
     * Called when the password is checked failed
     */
    public void onFailed();
}
