/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    /** True when only already cached data may be used (no queries). */
    boolean isForceCacheUsage();

    boolean isCanceled();
}
