package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.exception.CodedException;

/**
 * Checks a request before FlowManager.processAction hands it to the platform to open: it must
 * name a URL.
 */
public class ResponseValidator {

    public static void validate(MessageTemplate response) throws CodedException {
        if (response == null || response.getUrl() == null || response.getUrl().trim().length() == 0) {
            throw new CodedException("Unable to process the URL request. No URL is configured.");
        }
    }
}
