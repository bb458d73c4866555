package com.prisavo.player;

import android.app.Activity;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.prisavo.player.service.PlayerService;

/**
 * The embedded player's screen: a video surface filling the given container, playing the url the
 * activity's intent carries. The in-app PlayerService plays it, so the page controls it through
 * the service's binder (BasePrisavoPlayer with JarIntent).
 */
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
