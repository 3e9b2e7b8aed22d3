/*
 * Documents a paged tags response made of a tags array of TagMixin entries plus a pageInfo block,
 * exposed only through explicit @JsonProperty because getter detection is disabled.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.rest.response.PageInformation;
import com.ibm.mfp.push.server.rest.response.TagMixin;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PushTagsResponseWithPageInfo")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerGetTagsResponse {

    @ApiModelProperty(name = "tags")
    @JsonProperty("tags")
    public abstract List<TagMixin> getTags();

    /**
     * Shares PageInformation with the other paged models, so their paging blocks match.
     */
    @ApiModelProperty(name = "pageInfo")
    @JsonProperty("pageInfo")
    public abstract PageInformation getPageInformation();

}
