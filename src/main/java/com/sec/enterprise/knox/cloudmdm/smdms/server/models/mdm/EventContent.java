/*
 * Holds an event report's content as one nested Event of three strings: code, message and
 * timestamp. It has the same shape as the error content, under an event key, and likewise carries
 * no ignore-unknown annotation.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

/**
 * The content of an event report: {"event":{"code","message","timestamp"}}.
 */
public class EventContent {

    private Event event;

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public static class Event {
        /**
         * The code is a string rather than a number, so leading zeros or letters pass through
         * unchanged.
         */
        private String code;
        private String message;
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
