// Stand-in for the host's web script response status; errors are thrown as WebScriptException.
package org.springframework.extensions.webscripts;

public class Status {
}
