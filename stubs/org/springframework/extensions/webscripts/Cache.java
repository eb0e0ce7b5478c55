// Stand-in for the host's web script cache settings; nothing is cached.
package org.springframework.extensions.webscripts;

public class Cache {
}
