/*
 * Contract for delivering a package's collected stack infos; SIS4FTP uploads them over FTPS.
 */
package de.elravex.trace;

import java.util.Collection;

public interface StackInfoSender {

	public void submitStackInfos(Collection<StackInfo> col, String packageName);
	
}
