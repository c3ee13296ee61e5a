/*
 * Switches an ED/FI feature on or off by rewriting configuration files one line at a time. With -M
 * it edits user.properties and then services.properties in the conf folder under the TSNM_SM_HOME
 * system property. With -N it edits SanManager.reg in each language registration folder on the
 * given drive, and only on Windows. Each rewrite writes a .xxx file beside the original and closes
 * both streams. It then moves the original to a backup name, after deleting any earlier backup,
 * and renames the .xxx file to the original name.
 */
package com.syrerio.itsanm.edfi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class EdfiEnabler {
    /**
     * Exits the JVM with status -1, so main never runs on past a rejected argument list.
     */
    private static void printUsage() {
        System.out.println("Usage: EdfiEnabler -d|-e -M|-N NV_DRIVE");
        System.out.println(" -d Disable");
        System.out.println(" -e Enable");
        System.out.println(" -M Manager");
        System.out.println(" -N Netview Console");
        System.out.println(" NV_DRIVE The drive letter that Netview gets installed");
        System.out.println(" For example,");
        System.out.println(" 	 EdfiEnabler -d -M");
    	System.out.println(" 	 sh EdfiEnabler.sh -e -M");
        System.out.println(" 	 EdfiEnabler -d -N c");
        System.exit(-1);
    }

    public static void main(String[] arg) {
        // Only the -M path keeps this value; the -N path sets it again for each language folder.
        String baseDir = ".";
        boolean disabled = false;
        String NV_DRIVE = "c";
        BufferedReader in = null;
        PrintWriter out = null;
        // This is read from a JVM system property, not from the environment. If it is unset,
        // string concatenation later turns the null into the text "null" at the start of the path.
        String tsnmHome = System.getProperty("TSNM_SM_HOME");

        // The first argument picks disable or enable, and the second picks the target. -N also
        // needs a third argument, the drive letter: for example "-e -N d" leaves disabled false
        // and sets NV_DRIVE to "d".
        if (arg.length >= 2 && arg[0].compareTo("-d") == 0) {
            disabled = true;
            if (arg[1] != null && arg[1].compareTo("-M") == 0) {
                baseDir = tsnmHome;
            } else if (arg.length >= 3 && arg[1] != null && arg[1].compareTo("-N") == 0) {
            	NV_DRIVE = arg[2];
            } else {
                printUsage();
            }
        } else if (arg.length >= 2 && arg[0].compareTo("-e") == 0) {
            disabled = false;
            if (arg[1] != null && arg[1].compareTo("-M") == 0) {
                baseDir = tsnmHome;
            } else if (arg.length >= 3 && arg[1] != null && arg[1].compareTo("-N") == 0) {
            	NV_DRIVE = arg[2];
            } else {
                printUsage();
            }
        } else {
            printUsage();
        }

        // This is reached only with at least two arguments, because printUsage exits otherwise.
        // Any second argument other than -M here must be -N.
        if (arg[1].compareTo("-M") != 0) {
	        try {
	        	if (!System.getProperty("os.name").startsWith("Windows")) {
	        		System.out.println("Netview Console is not installed on Aix machine");
	        		return;
	        	}

	        	// Rewrite SanManager.reg in every language registration directory that has one
	        	boolean bSanManagerRegFileFound = false;
	        	String[] langdirs = {"c", "chs", "jpn", "kor"};
	        	for (int i=0; i<langdirs.length; i++) {
	    			baseDir = NV_DRIVE+ ":" + File.separator + "usr" + File.separator + "ov" + File.separator +
	    							"registration" + File.separator + langdirs[i];
	    			File SanManagerRegFile = new File(baseDir + File.separator + "SanManager.reg");
	    			if (!SanManagerRegFile.exists()) continue;
	    			bSanManagerRegFileFound = true;
			        in = new BufferedReader(new FileReader(SanManagerRegFile));
			        out = new PrintWriter(new FileWriter(baseDir + File.separator + "SanManager.xxx"));
	                if (in != null && out != null) {
	                    String line = in.readLine();
	                    while (line != null) {
	                        if (line.indexOf("ED/FI") != -1 && (line.trim().endsWith("edfiProperties;") || line.trim().endsWith("edfiConfiguration;"))) {
	                            if (disabled) {
	                                out.println("/*" + line + "*/");
	                            } else {
	                                out.println(line);
	                            }
	                        } else if (line.trim().endsWith("*/") && line.indexOf("ED/FI") != -1 && line.indexOf("f.action") != -1) {
	                            if (!disabled) {
	                                out.println(line.substring(2, line.length()-2));
	                            } else {
	                                out.println(line);
	                            }
	                        } else {
	                            out.println(line);
	                        }
	                        line = in.readLine();
	                    }
	                    // Both streams are closed before the renames, so the .xxx file is flushed
	                    // and no handles stay open on files that are about to be moved.
	                    out.close();
	                    in.close();
	                    // Keep the previous file as a backup and move the rewritten one into place
	                    File file = new File(baseDir + File.separator + "SanManager.reg");
	                    File backupFile = new File(baseDir + File.separator + "SanManager.reg_old");
	                    // The old backup is removed so that the following rename has no existing
	                    // file at its target.
	                    if (backupFile.exists()) {
	                        backupFile.delete();
	                    }
	                    // The .xxx file replaces the original only if the original was moved
	                    // aside. Otherwise the original stays as it was and the .xxx file is left
	                    // behind.
	                    if (file.renameTo(backupFile)) {
	                        file = new File(baseDir + File.separator + "SanManager.xxx");
	                        file.renameTo(new File(baseDir + File.separator + "SanManager.reg"));
	                    }
	                }
	        	}

	       		// When no language folder had SanManager.reg, this sends control to the same
	       		// message as a read or write failure.
	       		if (!bSanManagerRegFileFound) throw new IOException();
	        } catch (IOException e) {
        		System.out.println("Error encountered while trying to disable/enable EDFI for Netview Console.");
        		System.out.print("Please make sure the Netview Console is installed on this machine "
        						+ "and the NV_DRIVE letter is correct.");
        		return;
        	}
        } else {
	        try {
	            // user.properties and services.properties are both read from this conf folder.
	            baseDir += File.separator + "conf";
	            in = new BufferedReader(new FileReader(baseDir + File.separator + "user.properties"));
	            out = new PrintWriter(new FileWriter(baseDir + File.separator + "user.xxx"));
	            if (in != null && out != null) {
	                String line = in.readLine();
	                while (line != null) {
	                    // Splitting on '=' and space makes the first token the key. "EDFIState =
	                    // enabled" gives the token "EDFIState", which is written back as
	                    // "EDFIState=disabled" when disabling. A blank line gives the token "" and
	                    // is copied unchanged.
	                    StringTokenizer tokenizer = new StringTokenizer(line, "= ");
	                    String token = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
	                    if (token.compareTo("EDFIState") == 0) {
	                        if (disabled) {
	                            out.println(token + "=disabled");
	                        } else {
	                            out.println(token + "=enabled");
	                        }
	                    } else {
	                        out.println(line);
	                    }
	                    line = in.readLine();
	                }
	                out.close();
	                in.close();
	                File file = new File(baseDir + File.separator + "user.properties");
	                File backupFile = new File(baseDir + File.separator + "user_orig.properties");
	                if (backupFile.exists()) {
	                    backupFile.delete();
	                }
	                if (file.renameTo(backupFile)) {
	                    file = new File(baseDir + File.separator + "user.xxx");
	                    file.renameTo(new File(baseDir + File.separator + "user.properties"));
	                }
	            }
	        } catch (IOException e) {
	            System.out.println("Error encountered while trying to disable/enable EDFI.");
	            System.out.println("Please check the path name is correct and try again.");
	            return;
	        }
	        // The services step runs only after user.properties succeeded, because that catch
	        // block returns.
	        try {
	            in = new BufferedReader(new FileReader(baseDir + File.separator + "services.properties"));
	            out = new PrintWriter(new FileWriter(baseDir + File.separator + "services.xxx"));
	            if (in != null && out != null) {
	                String line = in.readLine();
	                while (line != null) {
	                    // Because '#' is also a delimiter, a line already commented, such as
	                    // "#PFAService=a.B", still yields the key "PFAService". Disabling writes
	                    // "#PFAService=a.B" and enabling writes "PFAService=a.B". Only the first
	                    // value token is kept, so text after a further '=' or '#' is dropped. The
	                    // key is trimmed for the comparison but written out as read.
	                    StringTokenizer tokenizer = new StringTokenizer(line, "=#");
	                    String token = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
	                    // PFAService and FIService entries are commented out when disabling
	                    if (token.trim().compareTo("PFAService") == 0 || token.trim().compareTo("FIService") == 0) {
	                        if (disabled) {
	                            out.println("#" + token + "=" + (tokenizer.hasMoreTokens() ? tokenizer.nextToken() : ""));
	                        } else {
	                            out.println(token + "=" + (tokenizer.hasMoreTokens() ? tokenizer.nextToken() : ""));
	                        }
	                    } else {
	                        out.println(line);
	                    }
	                    line = in.readLine();
	                }
	                out.close();
	                in.close();
	                File file = new File(baseDir + File.separator + "services.properties");
	                File backupFile = new File(baseDir + File.separator + "services_orig.properties");
	                if (backupFile.exists()) {
	                    backupFile.delete();
	                }
	                if (file.renameTo(backupFile)) {
	                    file = new File(baseDir + File.separator + "services.xxx");
	                    file.renameTo(new File(baseDir + File.separator + "services.properties"));
	                }
	            }
	        } catch (IOException e) {
	            System.out.println("Error encountered while trying to disable/enable EDFI.");
	            System.out.println("Please check the path name is correct and try again.");
	            return;
	        }
        }

        // On the -N path this is reached only when at least one SanManager.reg was found and no
        // IOException was thrown.
        System.out.println("Successful!!!");
    }
}
