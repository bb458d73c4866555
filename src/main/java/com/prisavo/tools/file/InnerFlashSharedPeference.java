/*
 * Keeps string key/value pairs in an XML file that also records the creating package and a mode,
 * so several packages can share settings through a common directory. getInnerFlashSharedPeference
 * caches one instance per package, file name and private/shared choice, and on first use the
 * constructor loads the file into an in-memory map and records the creator. Each get call then
 * sets the shared Editor's canEdit from the requested mode and from whether the caller's package
 * is the recorded creator, or returns null. Reads come from the map, while Editor changes stay in
 * memory until commit rewrites the whole file.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 基于xml文件的键值存储，文件中记录创建者包名和访问模式，
 * 用于在多个包之间共享全局参数。
 */
public class InnerFlashSharedPeference {
    // 当前包独有的， 当前包使用者即可以读也可以写 其它包使用者没有任何权限
    public final static int MODE_PRIVATE = 1;
    // 当前包可读可写，其它包使用者只有读权限
    public final static int MODE_WORLD_READABLE = 2;
    // MODE_WORLD_READABLE + 其它包使用者有写权限
    public final static int MODE_WORLD_READABLE_AND_WRITEABLE = 3;
    private static final String TAG = InnerFlashSharedPeference.class.getSimpleName();
    /**
     * Keys are package + file name + "#private" or "#shared", e.g. "com.a" and "cfg" in a shared
     * mode give "com.acfg#shared"; both shared modes map to the same instance.
     */
    private static HashMap<String, InnerFlashSharedPeference> innerFlashSharedPeferences = new HashMap<String, InnerFlashSharedPeference>(5);
    /**
     * There is one Editor per instance, and its canEdit is rewritten by every get call for this
     * key, so the most recent caller's mode decides what all holders may do.
     */
    public Editor editor = null;
    private File file = null;
    private InnerFlashSharedPeferenceDomain innerFlashSharedPeferenceDomain = null;

