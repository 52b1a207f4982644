/*
 * Reports positions in the current call stack as strings for log lines, by throwing and catching a
 * throwaway exception and reading its stack trace. Index 0 is the helper itself, index 1 its
 * caller and index 2 the caller's caller. An index past the end of the stack is swallowed and
 * gives an empty or partial string.
 */
package com.dorvizo.hstuploader;

import java.util.Properties;

public class Debugging {
	
	
	public static String whoCalledMe() {
		String answer="";
		try {
            throw new Exception();
        } catch(Exception ex) {
            StackTraceElement[] datum = ex.getStackTrace();
            try {
				answer = datum[2].toString();
			} catch (Exception e) {
			}
            return answer;
        }
		
	}
	
	/**
	 * Starts at frame 2, the caller's caller, and joins frames with newlines.
	 */
	public static String whoCalledMeStack(int howmuch) {
		String answer="";
		try {
            throw new Exception();
        } catch(Exception ex) {
            StackTraceElement[] datum = ex.getStackTrace();
            try {
            	// A howmuch of 0 means the rest of the stack. A howmuch of 3 reads frames 2, 3 and
            	// 4; a count larger than the stack stops at the array end through the caught
            	// exception, keeping what was gathered.
            	for(int i=2;i< (howmuch!=0 ? (2+howmuch) : datum.length);i++) {
            		answer+=datum[i].toString()+"\n";
            	}
			} catch (Exception e) {
			}
            return answer;
        }
		
	}
	
	public static String whoAmI() {
		String answer="";
		try {
            throw new Exception();
        } catch(Exception ex) {
            StackTraceElement[] datum = ex.getStackTrace();
            try {
				answer = datum[1].toString();
			} catch (Exception e) {
			}
            return answer;
        }
	}
	
	
	/**
	 * Prints the caller of main, or an empty string when there is none, then lists all system
	 * properties.
	 */
	public static void main(String[] args) {
		System.out.println(whoCalledMe());
		
		Properties p = System.getProperties();
		
		
		p.list(System.out);
		
	}
	
	

}
