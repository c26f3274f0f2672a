/*
 * Receives install-start and download-progress notifications from MdmAgentInstaller.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.install.agent;

public interface MdmAgentInstallerCallback {
    public void onInstallStart();
    public void onDownloadProgress(int progress, long max);
}
