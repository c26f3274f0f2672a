/*
 * Plain holder for a migration account request: a list of MEI numbers, a serial number, a program
 * and an exchange server URL, stored exactly as passed to the constructor.
 */
package com.sec.enterprise.knox.express.migration;

import java.util.List;

public class MigrationAccountRequestObject {
    public List<String> meiNumbers;
    public String serialNumber;
    public String program;
    public String exchangeServerUrl;
    
    public MigrationAccountRequestObject(List<String> meis, String serial, String prog, String url)
    {
        meiNumbers = meis;
        serialNumber = serial;
        program = prog;
        exchangeServerUrl = url;
    }
}
