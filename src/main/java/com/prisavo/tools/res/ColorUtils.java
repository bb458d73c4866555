/*
 * Supplies fixed ARGB colors for titles, buttons, help, tips, errors and links, plus a text color
 * list that changes when the view is pressed, focused or disabled. No state is shared: each getter
 * returns a constant or builds a new list.
 */
package com.prisavo.tools.res;

import android.content.res.ColorStateList;

public class ColorUtils {


    /** 通用标题color */
    public static int getTitleColor(){
        return 0xFFFFFFFF;
    };
    /** 通用按钮字体颜色 */
    public static int getButtonColor(){
        return 0xFFFFFFFF;
    };
    /** 通用帮助字体颜色 */
    public static int getHelpColor(){
        return 0xFF000000;
    };
    /** 通用提示字体 */
    public static int getTipsColor(){
        return 0xFF666666;
    };
    /** 通用即时提示字体 */
    public static int getErrorColor(){
        return 0xFFffffff;
    };
    /** 通用链接文字 */
    public static int getLinkTextColor(){
        return 0xFFd2d2d2;
    };
    /** 通用链接文字 */
    public static int getLinkColor(){
        return 0xFF4b4b4b;
    };
    /** 按下、焦点、不可用、普通状态的文字颜色 */
    public static ColorStateList getMoreButtonColor() {
        // A ColorStateList uses the first state set that matches, so pressed and focused win over
        // disabled, and the empty set at the end is the fallback; for example, a disabled,
        // unfocused button gets 0xFF565656.
        ColorStateList textColor = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_pressed },
                        new int[] { android.R.attr.state_focused },
                        new int[] { -android.R.attr.state_enabled },
                        new int[] {} }, new int[] { 0xFFffffff, 0xFFffffff,
                0xFF565656, 0xFF404040 });
        return textColor;
    }
}
