/*
 * Lists the process IDs whose ps output line mentions a package name, by running ps and taking the
 * second column from each matching line.
 */
package com.prisavo.wae.cloud.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessManager {

	/**
	 * Matching is by substring, so a name like com.a also matches com.ab lines. Returns null if ps
	 * can't be started, and whatever was collected so far if reading fails.
	 */
	public List<String> getProcessPid(String packageName) {

        List<String> lpids=null;
        try {
        	Process pr = Runtime.getRuntime().exec("ps");
            InputStream instr = pr.getInputStream();

            BufferedReader str_rd=new BufferedReader(new InputStreamReader(instr));
            String line ;

            lpids=new ArrayList<String>();
            while((line=str_rd.readLine())!=null){            	
                if(line.contains(packageName)){                	
                	lpids.add(getPid(line));
                }
            }

            instr.close();
        } catch (IOException s) {
           s.printStackTrace();
        }
        return  lpids;
    }
    
    /**
     * Splits on spaces, merging runs of them, and returns the second token: "u0_a12  1234  567
     * ..." gives "1234". The last token is added only if a space follows it, so a line with
     * exactly two tokens throws IndexOutOfBoundsException.
     */
    private String getPid(String line){
    	byte[] bytes=line.getBytes();
    	List<String> items=new ArrayList<String>();
    	String item="";
    	for(int i=0;i<bytes.length;i++){
    		char ch=(char)bytes[i];
    		if(ch==' '){
    			if(item.length()>0){
    				items.add(item);
    				item="";
    			}
    		}else{
    			item+=ch;
    		}
    	}
    	
    	return items.get(1);
    }

}
