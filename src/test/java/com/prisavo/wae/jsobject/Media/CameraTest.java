package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Media.Camera: the camera app takes the picture or video into the page's file. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends MediaPage {

    @Test
    public void cameraAppFillsThePagesFile() throws Exception {
        Camera camera = create("Media.Camera");
        String path = new File(activity.getFilesDir(), "shot.jpg").getPath();
        camera.takePicture(path);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app is asked to write straight into the page's path, as a file Uri.
        assertEquals(Uri.fromFile(new File(path)), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // RESULT_OK reaches the page as onTakePictureFinished with true first.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        await("onTakePictureFinished( { arguments : [true,");
        camera.takeVideo(new File(activity.getFilesDir(), "clip.mp4").getPath());
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled video capture reaches the page as onTakeVideoFinished with only false.
        shadowOf(activity).receiveResult(video, Activity.RESULT_CANCELED, null);
        await("onTakeVideoFinished( { arguments : [false]");
    }
}
