/*
 * Static helpers for the policy interface. They provide range checks on Comparable values,
 * whole-file text reads and writes, file deletion, moving and suffix-filtered listing, trimming
 * splits on ':', '.' and '-', turning a URL into a reversed-domain name, an MD5 hex digest, and
 * object conversion through a Gson JSON round trip. Most file helpers log exceptions instead of
 * throwing and return "", null or an empty list. So a caller cannot tell an empty result from a
 * failed read. Deletion and move results are not reported to callers.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utils {    
    private static final String TAG = "MyKNOX:Utils";

    static final int LOW_PRIO_INT = 0;
    static final int NORMAL_PRIO_INT = 1;
    static final int HIGH_PRIO_INT = 2;
    static final int FILENAME_PRIORITY_POS = 0;
    static final int FILENAME_TIMESTAMP_POS = 1;

    /**
     * A two-element array is an inclusive [low, high] bound: {3,7} accepts 3, 5 and 7 and rejects
     * 8. A one-element array demands an exact compareTo match. A null bound in a two-element
     * range, or any other length, gives false. A null testval throws.
     */
    static public class InRange {
        public static <T extends Comparable<T>> boolean check(T[] range,T testval) {

            if ( range.length == 2 ) {
                if ( range[0] == null || range[1] == null ) return false;
                return testval.compareTo(range[0]) >= 0 && testval.compareTo(range[1]) <= 0 ;
            }
            else  if ( range.length == 1 ) 
                return testval.compareTo(range[0]) == 0 ;
            else
                return false;
        }
    }

    /**
     * readLine strips line terminators and nothing is put back, so "a\nb" comes back as "ab".
     * Bytes are decoded with the platform default charset. A read error discards what was read and
     * returns "". Closing the reader also closes the passed stream.
     */
    public static String readFile(InputStream is) {
        if(is == null) {
            return "";
        }

        BufferedReader br = null;
        String line;
        StringBuilder sb = new StringBuilder();

        try {
            br = new BufferedReader(new InputStreamReader(is));
            while((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * A null or missing file gives "" without opening anything. The inner readFile has already
     * closed the stream through its reader before this finally closes it again.
     */
    public static String readFile(File file) {
        InputStream is = null;

        if(file == null || !file.exists()) {
            return "";
        }

        try {
            is = new FileInputStream(file);
            return readFile(is);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public static String readFile(String filepath) {
        return readFile(new File(filepath));
    }

    /**
     * FileWriter truncates an existing file rather than appending, and uses the default charset.
     * The close in finally flushes the buffered text; without it the data could stay unwritten.
     * Failures are only logged.
     */
    public static void writeFile(File fp, String data) {
        BufferedWriter fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(fp));
            fw.write(data);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
        finally {
            if (fw != null) {
                try {
                    fw.close();
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception = " + e);
                }
            }
        }
    }

    public static void writeFile(String fp, String data) {
        writeFile(new File(fp), data);
    }

    /**
     * The boolean from delete is dropped, so a failed deletion goes unreported.
     */
    public static void removeFile(File toBeDeleted) {
        toBeDeleted.delete();
    }

    /**
     * The renameTo result is dropped, so a failed move is silent, for example across file systems
     * where rename is not possible.
     */
    public static void moveFile(File source, File target) {
        source.renameTo(target);
    }

    public static void moveFile(String source, String target) {
        moveFile(new File(source), new File(target));
    }

    /**
     * A missing path is logged and skipped instead of calling delete.
     */
    public static void removeFile(String fp) {
        Log.d(TAG,"utils remove file " + fp);
        File file = new File(fp);
        if ( file.exists() )  {
            removeFile(file);
        }
        else {
            Log.d(TAG,"file does not exist !");
        }
    }

    /**
     * Returns the first regular file whose name ends with formatType, in whatever order listFiles
     * gives. It returns null when the path cannot be listed or nothing matches.
     */
    public static File getNextFile(String dirPath, String formatType){
        File dir = new File(dirPath);
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            for (File child : directoryListing) {
                if (!child.isDirectory() && child.getName().endsWith(formatType))
                    return child;
            }
        } else {
            return null;
        }
        return null;
    }

    public static List<File> getAllFilesRecursively(String folder, String formatType){
        return getAllFilesRecursively(new File(folder),formatType);
    }

    public static List<String> getAllFileNamesRecursively(String folder, String formatType){
        return getAllFileNamesRecursively(new File(folder),formatType);
    }

    public static List<File> getAllFiles(String folder, String formatType){
        return getAllFiles(new File(folder),formatType);
    }

    // get all files in folder non-recurisvely
    public static List<File> getAllFiles(File folder, String formatType){

        List<File> inFiles = new ArrayList<File>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory() && file.getName().endsWith(formatType)) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    // get all files in folder recurisvely
    private static List<File> getAllFilesRecursively(File folder, String formatType){

        List<File> inFiles = new ArrayList<File>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getAllFilesRecursively(file, formatType));
                } else {
                    if (file.getName().endsWith(formatType)) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }


    // get all file names in folder recurisvely
    private static List<String> getAllFileNamesRecursively(File folder, String formatType){

        List<String> inFiles = new ArrayList<String>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getAllFileNamesRecursively(file,formatType));
                } else {
                    if (file.getName().endsWith(formatType)) {
                        inFiles.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Example: " a : b " becomes ["a","b"]. String.split drops trailing empty pieces, so "a::"
     * gives ["a"] while "a::b" gives ["a","","b"].
     */
    static String[] collanSeparatedToArray(String sString){
        if (sString == null) return null;
        String[] retval = sString.trim().split(":");
        for (int i=0;i<retval.length;i++){
            retval[i] = retval[i].trim();
        }
        return retval;
    }

    public static String[] dotSeparatedToArray(String sString){
        if (sString == null) return null;        
        // The dot is escaped because split takes a regex, where an unescaped "." matches every
        // character and would leave an empty array. "1.2.3" gives ["1","2","3"].
        String[] retval = sString.trim().split("\\.");
        for (int i=0;i<retval.length;i++){
            retval[i] = retval[i].trim();
        }
        return retval;
    }


    /**
     * Same trimming split as the others on '-': " x - y " becomes ["x","y"].
     */
    static String[] dashSeparatedToArray(String sString){
        if (sString == null) return null;        
        String[] retval = sString.trim().split("-");
        for (int i=0;i<retval.length;i++){
            retval[i] = retval[i].trim();
        }
        return retval;
    }

    /**
     * Deletes depth-first, because File.delete refuses a non-empty directory. Only the result of
     * deleting the top folder is returned; failures on its contents are ignored. A nonexistent
     * folder returns delete's false.
     */
    static public boolean removeFolder(File folder) {
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if(files!=null) {
                for(int i=0;i<files.length; i++) {
                    if(files[i].isDirectory()) {
                        removeFolder(files[i]);
                    } else {
                        removeFile(files[i]);
                    }
                }
            }
        }
        return folder.delete();
    }

    /**
     * Empties the folder, subdirectories included, but leaves the folder itself in place.
     */
    static public void removeFilesInFolder(File folder) {
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if(files!=null) {
                for(int i=0;i<files.length; i++) {
                    if(files[i].isDirectory()) {
                        removeFolder(files[i]);
                    } else {
                        removeFile(files[i]);
                    }
                }
            }
        }
    }

    static public boolean removeFolder(String folderpath) {
        File directory = new File(folderpath);
        return removeFolder(directory);
    }

    /**
     * Returns whatever android.net.Uri parses as the host, which is null when the string has no
     * authority.
     */
    static public String getHostName(String url) {
        Uri uri = Uri.parse(url);
        return uri.getHost();
    }

    /**
     * Host labels are reversed and the path's slashes become dots. Trace for host "a.b.c" with
     * path "/x/y": the loop builds "c.", then "c.b.", leaving domain "a". Appending "a" gives
     * "c.b.a", and the path adds ".x.y", giving "c.b.a.x.y".
     */
    static public String formPackageNameFromUrl(String url)  {
        Uri uri = Uri.parse(url);

        String domain = uri.getHost();
            String path = uri.getPath();
            String packageName="";

            int lastdot = domain.lastIndexOf('.');
            while(lastdot!=-1) {
                packageName = packageName + domain.substring(lastdot+1) + ".";
                domain = domain.substring(0,lastdot);
                lastdot = domain.lastIndexOf('.');
        }
        packageName = packageName + domain;
        packageName = packageName + path.replace("/",".");
        return packageName;
    }

    static public String getMD5Hash(String pSrc) {
        String returnVal = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset. A null pSrc throws here and is caught,
            // so it returns "".
            digest.update(pSrc.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF makes each byte an unsigned 0–255 value; a raw negative byte
                // would sign-extend to eight hex digits. A single digit such as "a" is padded to
                // "0a", so the 16-byte digest always yields 32 characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                if (h.length() == 1)
                    hexString.append('0');
                hexString.append(h);
            }
            returnVal = hexString.toString();
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
        return returnVal;
    }

    /**
     * Compares exact, case-sensitive simple names of the boxed types: "Integer" matches, while
     * "int" and "String" do not.
     */
    public static boolean isPrimitiveType(String ttype){
        if (    ttype.equals("Boolean") 
             || ttype.equals("Integer") 
             || ttype.equals("Long") 
             || ttype.equals("Byte") 
             || ttype.equals("Short") 
             || ttype.equals("Character") 
             || ttype.equals("Float") 
             || ttype.equals("Double") 
           )
            return true;
        else
            return false;
    }
    
    /**
     * Converts by serializing to JSON and parsing into newtype, so only what Gson can serialize
     * survives. Pretty printing and disabled HTML escaping change only the intermediate text, not
     * the parsed result.
     */
    public static Object translateObject(Object origobj,Type newtype) {
        if ( origobj == null )
            return null;
        Gson vGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        String vJsonObj = vGson.toJson(origobj);
        return vGson.fromJson(vJsonObj,newtype);
    }

    /**
     * Parsed into Map<String,Object>, Gson turns JSON numbers into Double (5 becomes 5.0) and
     * nested objects into maps.
     */
    public static Map<String,Object> createMapObject(Object origobj) {
        if ( origobj == null )
            return null;
        Type mapType = new TypeToken<Map<String,Object>>(){}.getType();
        return (Map<String, Object>)translateObject(origobj, mapType);
    }

    /**
     * origobj must serialize to a JSON array; any other shape makes Gson throw a parse exception.
     */
    public static List<Object> createListObject(Object origobj) {
        if ( origobj == null )
            return null;

        Type listType = new TypeToken<List<Object>>(){}.getType();
        return (List<Object>)translateObject(origobj, listType);
    }

    public static byte[] getTheByteArrayFromFile(String filePath){
        File entitlement = new File(filePath);
        return getByteArray(entitlement);
    }

    /**
     * Reads in 1024-byte chunks. A file that cannot be opened leaves bos null, so null is
     * returned. If reading fails partway, the bytes gathered so far are returned. The stream is
     * closed after the result is built.
     */
    public static byte[] getByteArray(File certificatePath){
        FileInputStream fin = null;
        ByteArrayOutputStream bos = null;
        byte[] array = null;

        try {
            fin = new FileInputStream(certificatePath);
            bos = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int bytesRead = -1;
            while((bytesRead = fin.read(temp)) != -1){
                bos.write(temp, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(bos != null){
            array = bos.toByteArray();
        }

        if(fin != null){
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
    
    /**
     * Accepts the names isPrimitiveType accepts plus String, Date and JsonObject, and the "[]"
     * forms of all of these except Boolean, so "Boolean[]" gives false.
     */
    static public boolean isBasicType(String ttype){
        if (    ttype.equals("Boolean") 
             || ttype.equals("Integer") 
             || ttype.equals("Long") 
             || ttype.equals("Byte") 
             || ttype.equals("Short") 
             || ttype.equals("Character") 
             || ttype.equals("Float") 
             || ttype.equals("Double") 
             || ttype.equals("String") 
             || ttype.equals("Date") 
             || ttype.equals("JsonObject") 
             || ttype.equals("Integer[]") 
             || ttype.equals("Long[]") 
             || ttype.equals("Byte[]") 
             || ttype.equals("Short[]") 
             || ttype.equals("Character[]") 
             || ttype.equals("Float[]") 
             || ttype.equals("Double[]") 
             || ttype.equals("String[]") 
             || ttype.equals("Date[]") 
             || ttype.equals("JsonObject[]") 
           )
            return true;
        else
            return false;
    }


}
