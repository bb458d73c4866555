/*
 * Parses a JSON action call into a name, a target node id and an argument string, which
 * RenderService.action uses to pick the node whose onAction runs.
 */
package com.prisavo.wae.uiAcceleration;

import org.json.JSONException;
import org.json.JSONObject;

/*
 动作调用定义，一个完整的动作定义由三部分构成：名称，调用的目标，参数。目标为某个节点id。
 "{"name":"shake","target":"1001","args":""}"
 */
public class ActionDef {
    public String getName() {
        return name;
    }

    public String getTarget() {
        return target;
    }

    public String getArgs() {
        return args;
    }

    String name="";
    String target="";

    String args="";

    private ActionDef(){}

    /**
     * Missing keys become empty strings; malformed JSON prints the stack trace and returns null,
     * so callers must check for null, as RenderService.action does.
     */
    public static ActionDef parse(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            ActionDef def = new ActionDef();

            def.name = jsonObject.optString("name","");
            def.target = jsonObject.optString("target","");
            def.args = jsonObject.optString("args","");

            return def;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "ActionDef{" +
                "name='" + name + '\'' +
                ", target='" + target + '\'' +
                ", args='" + args + '\'' +
                '}';
    }
}
