/*
 * Creates directories on, or copies files to, a remote Windows host by rewriting a local path into
 * its administrative-share UNC form.
 */
package osd.windows;

import java.io.File;

import osd.RunCmd;

public class Util
{
	public static void createRemoteDir(String hostName, String dir)
	{
		// Expects a drive path such as D:\data\in, which becomes \\host\D$\data\in. The characters
		// at index 1 and 2 are dropped, and a dir shorter than three characters throws.
		String dirWithHost = new StringBuffer("\\\\").append(hostName).append("\\").append(dir.substring(0, 1)).append("$\\").append(dir.substring(3, dir.length())).toString();
		System.out.println(new StringBuffer("creating directory ").append(dirWithHost).toString());
		(new File(dirWithHost)).mkdirs();
	}

	public static int pushFile(String localFile, String hostName, String dir)
	{
		String dirWithHost = new StringBuffer("\\\\").append(hostName).append("\\").append(dir.substring(0, 1)).append("$\\").append(dir.substring(3, dir.length())).toString();
		System.out.println(new StringBuffer("XCOPY /Y ").append(localFile).append(" ").append(dirWithHost).toString());
		return RunCmd.runThis(new String[] {"XCOPY", "/Y", localFile.trim(), dirWithHost});
	}

}
