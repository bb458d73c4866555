/*
 * Parses a JSON object text into a node definition: "name" and "id" go into fields and every other
 * top-level key is stored as a string in propertys. RenderService uses the name to choose the node
 * class and the id as the node's key, and node subclasses read their settings from propertys.
 */
package com.prisavo.wae.uiAcceleration;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Ui节点定义，由JSON描述解析出名称、id，其余字段存为属性
 */
public class UiNodeDef {
    String id = "";
    String name = "";
    UiNodeDef subNode = null;
    String descript="";
    HashMap<String,String> propertys = new HashMap<>();



    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UiNodeDef getSubNode() {
        return subNode;
    }

    public HashMap<String, String> getPropertys() {
        return propertys;
    }

    public String getDescript() {
        return descript;
    }

    /**
     * Parsing runs in the constructor; malformed JSON prints the stack trace and leaves the empty
     * defaults.
     */
    public UiNodeDef(String descript){
        this.descript = descript;
        parse();
    }

    /**
     * {"name":"qqq","x":"","y":""}
     */
    protected void parse(){
        String json = this.descript;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            if(jsonObject.has("name"))
                name = jsonObject.getString("name");
            if(jsonObject.has("id"))
                id = jsonObject.getString("id");

            Iterator<String> it = jsonObject.keys();
            for(;it.hasNext();){
                String key = it.next();
                // name and id are kept out of the properties; if getString throws for a key, the
                // catch below ends the loop and later keys are not stored.
                if(null == key || "name".equals(key) || "id".equals(key))
                    continue;
                propertys.put(key,jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "UiNodeDef{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", subNode=" + subNode +
                ", descript='" + descript + '\'' +
                ", propertys=" + propertys +
                '}';
    }
}
