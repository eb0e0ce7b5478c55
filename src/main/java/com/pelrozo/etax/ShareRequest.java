/*
 * Adds the caller's line, subfolders, password, hint and logo URL to a folder description.
 */
package com.pelrozo.etax;

public class ShareRequest extends ShareData {
	public Integer line;
	public ShareData[] folders;
	public String password;
	public String passwordHint;
	public String logoUrl;
}
