/*
 * Maps a lookup error reply onto two nested beans through Jackson's bean setters. Unknown fields
 * at either level are skipped rather than failing the parse.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A GSLB lookup error reply: {"error":{"error_code":n,"error_description":".."}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LookupServiceError {

    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        /**
         * The snake-case field and accessor names let Jackson bind error_code and
         * error_description without renaming annotations. A reply with no error_code leaves it at
         * 0.
         */
        private int error_code;
        private String error_description;

        public int getError_code() {
            return error_code;
        }

        public void setError_code(int error_code) {
            this.error_code = error_code;
        }

        public String getError_description() {
            return error_description;
        }

        public void setError_description(String error_description) {
            this.error_description = error_description;
        }
    }
}
