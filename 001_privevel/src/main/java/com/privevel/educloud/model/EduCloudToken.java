package com.privevel.educloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The token endpoint's JSON answer; only access_token is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EduCloudToken {

    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
