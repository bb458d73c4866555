/*
 * Button node that reads its title from the "titles" property and its background and hover images
 * from "bgimg" and "bghover"; absent keys leave null.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import com.prisavo.wae.uiAcceleration.Node;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

import java.util.Map;

/*
    按钮节点，由标题和背景图、悬停背景图属性构成。
 */
public class ButtonItem extends Node {
    String title;

    String bgimg;

    String bghover;

    @Override
    public void parse(UiNodeDef def) {
        Map<String,String> p = def.getPropertys();
        title = p.get("titles");
        bgimg = p.get("bgimg");
        bghover = p.get("bghover");
    }
}
