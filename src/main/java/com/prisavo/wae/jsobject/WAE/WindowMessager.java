/*
 * Lets web views find each other by name through one static registry and pass events or script
 * between them. sendMessage delivers an event to a named messager's script. exec runs code in the
 * named view and remembers the caller, so the target can read the code through _getjscode and
 * answer through _setReturn. That answer reaches the caller as a "return" message.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.HashMap;

public class WindowMessager extends WaeAbstractJsObject {
	
	/**
	 * Shared by all instances; a later setName with the same name replaces the earlier holder.
	 */
	public static HashMap<String, WindowMessager> messagerMap = new HashMap<String,WindowMessager>();
	String name = null;
	/**
	 * Removes whatever is registered under this instance's name.
	 */
	@Override
	public void destory()
	{
		if(name != null )
		{
			messagerMap.remove(name);
		}
		super.destory();
	}
	public void setName(String aname)
	{
		Log.d("WindowMessager", "WindowMessager: "+this +" setName " + aname );
		name = aname;
		messagerMap.put(aname, this);
	}
	public boolean isNameExist(String aname)
	{
		Log.d("WindowMessager", "isNameExist " + aname );
		return messagerMap.containsKey(aname);	
	}
	
	public WindowMessager findName(String aname)
	{
		Log.d("WindowMessager", view + "findName " + aname );
		return messagerMap.get(aname);
	}
	
	
	
	public boolean sendMessage(String event, String message)
	{
			
		MessageManager.sendMessage(view, objectId,
				event, message);
			return true;

	}
    /**
     * Returns false when no messager holds aname.
     */
    public boolean sendMessage(String aname, String event, String message)
    {
		WindowMessager w = findName(aname);
		Log.d("WindowMessager", "WindowMessager: sendMessage find name : "+ aname +":" + event + " , at " + w);
        if(w == null) return false;
        w.sendMessage(event,message);
        return true;
    }


    public boolean exec(String aname, String jscode)
    {
        WindowMessager w = findName(aname);
        if(w == null) return false;
        w._sourceAlias = this;
        w.exec(jscode);
        return true;
    }
    String _savedJscode;
    WindowMessager _sourceAlias;
    public String _getjscode()
    {
        return _savedJscode;
    }
    /**
     * Works only after another messager's exec(aname, jscode) has set _sourceAlias on this one.
     */
    public void _setReturn(String retJsonStr)
    {
        MessageManager.sendMessage(_sourceAlias.view,_sourceAlias.objectId,"return",retJsonStr);
    }

    public boolean exec(String jscode){
        _savedJscode =jscode;
        view.execScriptLineAsync(_savedJscode);
        
        return true;
    }
	@Override
	protected void init() {
		
	}

}
