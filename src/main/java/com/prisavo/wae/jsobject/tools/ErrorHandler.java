/*
 * Lets page script report an error code or error text to an external error-report activity and get
 * its reply back. Each public overload passes either a code or an info string, never both, to
 * noticeError, which builds an intent limited to one package. Numeric fields arrive as strings:
 * each is trimmed and parsed, and one that fails to parse is logged and left off while the intent
 * is still started. The activity result comes back as an "ErrorHandlerResult" message carrying the
 * reply's RESPONSE_INFO_TAG extra, or with no value if the reply has no extras.
 */
package com.prisavo.wae.jsobject.tools;

import android.content.Intent;
import android.os.Bundle;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class ErrorHandler extends WaePersistentJsObject{

	/**
	 * Extra keys put on the outgoing intent, and the action it is sent with.
	 */
	public static final String SOURCE_PACKAGE = "SOURCE_PACKAGE_TAG";
	public static final String ERROR_CODE = "ERROR_CODE_TAG";
	public static final String ERROR_INFO = "ERROR_INFO_TAG";
	public static final String ERRORPAGE_WIDTH = "ERRORPAGE_WIDTH_TAG";
	public static final String ERRORPAGE_HEIGHT = "ERRORPAGE_HEIGHT_TAG";
	
	private static final String HANDLE_ERROR_PACKAGENAME = "com.prisavo.bugreport";
	public static final String ERROR_HANDLER_ACTION = "com.prisavo.error.REPORT";
	
	@Override
	protected void init() {
		
	}
	public void noticeErrorCode(String errorCode){
		noticeError(errorCode, null, null, null);
	}
	
	public void noticeErrorCode(String errorCode, String pageWidth, String pageHeight){
		noticeError(errorCode, null, pageWidth, pageHeight);
	}
	
	private void noticeError(String errorCode, String errorInfo, String pageWidth, String pageHeight){
		Intent intent = new Intent(ERROR_HANDLER_ACTION);
		// Setting the package keeps the action from resolving to activities in any other package.
		intent.setPackage(HANDLE_ERROR_PACKAGENAME);
		if(errorCode != null){
			try {
				// " 42 " becomes 42; "4x" or a value outside int range throws
				// NumberFormatException, so only this extra is dropped.
				intent.putExtra(ERROR_CODE, Integer.valueOf(errorCode.trim()).intValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if(errorInfo != null){
			intent.putExtra(ERROR_INFO, errorInfo);
		}
		if(pageWidth != null){
			try {
				intent.putExtra(ERRORPAGE_WIDTH, Integer.valueOf(pageWidth.trim()).intValue());
			} catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		if(pageHeight != null){
			try {
				intent.putExtra(ERRORPAGE_HEIGHT, Integer.valueOf(pageHeight.trim()).intValue());
			} catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		startPlayerActivityForResult(intent);
	}
	
	private void startPlayerActivityForResult(Intent intent) {
		view.activity.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener(){   
			@Override
			public void run(int resultCode, Intent data) {
				Bundle mBundle = null; 
				if(data!=null){
					mBundle = data.getExtras();
				}
				if(mBundle!=null){
					String resultStr = mBundle.getString("RESPONSE_INFO_TAG");
					MessageManager.sendMessage(view, objectId, "ErrorHandlerResult", resultStr);
				}else{
					MessageManager.sendMessage(view, objectId, "ErrorHandlerResult");
				}
			}
		 });
	}	
	public void noticeErrorInfo(String errorInfo){
		noticeError(null, errorInfo, null, null);
	}
	
	public void noticeErrorInfo(String errorInfo, String pageWidth, String pageHeight){
		noticeError(null, errorInfo, pageWidth, pageHeight);
	}

}