    private InnerFlashSharedPeference(Context context,String filename,int mode) {
        editor = new Editor();
        File rootPath=null;
        // MODE_PRIVATE files go under the app's own root from SystemStorageUtil; every other mode
        // value uses the common root, so a shared file sits at one location for all packages.
        if (mode==MODE_PRIVATE){
            rootPath=SystemStorageUtil.getSystemStorageUtil(context).getAppRootFile();
        }else {
            rootPath=SystemStorageUtil.getSystemStorageUtil(context).getRootFile();
        }
        file = new File(rootPath,filename+".xml");
        innerFlashSharedPeferenceDomain = new InnerFlashSharedPeferenceDomain();
        if (file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int state = parser.getEventType();
                String name = "";
                String val = "";
                // Walks all events: "string" elements supply an entry, with the name attribute as
                // key and the text as value, and the "user" element supplies the creator and mode;
                // "resource" and "map" are passed over.
                while (state != XmlPullParser.END_DOCUMENT) {
                    switch (state) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name.equals("string")) {
                                val = parser.getAttributeValue(null, "name");
                                // nextText leaves the parser on the closing tag, so the next()
                                // below moves on to the following element.
                                name = parser.nextText();
                                innerFlashSharedPeferenceDomain.values.put(val, name);
                            } else if (name.equals("user")) {
                                // A missing or non-numeric mode attribute throws
                                // NumberFormatException, which neither catch below handles, so the
                                // constructor fails and nothing is cached.
                                innerFlashSharedPeferenceDomain.mode = Integer.parseInt(parser.getAttributeValue(null, "mode"));
                                innerFlashSharedPeferenceDomain.fileUser = parser.getAttributeValue(null, "name");
                            }
                            break;
                    }
                    //这里一定要调用parser.next()取下一个事件，否则会死循环
                    state = parser.next();
                }
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            } catch (XmlPullParserException e) {
                Log.w(TAG, "File " + file.getAbsolutePath() + "read orrur error");
                e.printStackTrace();
            }finally {
                // When no creator was read, because there was no user element or parsing stopped
                // first, the caller becomes the creator with the requested mode; entries read
                // before an error are kept.
                if(innerFlashSharedPeferenceDomain.fileUser == null) {
                    innerFlashSharedPeferenceDomain.fileUser = context.getPackageName();
                    innerFlashSharedPeferenceDomain.mode=mode;
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A missing file is not created here; it appears on the first successful commit.
            innerFlashSharedPeferenceDomain.fileUser = context.getPackageName();
            innerFlashSharedPeferenceDomain.mode=mode;
            Log.w(TAG, "File " + file.getAbsolutePath() + "is't exist ,you can't read it!");
        }
    }

    public static InnerFlashSharedPeference getInnerFlashSharedPeference(Context context,String filename,int mode) {
        String mapKey = context.getPackageName() + filename + (mode == MODE_PRIVATE ? "#private" : "#shared");
        //如果没有这个类就先创建这个类
        if (innerFlashSharedPeferences.containsKey(mapKey) == false) {
            InnerFlashSharedPeference innerFlashSharedPeference = new InnerFlashSharedPeference(context,filename,mode);
            innerFlashSharedPeferences.put(mapKey, innerFlashSharedPeference);
        }
        InnerFlashSharedPeference innerFlashSharedPeference = innerFlashSharedPeferences.get(mapKey);
        // Rights follow the requested mode and the recorded creator; the mode stored in the file
        // is not consulted.
        switch (mode){
            case MODE_PRIVATE:
                if(innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser == null){
                    innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser = context.getPackageName();
                }

                //创建者和访问者不一致时返回null
                if(innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser.equals(context.getPackageName())){
                    innerFlashSharedPeference.editor.canEdit = true;
                }else{
                    return null;
                }

                break;
            case MODE_WORLD_READABLE:

                if(innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser == null){
                    Log.w(TAG,"has no permision ");
                    return null;
                }else {
                    // In world-readable mode the creator may edit, and any other package gets a
                    // read-only view.
                    if (innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser.equals(context.getPackageName())) {
                        innerFlashSharedPeference.editor.canEdit = true;
                    }else{
                        innerFlashSharedPeference.editor.canEdit = false;
                    }
                }
                break;
            case MODE_WORLD_READABLE_AND_WRITEABLE:
                // Any package may edit.
                innerFlashSharedPeference.editor.canEdit = true;
                break;
            default:
                // Unknown mode values return null, although the instance was already built and
                // cached above.
                return null;
        }

        return innerFlashSharedPeference;
    }

    public Map<String, String> getAll() {
        // Returns the backing map itself, so the caller sees later edits, and changes made through
        // it are not checked against canEdit.
        return innerFlashSharedPeferenceDomain.values;
    }

    public String getString(String key, String defValue) {
        if (innerFlashSharedPeferenceDomain.values == null) return null;
        String value = innerFlashSharedPeferenceDomain.values.get(key);
        // defValue is returned only when the key is absent; a stored value is returned as is.
        return (value == null) ? defValue : value;
    }

    public boolean contains(String key) {
        if (innerFlashSharedPeferenceDomain.values == null) return false;
        return innerFlashSharedPeferenceDomain.values.containsKey(key);
    }

    public static void close() {
        // Only empties the cache; the next get rereads the file, and uncommitted changes on
        // dropped instances are lost.
        if (innerFlashSharedPeferences != null)
            innerFlashSharedPeferences.clear();
    }


    public class Editor {
        /**
         * Stays false until a get call grants editing; every Editor method checks it and otherwise
         * only logs.
         */
        boolean canEdit = false;

        /**
         * Changes only the in-memory map; nothing is written until commit.
         */
        public Editor putString(String key, String value) {
            if (canEdit == true) {
                innerFlashSharedPeferenceDomain.values.put(key, value);
            } else {
                Log.e(TAG, "Have no jurisdiction modify\t");
            }
            return this;
        }

        public Editor remove(String key) {
            if (canEdit == true) {
                innerFlashSharedPeferenceDomain.values.remove(key);
            } else {
                Log.e(TAG, "Have no jurisdiction modify\t");
            }
            return this;
        }

        public Editor clear() {
            if (canEdit == true) {
                innerFlashSharedPeferenceDomain.values.clear();
            } else {
                Log.e(TAG, "Have no jurisdiction modify\t");
            }
            return this;
        }

        /**
         * Writes the whole map and replaces the file, in the layout the constructor reads:
         * resource, then user with name and mode, then map with one string element per entry.
         */
        public boolean commit() {
            if (canEdit == true) {
                if (file.exists() == false) {
                    try {
                        // If creation fails, the canWrite check below fails too and commit returns
                        // false.
                        if (file.createNewFile()==false)
                            Log.w(TAG, file.getAbsolutePath() + "'s file isn't create success");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                XmlSerializer xs = Xml.newSerializer();
                FileWriter sr = null;
                if (file != null && file.canWrite()) {
                    try {
                        Log.d(TAG, "Save Path" + file.getAbsolutePath());
                        // The document is built in memory first and the file is opened only after
                        // it is complete, so a serializer error leaves the old file untouched.
                        StringWriter sw = new StringWriter();
                        xs.setOutput(sw);
                        //开始xml文档
                        xs.startDocument("UTF-8", true);

                        xs.startTag("", "resource");
                        //xml 元数据
                        xs.startTag("", "user");
                        xs.attribute("", "name", innerFlashSharedPeferenceDomain.fileUser);
                        xs.attribute("", "mode", innerFlashSharedPeferenceDomain.mode+"");
                        xs.endTag("", "user");

                        xs.startTag("", "map");

                        for (HashMap.Entry<String, String> iterator : innerFlashSharedPeferenceDomain.values.entrySet()) {
                            xs.startTag("", "string");
                            String st=iterator.getKey();
                            String sb=iterator.getValue();
                            xs.attribute("", "name", iterator.getKey());
                            xs.text(iterator.getValue());
                            xs.endTag("", "string");

                        }
                        xs.endTag("", "map");
                        xs.endTag("", "resource");

                        xs.endDocument();
                        // FileWriter truncates the file and writes the complete text in one call;
                        // the finally block flushes and closes it.
                        sr = new FileWriter(file);
                        sr.write(sw.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while building or writing returns false, and the in-memory
                        // map keeps the changes.
                        return false;
                    }finally {
                        if (sr != null)
                            try {
                                sr.flush();
                                sr.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                    return true;
                } else {
                    Log.e(TAG, "文件不存在或者不允许write");
                    return false;
                }
            } else {
                Log.e(TAG, "Have no jurisdiction modify\t");
                return false;
            }
        }
    }


    class InnerFlashSharedPeferenceDomain {
        /**
         * Package name that created the file; it is compared with the caller's package to decide
         * edit rights.
         */
        private String fileUser = null;
        /**
         * Mode read from the file or, for a new file, the mode first requested; commit writes it
         * back.
         */
        private int mode = 0;
        private Map<String, String> values = new HashMap<String, String>(10);
    }

}
