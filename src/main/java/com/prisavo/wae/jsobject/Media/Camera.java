/*
 * Launches the system camera to capture a still image or a video into a caller-chosen file and
 * reports the outcome to the JavaScript side through MessageManager. Both methods follow the same
 * path: make sure the file exists, pass its file URI as the capture output, start the intent
 * through the activity's result helper, and turn the result code into a finished event.
 */
package com.prisavo.wae.jsobject.Media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;

public class Camera extends WaeAbstractJsObject{

	private static final String EventTakePictureFinished = "TakePictureFinished";
	private static final String EventTakeVideoFinished = "TakeVideoFinished";
	private static final String EventCameraError = "CameraError";
	
	@Override
	protected void init() {
	}
	
	public void takePicture(final String imgPath){
		File file = new File(imgPath);
		// If the missing file cannot be created the method returns without sending anything, so
		// the JavaScript side gets no event at all.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				return;
			}
		}
		try{
			Uri uri = Uri.fromFile(file);
			Intent getImageByCamera= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			
			view.activity.getActivityResult().start(getImageByCamera, new WaeActivity.ActivityResult.ActivityResultListener(){
				@Override
				public void run(int resultCode, Intent data) {
					// Success reports true with the path the caller gave, not anything from the
					// returned intent; any other result code, including cancellation, reports
					// false alone.
					if (resultCode == Activity.RESULT_OK){
						MessageManager.sendMessage(view, objectId, EventTakePictureFinished, true ,imgPath);
					}else {
						MessageManager.sendMessage(view, objectId, EventTakePictureFinished, false);
					}
				}
			});
		}catch(Exception e){
			// Only failures while building or launching the intent land here; a failed capture
			// arrives through the listener instead.
			MessageManager.sendMessage(view, objectId, EventCameraError, e.getMessage());
		}
	}
	
	public void takeVideo(final String imgPath){
		File file = new File(imgPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				return;
			}
		}
		try{
			Uri uri = Uri.fromFile(file);
			Intent takeVideoAction= new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			takeVideoAction.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			view.activity.getActivityResult().start(takeVideoAction, new WaeActivity.ActivityResult.ActivityResultListener(){

				@Override
				public void run(int resultCode, Intent data) {
					if (resultCode == Activity.RESULT_OK){
						MessageManager.sendMessage(view, objectId, EventTakeVideoFinished, true ,imgPath);
					}else {
						MessageManager.sendMessage(view, objectId, EventTakeVideoFinished, false);
					}
				}
				
			});
		}catch(Exception e){
			MessageManager.sendMessage(view, objectId, EventCameraError, e.getMessage());
		}
	}
	
}
