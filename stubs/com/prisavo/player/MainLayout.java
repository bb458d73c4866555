// Stand-in for the embedded player screen of the Prisavo player library (not available here),
// which ButteryHatchPlayer shows with the in-app PlayerService (JarIntent). Written from its calls
// in ButteryHatchPlayer: a video surface filling the given container, handed to the PlayerService
// stand-in, which plays the url the activity's intent carries; the page controls it through the
// service's binder.
package com.prisavo.player;

import android.app.Activity;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.prisavo.player.service.PlayerService;

public class MainLayout {

    public MainLayout(Activity activity, LinearLayout container) {
        SurfaceView surface = new SurfaceView(activity);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                PlayerService.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                PlayerService.setDisplay(null);
            }
        });
        container.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        Uri uri = activity.getIntent().getData();
        if (uri != null) {
            PlayerService.play(uri.toString());
        }
    }
}
