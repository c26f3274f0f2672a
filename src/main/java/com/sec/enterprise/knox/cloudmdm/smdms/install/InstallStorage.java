package com.sec.enterprise.knox.cloudmdm.smdms.install;

import android.content.Context;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/* This is a Storage that saves the InstallManager's job information.
*  The job information is inserted in the list.
*/
public class InstallStorage {
  private static final String TAG = "MyKNOX:InstallStorage";
  private static final String INSTALL_LIST_FILE = "installOpt.dat";

  /*
  * This Object represents install information for the application to download/install into the device.
  * Each object maintains a <b>DownloadFile Url, out file name, LaunchParam, and maxretry count</b>.
  */
  public static final class InstallAppInfo implements Serializable {
      /**
       * Serial Version UID for this class.
       */
      private static final long serialVersionUID = 7863262235394607247L;

      /* The Download Url for the file to download. */
      public String downloadUrl = null;

      /* The out file name saved in the device. */
      public String fileName = null;

      /* The path for launch parameter for the specific application */
      public String launchParam = null;
      /* keep the maxretry count */
      public int maxRetryCount;
      /* keep the retry count */
      public int retryCount;
      /* keep the operation of the job. */
      public int operation;
      /* keep the state of the job.*/
      public int state;
      /**
       *  Creates a job entry with zero retries and initial state.
       */
      public InstallAppInfo(String _downloadUrl, String _fileName, int _operation, int _maxRetryCount) {

          downloadUrl = _downloadUrl;
          fileName = _fileName;
          maxRetryCount = _maxRetryCount;
          retryCount = 0;
          operation = _operation;
          state = 0;
      }
  }

  /**
   * Loads the List for install operation from the file. (installOpt.dat)
   * @return List, or null if the file is missing, unreadable or empty
   */
  public synchronized static List<InstallAppInfo> loadList(Context context) {

      Log.d(TAG, "loadList");
      List<InstallAppInfo> list = null;
      FileInputStream fis = null;
      ObjectInputStream in = null;

      try {
          fis = context.openFileInput(INSTALL_LIST_FILE);
          in = new ObjectInputStream(fis);
          int nitems = in.readInt();
          Log.d(TAG, "Load List: nitems=" + nitems);
          if (nitems != 0) {
              list = new ArrayList<InstallAppInfo>();

              for (int i = 0; i < nitems; i++) {
                  list.add((InstallAppInfo)in.readObject());
              }
          }
      } catch(IOException e) {
          list = null;
      } catch(ClassNotFoundException e) {
          list = null;
      } finally {
          try {
              if (in != null) {
                  in.close();
              }
              if (fis != null) {
                  fis.close();
              }
          } catch (Exception e) {
              //do nothing
          }
      }
      return list;
  }

  /**
   * Un-load the List for install operation to the file. (installOpt.dat)
   * @return boolean whether the unload is succeed or not.
   */
  public synchronized static boolean unloadList(Context context, List<InstallAppInfo> list) {
      Log.d(TAG, "Enter unloadList");
      boolean status = false;

      if(null == list) {
          Log.d(TAG, "unloadList is null");
          return status;
      }
      FileOutputStream fos = null;
      ObjectOutputStream out = null;
      try {
          fos = context.openFileOutput(INSTALL_LIST_FILE, Context.MODE_PRIVATE);
          out = new ObjectOutputStream(fos);

          int nitems = list.size();
          Log.d(TAG, "UnLoad List: nitems=" + nitems);

          out.writeInt(nitems);
          for (InstallAppInfo element: list) {
              out.writeObject(element);
          }

          status = true;
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          try {
              if (out != null) {
                  out.close();
              }
              if (fos != null) {
                  fos.close();
              }
          } catch (Exception e) {
              e.printStackTrace();
              status = false;
          }
      }
      Log.d(TAG, "UnLoad List: status " + status);
      return status;
  }
}
