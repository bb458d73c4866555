/*
 * Exposes input injection to script by forwarding key codes and touch clicks or moves to the
 * shared WaeEventSender; the two mouse methods do nothing.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeEventSender;

public class InputEvent extends WaeAbstractJsObject {

	@Override
	protected void init() {
		
	}
	
	//发送按键事件
	public void sendKey(int keycode)
	{
	       WaeEventSender.getEventSender().postKeyEvent(new int[]{keycode});
	}
	//鼠标点击，空实现
	public void sendMouseClick(int x,int y)
	{
		
	}
	
	//鼠标移动，空实现
	public void sendMouseMove(int x,int y,int w,int h)
	{
		
	}
	
	//发送手指的点击
	public void sendTouchClick(int x,int y)
	{
		// A touch click is posted as a long-press pointer event.
		WaeEventSender.getEventSender().postLongPressPointerEvent(x, y);
	}
	
	//发送手指的移动
	public void sendTouchMove(int x,int y,int w,int h)
	{
		//发送事件
		WaeEventSender.getEventSender().postPointerEvent(x,y,w,h);
	}
}
