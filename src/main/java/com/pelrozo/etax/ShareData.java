/*
 * Describes one folder to share: name, title, node ids and attachments holding raw bytes.
 */
package com.pelrozo.etax;

public class ShareData {
	public String name;
	public String title;
	public String[] nodes;
	public Attachment[] attachments;

	public static class Attachment {
		public String name;
		public byte[] data;
	}
}
