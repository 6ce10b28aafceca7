package group.pals.android.lib.ui.lockpattern;

/**
 * Interface of the Check Password callback.
 * 
 */
public interface CheckPassCallback {

    /**
     * Perform the check of password, async and safe.
     * 
     * @param pass
     *            the password
     * @param callback
     *            the {@link PassCheckResultCallback} to handle the checking
     *            result
     */
    public void doTry(String pass, PassCheckResultCallback callback);
}
