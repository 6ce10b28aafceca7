package com.valbetia.smp.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.util.DisplayMetrics;

import com.valbetia.smp.providers.ContactsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contain all internal message formating methods.
 */
public class Utils {

	public static String INVITATION_DEFAULT = "Hi, I would like to invite you to Offline Messenger.";
	/**
	 * INVITATION_URL and SMSUtils.FLAG are both placed in outgoing messages and searched for by
	 * checkForSMPMessage; changing either stops older invitations from matching.
	 */
	public static String INVITATION_URL = "http://www.messenger-invite.example/getoffline";
	
	public static final String ATTACH_FILE_NAME = "file_name";
	public static final String ATTACH_FILE_BODY = "file_body";
	
	public static String getTextAreYouSure(String name, String number) {
		return "Are you sure you wish to send KeyExchange SMS message to:\n\n"
				+ name + "\n" + number;
	}

	public static String getTextAreYouSureMultiple(List<ContactsProvider.PhoneContact> selectedNumbers) {
		String text = "Are you sure you wish to send pairing invitation SMS to";
		if(selectedNumbers.size() == 1){
			ContactsProvider.PhoneContact c = selectedNumbers.get(0);
			// A single contact is shown with the number at selectedNumPosition; otherwise only the
			// count is shown.
			text += ":\n\n" + c.name + "\n" + c.phoneNumbers.get(c.selectedNumPosition);
		}
		else{
			text += " each of " + selectedNumbers.size() + " selected contacts?";
		}
		return text;

	}

	public static String getDoYouWishToPairMessage(String name){
		return name + " sent you a pairing request. Do you accept?";
	}
	
	/**
	 * Key text always comes last, right after FLAG, which is where getKeFromMessage looks for it.
	 */
	public static String getKeMessage(String invitationMessage, String keText) {
		if (invitationMessage == null || invitationMessage.equals(""))
			invitationMessage = INVITATION_DEFAULT;
		return invitationMessage + "\n\n" + INVITATION_URL + "\n\n" + SMSUtils.FLAG + keText;
	}

	public static String getKeMessageCustom(String messageBody, String keText) {		
		return messageBody + "\n\n" + "Let's go Offline:\n\n" + INVITATION_URL + "\n\n" + SMSUtils.FLAG + keText;
	}

	public static String getKeFromMessage(String ke) {
		String[] arr = ke.split(SMSUtils.FLAG);
		if (arr.length > 1) {
			return arr[1];
		} else if (arr[0].startsWith(SMSUtils.FLAG)) {
			return arr[0];
		} else {
			return null;
		}
	}

	/**
	 * This checks whether an internet is present at the moment.
	 * 
	 * @param c
	 *            Context
	 * @return true if an internet is present
	 */
	public static boolean isInternetAvailable(Context c) {
		ConnectivityManager connectivity = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivity.getActiveNetworkInfo();

		// No active network counts as offline.
		return netInfo == null ? false : netInfo.isConnected();
	}

	/**
	 * Converts value of dp to px by screen dpi
	 * 
	 * @param c
	 *            Context
	 * @param dp
	 *            dp value to convert
	 * @return Converted px value
	 */
	public static int dpToPx(Context c, int dp) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		// Uses the physical horizontal dpi over 160, so at 320 xdpi, 10 dp is 20 px.
		return Math.round(dp * (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * @return Return the approximate amount of free memory in KB.
	 */
	public static long getAvailableMemory() {
		double allocatedMemory = Runtime.getRuntime().totalMemory();
		double freeAllocatedMemory = Runtime.getRuntime().freeMemory();
		double nativeHeapUsed = Debug.getNativeHeapAllocatedSize();
		// Maximum heap minus Java heap in use minus allocated native heap, in bytes before
		// dividing by 1024.
		double calculatedMemory = Runtime.getRuntime().maxMemory() - (allocatedMemory - freeAllocatedMemory) - nativeHeapUsed;
		return Math.round(calculatedMemory / 1024);
	}
	
	/**
	 * 
	 * This method will compute the file size in KB from file url
	 * 
	 * @param fileUrl
	 * @return Filesize
	 */
	public static long getFileSize(String fileUrl){
		File file = new File(fileUrl);
        // Integer division truncates: 1,500 bytes gives 1, and anything under 1,024 bytes gives 0,
        // as does a missing file.
        return file.length() / 1024;
	}
	
	/**
	 * This method returns the filename based on the url of the file
	 * 
	 * @param fileUrl
	 * @return filename
	 */
	public static String getFilenameFromUrl(String fileUrl) {
	    // The text after the last "/"; a path without "/" is returned whole.
	    String[] arr = fileUrl.split("/");
	    return arr[arr.length - 1];
	}
	
	/**
	 * This method returns the bytes from the file url
	 * 
	 * @param fileUrl
	 * @return File contents
	 * @throws Exception
	 */
	public static byte[] getFileFromStorage(String fileUrl) throws Exception {
		File file = new File(fileUrl);
        // The buffer is sized from the file length at the time of the call.
        byte[ ] bytes = new byte[(int) file.length()];
        FileInputStream fis = new FileInputStream(file);
        fis.read(bytes);
        fis.close();
        
        return bytes;
	}
	
	/**
	 * Helper function which allows to compose the message to be send
	 * 
	 * @param fileName
	 * @param fileBody
	 * @return message
	 * @throws JSONException
	 */
	public static String composeFileMessage(String fileName, String fileBody) throws JSONException {
    	// Field names are ATTACH_FILE_NAME and ATTACH_FILE_BODY; fileBody is stored as given.
    	JSONObject json = new JSONObject();
    	json.put(ATTACH_FILE_NAME, fileName);
    	json.put(ATTACH_FILE_BODY, fileBody);
    	
    	return json.toString();
	}

}
