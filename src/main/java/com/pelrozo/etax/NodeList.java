/*
 * Pairs resolved nodes with the ids that were missing; foundAll is true when nothing is missing.
 */
package com.pelrozo.etax;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public class NodeList {
	public List<NodeRef> nodes = new ArrayList<>();
	public List<String> notFound = new ArrayList<>();

	public boolean foundAll() {
		return notFound.isEmpty();
	}
}
