/*
 * One job's outcome: the caller's line, its shareId, missing node ids or an error.
 */
package com.pelrozo.etax;

import java.util.List;

public class ShareResponse {
	public Integer line;
	public String shareId;
	public List<String> notFound;
	public String error;
}
