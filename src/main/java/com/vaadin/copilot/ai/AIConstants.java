/*
 * Holds shared metadata keys, error codes, a timeout and an undo label for the AI package. The
 * handler uses the three metadata keys, the internal error code, the timeout and the label.
 */
package com.vaadin.copilot.ai;

import com.vaadin.copilot.ide.CopilotIDEPlugin;

/**
 * Constants for the AI module.
 */
public class AIConstants {

    static final String MESSAGE_PROMPT_FAILED = "prompt-failed";
    static final String MESSAGE_PROMPT_OK = "prompt-ok";
    static final String MESSAGE_PROMPT_STATUS = "prompt-status";
    static final String MESSAGE_PROMPT_REQUEST_ID = "prompt-requestId";
    static final String MESSAGE_CANCEL_OK = "prompt-cancel-ok";
    static final String MESSAGE_CANCEL_FAILED = "prompt-cancel-failed";

    static final String MACHINE_ID_KEY = "machineId";
    static final String PRO_KEY_KEY = "proKey";
    static final String VERSION_KEY = "version";

    /**
     * Sent as the code in copilot-prompt-failed when a source path cannot be made
     * project-relative.
     */
    static final int COPILOT_INTERNAL_ERROR = -300;
    static final int COPILOT_CLIENT_TIMEOUT_ERROR = -301;

    static final String COPILOT_AI_FILE_UPDATE_UNDO_LABEL = CopilotIDEPlugin.undoLabel("AI File Update");

    /**
     * Read as seconds for the stream client's response timeout, so the limit is 140 s.
     */
    static final int CLIENT_MAX_TIMEOUT = 140;

}
