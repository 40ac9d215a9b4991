/*
 * Read-only pair of status and message strings, with no setters and no validation.
 */
package com.solronix.finevu2.fineServer;

public class Login {
    String status;
    String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
