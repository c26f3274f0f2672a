/*
 * Callback contract for install jobs: failure reports the operation and job id, success reports
 * the job id.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.install;

public interface InstallManagerCallback {
  public void onFailure(int operation, int jobId);
  public void onSuccess(int jobId);
}
