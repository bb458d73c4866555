/*
 * Runs shell commands and changes file permissions through child processes. The instance methods
 * start /system/bin/sh in /system/bin, write each command to its stdin as one line, close the
 * input so the shell exits, and then wait for it. The static helpers either exec a single command
 * directly, or build one chmod line for a whole directory tree from quoted relative paths and run
 * it after a cd inside one shell. The getCommandConsole variants return a command's stdout, either
 * live or fully buffered after the process ends.
 */
package com.prisavo.tools;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CommandExecutor {
	private static final String TAG = "CommandExecutor";
	/**
	 * Created on the first call to getCommandExecutor and returned by every later call.
	 */
	private static CommandExecutor executor;
	private static final boolean DEBUG = true;
	
	private CommandExecutor(){};
	public static CommandExecutor getCommandExecutor(){
		if(executor == null){
			executor = new CommandExecutor();
		}
		return executor;
	}
	
    /**
     * Returns true once the shell has read every line and exited, whether or not the commands
     * inside it succeeded; it returns false only when the shell cannot start or the wait is
     * interrupted.
     */
    public boolean execCommands(String[] cmds){
    	try {
    		File dir = new File("/system/bin");
    		Process process = Runtime.getRuntime().exec("/system/bin/sh", null, dir);
    		if(process != null){
    			// Closing the writer ends the shell's input, so the shell exits after the last
    			// command; without the close, waitFor would block.
    			PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())),true);
    			for(int i = 0;i < cmds.length;++i){
    				writer.println(cmds[i]);
    			}
    			writer.close();
    			process.waitFor();
    			process.destroy();
    			return true;
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	return false;
    }
   
	/**
	 * Same flow as the array form, taking the lines from a list.
	 */
	public boolean execCommands(List<String> cmds){
    	try {
    		File dir = new File("/system/bin");
    		Process process = Runtime.getRuntime().exec("/system/bin/sh", null, dir);
    		if(process != null){
    			PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())),true);
    			for(String iter:cmds){
    				writer.println(iter);
    			}
    			writer.close();
    			process.waitFor();
    			process.destroy();
    			return true;
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	return false;
    }
	
	
	/**
	 * Applies mode to dir and then to each entry below it, starting one chmod process per path
	 * without waiting for any of them. A subdirectory is chmodded in the loop and again as dir in
	 * the recursive call, so it receives two chmods.
	 */
	static public void changeFilesMode(File dir,String mode) {
		if(!dir.exists()) return;
		execCommand("chmod " +mode +" "+ dir.getAbsolutePath() );
		if(dir.isDirectory()){
			File[] dirs = dir.listFiles();
			// listFiles returns null when the directory can't be read, which ends the walk at that
			// level.
			if(dirs == null) return;
			for(File iter:dirs){
				execCommand("chmod " +mode+ " "+ iter.getAbsolutePath());
				if(iter.isDirectory())
					changeFilesMode(iter,mode);
			}
		}
	}
	
	
	
	static public void changeFilesModeQuicklyForAndroid(File dir,String mode){
		StringBuilder cmd = new StringBuilder(1024);
		String fileName = dir.getAbsolutePath();
		// The leading dot makes the directory itself the first target.
		cmd.append(".");
		assemblingCommand(cmd,dir,fileName);
		// paths are made relative to dir, the shell changes into it first
		String command = "chmod "+mode+" "+cmd.toString();
		
			Log.d(TAG, command);
		
		// Only logs an over-length command; the command is still run.
		if(command.length() > 1024)
			Log.e(TAG, "command too long ,the length is "+command.length());
			 try {
				 File r = new File("/system/bin");
				 Process process =  Runtime.getRuntime().exec("/system/bin/sh",null,r);
				 if (process != null) {
					 PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())),true);
					 // The cd comes first so the relative paths resolve against dir; quoting keeps
					 // spaces and quotes in the path intact through the shell.
					 writer.println("cd "+shellQuote(dir.getAbsolutePath()));
					 writer.println(command);
					 writer.close();
					 process.waitFor();
					 process.destroy();		    			
				 }
			 }	
			 catch (IOException e) { e.printStackTrace(); }
			 catch (InterruptedException e) { e.printStackTrace(); }
	}
	
	/**
	 * Walks up from file through its parents, running chmod on each and waiting for it, and stops
	 * on reaching directory, which itself is left unchanged. directory must be an ancestor of
	 * file, and paths are compared as absolute path strings.
	 */
	static public void changeParentsModeQuicklyForAndroid(File file,File directory,String mode){
		if(!file.getAbsolutePath().equals(directory.getAbsolutePath())){
			execCommandWithWaitFor("chmod " +mode +" "+file.getAbsolutePath());
			changeParentsModeQuicklyForAndroid(file.getParentFile(),directory,mode);
		}
	}
	
	/**
	 * Appends one quoted relative glob per directory, depth first, each preceded by a space; files
	 * add nothing because their parent's glob already covers them.
	 */
	static private void assemblingCommand(StringBuilder cmd,File dir,String fileName) {
		if(!dir.exists()) return;
		if(dir.isDirectory()){
			String path = dir.getAbsolutePath();
			// A path under the root becomes ./sub, and the root itself becomes a plain dot.
			if(path.startsWith(fileName))
				path = "." + path.substring(fileName.length());
			cmd.append(" ");
			cmd.append(shellQuote(path)+ "/*");
			File[] files = dir.listFiles();
			if(files == null) return;
			for(File iter:files){
				if(iter.isDirectory())
					assemblingCommand(cmd,iter,fileName);
			}
		}	
	}
	
	private static String shellQuote(String s) {
		// Wraps the string in single quotes and turns each embedded quote into '\'' (close,
		// escaped quote, reopen), so the shell sees the string unchanged. Example: it's becomes
		// 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	@Deprecated
	static public void changeModeDirs(File dir,String mode){
		if(!dir.exists()) return;
		File[] dirs = dir.listFiles();
		if(dirs == null) return;
		for(File iter:dirs){
			try {
				Runtime.getRuntime().exec("chmod " +mode +" "+ iter.getAbsolutePath());Log.d("command", "chmod " +mode +" "+ iter.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(iter.isDirectory()){
				changeModeDirs(iter,mode);
			}
		}
	}
	/**
	 * Starts the command without waiting for it; Runtime.exec splits the string on whitespace, and
	 * no shell is involved.
	 */
	static public void execCommand(String command){
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	static public void execCommandWithWaitFor(String command){
		try {
			Process exec = Runtime.getRuntime().exec(command);
			exec.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the live stdout of the started process, or null if it fails to start; the caller
	 * reads and closes the stream.
	 */
	static public InputStream getCommandConsole(String cmd){
		try {
			return Runtime.getRuntime().exec(cmd).getInputStream();
		} catch (IOException e) {			e.printStackTrace();		}
		return null;
	}
	/**
	 * Reads all output into memory before waiting, so the returned stream is complete and
	 * independent of the process; returns null on failure or interruption.
	 */
	static public InputStream getCommandConsoleWithBlock(String cmd){
		try {
			Process exec = Runtime.getRuntime().exec(cmd);
			InputStream inputStream = exec.getInputStream();
			byte[] output = IOUtils.toByteArray(inputStream);
			exec.waitFor();
			return new ByteArrayInputStream(output);
		} catch (IOException e) {				e.printStackTrace();		}
		catch (InterruptedException e) {	e.printStackTrace();       }
		return null;
	}
}
