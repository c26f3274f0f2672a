/*
 * Holds an error report's content as one nested Error of three strings. Neither class carries an
 * ignore-unknown annotation, so under Jackson's default settings extra fields make reading fail.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

/**
 * The content of an error report: {"error":{"code","message","timestamp"}}.
 */
public class ErrorContent {

    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public static class Error {
        private String code;
        private String message;
        /**
         * The timestamp stays an unparsed string, and no format is enforced on it.
         */
        private String timestamp;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }
}
