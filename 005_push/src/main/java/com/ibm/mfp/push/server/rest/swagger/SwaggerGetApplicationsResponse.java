/*
 * Documents a paged list of applications as an applications array plus a pageInfo block. Both
 * getter kinds are hidden from Jackson's auto-detection, so each property exists only through its
 * explicit @JsonProperty.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.rest.response.ApplicationRefMixin;
import com.ibm.mfp.push.server.rest.response.PageInformation;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PushApplicationsResponseWithPageInfo")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerGetApplicationsResponse {

    @ApiModelProperty(name = "applications")
    @JsonProperty("applications")
    public abstract List<ApplicationRefMixin> getApplications();

    /**
     * Uses the same PageInformation type as the other paged responses, so the paging block has one
     * shape across them.
     */
    @ApiModelProperty(name = "pageInfo")
    @JsonProperty("pageInfo")
    public abstract PageInformation getPageInformation();

}
