/*
 * Documents a paged webhooks response holding a webhooks array and a pageInfo block; with getter
 * detection set to NONE, only the two annotated methods become JSON properties.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.rest.response.PageInformation;
import com.ibm.mfp.push.server.rest.response.PushWebhookMixin;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "WebhooksResponseWithPageInfo")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerGetWebhooksResponse {

    /**
     * Entries are typed as PushWebhookMixin, whose schema describes each webhook in the list.
     */
    @ApiModelProperty(name = "webhooks")
    @JsonProperty("webhooks")
    public abstract List<PushWebhookMixin> getWebhooks();

    @ApiModelProperty(name = "pageInfo")
    @JsonProperty("pageInfo")
    public abstract PageInformation getPageInformation();

}
