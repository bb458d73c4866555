package com.prisavo.wae.uiAcceleration;

/**
 * The node types a UI definition may name: the classes in uiAcceleration.nodes.
 */
public enum NodeDefName {
    ButtonItem, FocusBox, FocusZoomBox, PageFlipper, ZoomBox
}
