package com.vaadin.copilot.userinfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the copilot server tells about the owner of a pro key.
 *
 * @param vaadiner whether the user works at Vaadin
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UserInfo(boolean vaadiner) {
}
