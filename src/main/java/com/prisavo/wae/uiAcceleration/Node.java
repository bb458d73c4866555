/*
 * Base class for rendered UI nodes: RenderService creates subclasses by reflection, calls parse
 * with the node definition, sets the UI handler, calls getView and setBindView, and later runs
 * onAction on the UI handler. The default methods do nothing or return null or false, so a
 * subclass overrides only what it needs.
 */
package com.prisavo.wae.uiAcceleration;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

/*
    所有UI节点都有最基本的4个属性，位置x,y,尺寸w,h。
 */
public class Node {

    public int x,y;
    public int width,height;

    public enum  NodeType {View,ImageLayer};
    public Handler uiHanler;
    protected RenderService service;

    /**
     * prepare skips any node whose type is not View, so a subclass must leave this as View to be
     * shown.
     */
    protected NodeType nodeType = NodeType.View;
    public NodeType getNodeType(){
        return nodeType;
    }


    public void parse(UiNodeDef def){

    }

    /**
     * Returns defV when s is null or not a decimal integer, e.g. "12" gives 12 and "12px" gives
     * defV.
     */
    protected int safeInt(String s,int defV){
        try{
            defV = Integer.parseInt(s);
        }catch(Exception e){

        }
        return defV;
    }

    /**
     * Any input Color.parseColor rejects, null included, leaves defV.
     */
    protected int safeColor(String s,int defV){
        try{
            defV = Color.parseColor(s);
        }catch(Exception e){

        }
        return defV;
    }

    protected float safeFloat(String s,float defV){
        try{
            defV = Float.parseFloat(s);
        }catch(Exception e){

        }
        return defV;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; every other input, null
     * included, gives false.
     */
    protected boolean safeBool(String s,boolean defV){
        try{
            defV = Boolean.parseBoolean(s);
        }catch(Exception e){

        }
        return defV;
    }



    //处理动作，返回值为此动作是否被处理。

    /*
        finishCallback为动作结束时的回调函数。
     */
    public boolean onAction(ActionDef actionDef,Runnable finishCallback){
        // Returns false by default, meaning the action was not handled, and finishCallback is not
        // run.
        return false;
    }


    //返回自身的一个视图控件，用于显示
    public View getView(Context ctx){return null;}

    //设置绑定视图
    public void setBindView(View view){

    }

}
