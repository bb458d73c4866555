package com.prisavo.view;

/**
 * A video view whose picture can be fitted to its box in several ways (PrisavoVideoView).
 */
public interface TalmefenMediaPlayerControl {

    /**
     * FILLSCREEN stretches the picture over the whole box; AUTO keeps the video's own aspect;
     * W16H10, W16H9 and W4H3 show it at that aspect; WIDTH fills the width and keeps the aspect.
     */
    enum ScaleType {
        FILLSCREEN, AUTO, W16H10, W16H9, W4H3, WIDTH
    }

    void setScaleType(ScaleType scaleType);
}
